/*
 * Mutable holder for one grid entry's id, text, image and price, all nullable.
 */
package com.apps.total.clesystem.model

class GridItem {
    private var subtitle: String? = null
    var id: String? = null
    var title: String? = null
    var image: String? = null
    var price: String? = null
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
