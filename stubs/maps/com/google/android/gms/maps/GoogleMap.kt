/*
 * Stand-in for Google Play services' GoogleMap, OnMapReadyCallback, CameraUpdate and
 * CameraUpdateFactory. Nothing is drawn: the map keeps the markers added and where the camera was
 * last moved, so a run can read them.
 */
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap internal constructor() {
    val markers = ArrayList<Marker>()
    var cameraTarget: LatLng? = null
        private set
    var cameraZoom: Float? = null
        private set

    fun addMarker(options: MarkerOptions): Marker {
        val marker = Marker(options.position, options.title)
        markers.add(marker)
        return marker
    }

    fun moveCamera(update: CameraUpdate) {
        cameraTarget = update.target
        update.zoom?.let { cameraZoom = it }
    }

    fun animateCamera(update: CameraUpdate) = moveCamera(update)
}

interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class CameraUpdate internal constructor(val target: LatLng, val zoom: Float?)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng, null)

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}
