/*
 * Holds one log entry's name, description, date and time, each defaulting to empty.
 */
package com.apps.total.clesystem.model

class LogItem {
    var logname: String? = ""
    var logdesc: String? = ""
    var logdate: String? = ""
    var logtime: String? = ""
}
