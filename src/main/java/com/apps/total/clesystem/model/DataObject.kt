/*
 * Holds a code and name pair, both nullable and starting empty.
 */
package com.apps.total.clesystem.model

class DataObject() {

    var code: String? = ""
    var name: String? = ""

    constructor(
        code: String,
        name: String
    ) : this() {
       this.code = code
       this.name = name
    }

}
