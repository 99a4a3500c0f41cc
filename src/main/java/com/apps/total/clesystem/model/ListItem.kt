/*
 * Mutable holder for one list entry's titles, coordinates, image, destination, timestamp and ids;
 * the text fields start null.
 */
package com.apps.total.clesystem.model

class ListItem {
    var subtitle: String? = null
    var title: String? = null
    var subtitle2: String? = null
    private var sitelat: Double = 0.toDouble()
    /**
     * Coordinates default to 0.0, not null.
     */
    var sitelon: Double = 0.toDouble()
    var image: String? = null
    var destination: String? = null
    var timestamp: String? = null
    var dsdrid: String? = null
    var dstname: String? = null

    fun getsubTitle(): String? {
        return subtitle
    }

    /**
     * Takes a non-null value, though the field itself starts as null.
     */
    fun setsubTitle(subtitle: String) {
        this.subtitle = subtitle
    }
}
