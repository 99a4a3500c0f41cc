/*
 * Shows the signed-in user's profile from the saved session and uploads a camera photo to the
 * server. On creation the views are bound, the login is checked, and the name, title, email and
 * picture are filled in from the session. captureImage makes a timestamped file under the public
 * Pictures folder and starts the camera with that file as output. fileUri is kept across
 * recreation through the saved state. On a successful capture, uploadFile shows a blocking
 * spinner, sends the file through HttpHandler, toasts the server's "message", appends the outcome
 * to uploadResults, and dismisses the spinner.
 */
package com.apps.total.clesystem.activity

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.apps.total.clesystem.R
import com.apps.total.clesystem.database.HttpHandler
import com.apps.total.clesystem.utils.Config
import com.apps.total.clesystem.utils.SessionManager
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class ProfileActivity : AppCompatActivity() {

    companion object {
        private val TAG = ProfileActivity::class.java.simpleName
        /**
         * onActivityResult matches this code to tell camera results apart from other results.
         */
        private var CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100

        /**
         * These two values are readable from outside but settable only here; getOutputMediaFile
         * uses them to pick the file prefix and extension.
         */
        var MEDIA_TYPE_IMAGE = 1
            private set
        var MEDIA_TYPE_VIDEO = 2
            private set

        /**
         * Returns null when the folder cannot be created or the type is neither image nor video.
         * For type 1, the result is Pictures/<IMAGE_DIRECTORY_NAME>/IMG_yyyyMMdd_HHmmss.jpg.
         */
        private fun getOutputMediaFile(type: Int): File? {

            val mediaStorageDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                Config.IMAGE_DIRECTORY_NAME
            )

            // Because of short-circuiting, mkdirs runs only when the folder is missing.
            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                Log.d(ProfileActivity.TAG, "Oops! Failed create " + Config.IMAGE_DIRECTORY_NAME + " directory")
                return null
            }

            // The stamp has one-second resolution, so two captures in the same second get the same
            // name.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val mediaFile: File?
            if (type == ProfileActivity.MEDIA_TYPE_IMAGE) {
                mediaFile = File(mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".jpg")
            } else if (type == ProfileActivity.MEDIA_TYPE_VIDEO) {
                mediaFile = File(mediaStorageDir.path + File.separator + "VID_" + timeStamp + ".mp4")
            } else {
                return null
            }

            return mediaFile
        }
    }

    /**
     * captureImage writes this, the saved-state methods carry it across recreation, and the
     * background upload reads it.
     */
    private var fileUri: Uri? = null // file url to store image/video
    private var profileImg: CircleImageView? = null
    private lateinit var progressDialog : ProgressDialog
    private var tdisplayname: TextView? = null
    private var tfullname: TextView? = null
    private var ttitle: TextView? = null
    private var temail: TextView? = null
    private lateinit var session: SessionManager
    /**
     * Each upload attempt adds one map holding a single "msg" key, with either the server message
     * or the exception text.
     */
    internal var uploadResults = ArrayList<HashMap<String, String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        tdisplayname = findViewById<TextView>(R.id.tdispalyname)
        tfullname = findViewById<TextView>(R.id.tfullname)
        ttitle = findViewById<TextView>(R.id.ttitle)
        temail = findViewById<TextView>(R.id.temail)
        profileImg = findViewById<CircleImageView>(R.id.profile_image)
        // This must run after the lookups above, because it writes into those views.
        cekLoginAndSetData()

        uploadResults = ArrayList()

        profileImg?.setOnClickListener(View.OnClickListener {
        })
    }

    /**
     * checkLogin runs before the session details are read.
     */
    private fun cekLoginAndSetData() {

        session = SessionManager(this)
        session.checkLogin()

        val user = session.userDetails
        val email = user.get(SessionManager.KEY_EMAIL)
        val fullname = user.get(SessionManager.KEY_FULLNAME)
        val title = user.get(SessionManager.KEY_TITLE)
        val img = user.get(SessionManager.KEY_IMG)

        // Both policies make Picasso skip reading and writing its memory cache, so a changed
        // picture at the same URL is fetched again.
        Picasso.with(applicationContext)
            .load(img)
            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
            .into(profileImg)

        // Html.fromHtml parses the whole string, so any markup inside the session value is
        // rendered as well.
        tdisplayname?.text = Html.fromHtml("<b>" + fullname + "</b>")
        tfullname?.text = Html.fromHtml("<b>" + fullname + "</b>")
        ttitle?.text = Html.fromHtml("<b>" + title + "</b>")
        temail?.text = Html.fromHtml("<b>" + email + "</b>")
    }

    private fun captureImage() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // This is set before the camera starts, so the upload can find the file afterwards; it is
        // null if no file could be made.
        fileUri = getOutputMediaFileUri(ProfileActivity.MEDIA_TYPE_IMAGE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
        startActivityForResult(intent, ProfileActivity.CAMERA_CAPTURE_IMAGE_REQUEST_CODE)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // save file url in bundle as it will be null on screen orientation
        // changes
        outState?.putParcelable("file_uri", fileUri)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // get the file url
        fileUri = savedInstanceState.getParcelable("file_uri")
    }


    /**
     * Only the camera request code is handled; all other codes fall through and do nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        when (requestCode) {
            ProfileActivity.CAMERA_CAPTURE_IMAGE_REQUEST_CODE -> if (resultCode == RESULT_OK) {
                // A new task is created each time because an AsyncTask instance can be executed
                // only once.
                uploadFile().execute()

            } else if (resultCode == RESULT_CANCELED) {
                // user cancelled Image capture
                Toast.makeText(applicationContext, "User cancelled image capture", Toast.LENGTH_SHORT).show()

            } else {
                // failed to capture image
                Toast.makeText(applicationContext, "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show()
            }
        }
    }


    private fun getOutputMediaFileUri(type: Int): Uri? {
        return ProfileActivity.getOutputMediaFile(type)?.let { Uri.fromFile(it) }
    }


    /**
     * Being an inner class lets the task reach fileUri, progressDialog and uploadResults on the
     * activity.
     */
    @SuppressLint("StaticFieldLeak")
    inner class uploadFile : AsyncTask<String, Void, String>() {

        /**
         * This runs on the UI thread before doInBackground, and the dialog cannot be cancelled, so
         * it stays until onPostExecute.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            progressDialog = ProgressDialog(this@ProfileActivity)
            progressDialog.setMessage("Please wait...\nImage uploading")
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            progressDialog.isIndeterminate = true
            progressDialog.progress = 0
            progressDialog.max = 100
            progressDialog.setCancelable(false)
            progressDialog.show()
        }

        /**
         * The arguments are not used and the result is always null; the outcome is stored in
         * uploadResults as a "msg" entry.
         */
        override fun doInBackground(vararg arg0: String): String? {

            var jsonStr: String? = null

            try {
                val httpHandler = HttpHandler()

                var filePath: String? = null
                // When fileUri or its path is null, jsonStr stays null and no request is sent.
                if (fileUri != null && fileUri!!.path != null) {
                    filePath = fileUri!!.path
                }

                jsonStr = if (fileUri != null && fileUri!!.path != null) {
                    httpHandler.uploadFile(Config.FILE_UPLOAD_URL, filePath!!)
                } else {
                    null
                }

                val jsonObj = JSONObject(jsonStr)
                val message = jsonObj.getString("message")

                // Toasts must be shown on the UI thread, so this hops back from the worker thread.
                runOnUiThread {
                    Toast.makeText(
                        applicationContext,
                        message,
                        Toast.LENGTH_LONG
                    )
                        .show()
                }


                val result = HashMap<String, String>()

                result["msg"] = message

                // The list is appended from the worker thread while the activity owns it.
                uploadResults.add(result)

            } catch (e: Exception) {

                val result = HashMap<String, String>()

                // If the exception has no message, toString on null stores the text "null".
                result["msg"] = e.message.toString()

                uploadResults.add(result)
                runOnUiThread {
                    Toast.makeText(applicationContext, "Photo upload failed", Toast.LENGTH_LONG).show()
                }
            }

            return null
        }

        /**
         * This runs on the UI thread after doInBackground returns, whatever the upload outcome
         * was.
         */
        override fun onPostExecute(result: String?) {

            if (progressDialog.isShowing)
                progressDialog.dismiss()

            super.onPostExecute(result)
        }

    }
}
