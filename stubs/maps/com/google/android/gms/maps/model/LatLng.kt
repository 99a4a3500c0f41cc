/*
 * Stand-in for Google Play services' map model classes LatLng, MarkerOptions and Marker: plain
 * values, with only what MapActivity calls.
 */
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

class MarkerOptions {
    var position: LatLng? = null
        private set
    var title: String? = null
        private set

    fun position(latLng: LatLng): MarkerOptions = apply { position = latLng }

    fun title(title: String): MarkerOptions = apply { this.title = title }
}

class Marker internal constructor(val position: LatLng?, val title: String?)
