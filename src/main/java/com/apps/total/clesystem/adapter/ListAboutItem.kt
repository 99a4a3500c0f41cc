/*
 * Plain holder for one about row; the subtitle is private and is reached only through getsubTitle
 * and setsubTitle.
 */
package com.apps.total.clesystem.adapter

class ListAboutItem {
    var icon: String? = null
    var title: String? = null
    private var subtitle: String? = null

    fun getsubTitle(): String? {
        return subtitle
    }

    fun setsubTitle(subtitle: String) {
        this.subtitle = subtitle
    }
    var id: String? = null
    var price: String? = null

    var image: String? = null
}
