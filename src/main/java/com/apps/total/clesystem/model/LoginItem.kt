/*
 * Holds a user's name, email, full name, title and image, all nullable.
 */
package com.apps.total.clesystem.model

class LoginItem {
    var usrName: String? = null
    var usrEmail: String? = null
    var usrFullName: String? = null
    var usrTitle: String? = null
    var usrImg: String? = null
}
