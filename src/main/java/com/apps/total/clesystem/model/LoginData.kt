/*
 * Models the signed-in user as a row of a local SQLite table. The six-argument constructor fills
 * it from login values and fixes the title and image to constants. The companion object holds the
 * table name and the CREATE statement.
 */
package com.apps.total.clesystem.model

class LoginData  {
    var id = 0
    var note: String? = ""
    var timestamp: String? = ""
    //sqlite login data
    var log_usrid: String? = ""
    var log_uuid: String? = ""
    var log_name: String? = ""
    var log_email: String? = ""
    var log_fullname: String? = ""
    var log_title: String? = ""
    var log_image: String? = ""
    var log_status: String? = ""

    /**
     * Leaves every field at its empty or zero default.
     */
    constructor()

    constructor(
        logUsrid: String,
        logUuid: String,
        logName: String,
        logEmail: String,
        logFullname: String,
        logStatus: String) {
        this.log_usrid = logUsrid
        this.log_uuid = logUuid
        this.log_name = logName
        this.log_email = logEmail
        this.log_fullname = logFullname
        // Title and image are constants here, not taken from the caller.
        this.log_title = "Courier"
        this.log_image = "http://images.example/apps/cle/api/img/noimage.png"
        this.log_status = logStatus
    }

    companion object {
        val TABLE_NAME = "tblogin" // akses sebagai static berasosiasi dengan class nya
        val COLUMN_ID = "id"
        val COLUMN_NOTE = "note"
        val COLUMN_TIMESTAMP = "timestamp"
        /**
         * IF NOT EXISTS lets this run when the table already exists; log_usrid as PRIMARY KEY
         * allows one row per user id.
         */
        val CREATE_TABLE = (
                "CREATE TABLE IF NOT EXISTS "
                        + TABLE_NAME
                        + "( log_usrid TEXT PRIMARY KEY, log_uuid TEXT, log_name TEXT, log_email TEXT, log_fullname TEXT, log_title TEXT, log_image TEXT, log_status TEXT);")
    }
}
