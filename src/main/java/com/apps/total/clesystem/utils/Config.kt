package com.apps.total.clesystem.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Addresses and formats shared by every screen. The API base is a setting: the system property
 * "clesystem.api" points the app at another server, such as the courier API stand-in on this
 * machine; the token is the setting "clesystem.token".
 */
object Config {
    val API_URL: String get() = System.getProperty("clesystem.api", "http://images.example/apps/cle/api")
    val IMG_URL: String get() = "$API_URL/img/"
    val FILE_UPLOAD_URL: String get() = "$API_URL/upload"
    val APK_URL: String get() = "$API_URL/apk/clesystem.apk"
    val X_TOKEN: String get() = System.getProperty("clesystem.token", "")
    const val APPS_ID = "clesystem"
    const val IMAGE_DIRECTORY_NAME = "CLE"

    /** yyyy-MM-dd, the form the date pickers write. */
    fun CURRENT_DATE(date: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)

    /** HH:mm, the form the time pickers write. */
    fun CURRENT_TIME(date: Date): String = SimpleDateFormat("HH:mm", Locale.US).format(date)

    fun CURRENT_DATE_TIME(date: Date): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date)
}
