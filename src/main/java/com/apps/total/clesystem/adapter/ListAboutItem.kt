package com.apps.total.clesystem.adapter

/**
 * One row of the about list; every field starts null. The subtitle setter takes a non-null value,
 * so once set it cannot go back to null.
 */
class ListAboutItem {
    var icon: String? = null
        get() = field
        set(icon) {
            field = icon
        }
    var title: String? = null
        get() = field
        set(title) {
            field = title
        }
    private var subtitle: String? = null

    fun getsubTitle(): String? {
        return subtitle
    }

    fun setsubTitle(subtitle: String) {
        this.subtitle = subtitle
    }
    var id: String? = null
        get() = field
        set(id) {
            field = id
        }
    var price: String? = null
        get() = field
        set(price) {
            field = price
        }

    var image: String? = null
        get() = field
        set(image) {
            field = image
        }
}
