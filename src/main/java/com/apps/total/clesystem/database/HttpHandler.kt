package com.apps.total.clesystem.database

import android.util.Log
import com.apps.total.clesystem.utils.Config
import java.io.File
import java.io.IOException
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Blocking HTTP calls for the AsyncTasks; run it off the main thread.
 */
class HttpHandler {
    private val client = OkHttpClient()

    /**
     * Posts the file as the multipart part "file" and returns the reply body, or null when the
     * server can't be reached.
     */
    fun uploadFile(url: String, filePath: String): String? {
        val file = File(filePath)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", file.name, RequestBody.create(MediaType.parse("image/jpeg"), file))
            .build()
        val request = Request.Builder().header("x-token", Config.X_TOKEN).url(url).post(body).build()
        return try {
            client.newCall(request).execute().use { it.body()?.string() }
        } catch (e: IOException) {
            Log.e(TAG, "upload failed: $e")
            null
        }
    }

    companion object {
        private val TAG = HttpHandler::class.java.simpleName
    }
}
