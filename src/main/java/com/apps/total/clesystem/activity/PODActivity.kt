/*
 * Runs a proof-of-delivery screen: date, time, a receiver picked from a server-fetched list,
 * optional remarks and a camera photo. A capture writes a raw JPEG from getOutputMediaFile, then
 * onActivityResult shrinks and re-orients it into a second file with compressImage; fileUri,
 * fileUri2, imagename and isImage carry that state to submit. Submit reads the location and calls
 * updatePOD, whose success enqueues saveGeoloc, updateTransPOD, saveHistory and saveLog, with
 * replies arriving in no fixed order. Only saveLog's success starts uploadFile, which sends the
 * compressed file, deletes both files and returns to ListOrder. The picker fragments write into
 * views held in the companion object.
 */
package com.apps.total.clesystem.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AppCompatActivity
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.apps.total.clesystem.R
import com.apps.total.clesystem.adapter.SpinnerAdapter
import com.apps.total.clesystem.database.HttpHandler
import com.apps.total.clesystem.model.DataObject
import com.apps.total.clesystem.utils.Config
import com.apps.total.clesystem.utils.SessionManager
import com.apps.total.clesystem.utils.TrackGPS

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PODActivity : AppCompatActivity() {
    private var bCapture : Button ?= null
    private var bSubmit : Button ?= null
    private var imgPrev : ImageView ?= null
    private var fileUri : Uri ?= null
    /**
     * URI of the compressed copy written by compressImage; uploadFile sends the file at this path
     * and deleteFile removes it.
     */
    private var fileUri2 : Uri ?= null
    /**
     * Set to true only after a RESULT_OK capture has been compressed and previewed, and submit
     * refuses to proceed without it. A new capture, a cancelled or failed capture, or a successful
     * file deletion resets it to false.
     */
    private var isImage : Boolean = false
    private lateinit var gps: TrackGPS
    private lateinit var session: SessionManager
    var progressDialog: ProgressDialog?= null
    /**
     * These stay 0.0 and are sent as such when TrackGPS reports that it cannot get a location.
     */
    private var latitude = 0.0
    private var longitude = 0.0
    /**
     * A single client is shared by every request on this screen, so all of them use the same
     * connection pool and settings.
     */
    var client: OkHttpClient = OkHttpClient()
    companion object {
        // The views are static so that DatePickerFragment and TimePicker, which are nested and not
        // inner classes, can reach them. Each onCreate reassigns them, so they point at the views
        // of the most recently created instance of this screen.
        @SuppressLint("StaticFieldLeak")
        private var tDate : TextView ?= null
        @SuppressLint("StaticFieldLeak")
        private var tRemark : TextView ?= null
        @SuppressLint("StaticFieldLeak")
        private var tTime : TextView ?= null
        private val TAG = PODActivity::class.java.simpleName
        // onActivityResult matches on this code to pick out the camera result.
        private var CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100
        // getOutputMediaFile builds a path only for this type and returns null for any other
        // value.
        var MEDIA_TYPE_IMAGE = 1
            private set


        // Only builds a path under the public Pictures directory in the
        // Config.IMAGE_DIRECTORY_NAME folder and creates the folder first. The file itself is left
        // for the camera app to write. Returns null when the folder cannot be made.
        private fun getOutputMediaFile(type: Int): File? {

            // External sdcard location
            val mediaStorageDir = File(
                    Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    Config.IMAGE_DIRECTORY_NAME)

            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    Log.d(TAG, "Oops! Failed create "
                            + Config.IMAGE_DIRECTORY_NAME + " directory")
                    return null
                }
            }

            // The name has one-second resolution, for example IMG_yyyyMMdd_HHmmss.jpg, so two
            // captures within the same second get the same path.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())

            if (type == MEDIA_TYPE_IMAGE) {
                return File(mediaStorageDir.path + File.separator
                        + "IMG_" + timeStamp + ".jpg")
            }

            return null
        }

    }

    /**
     * Last path segment of the compressed file, for example CLE_123.jpg. It stays "" until a
     * capture succeeds and is sent to the server as sdrPodImage.
     */
    private var imagename : String ?= ""
    /**
     * Read from the launching intent. It is shown in the title and passed to updatePOD as hawb,
     * and the follow-up requests then use it as the package key.
     */
    private var mrRef : String ?= ""
    /**
     * Appended to the updatePOD URL to address the record being updated.
     */
    private var dsdrid : String ?= ""
    private var typepod : String ?= ""
    private var name : String ?= ""
    private var title : String ?= ""
    private var email : String ?= ""
    /**
     * Read from the intent and sent by saveLog as log_reff.
     */
    var sdrno : String ?= ""

    /**
     * Target path for the compressed copy, in the same folder as the raw capture. The CLE_ prefix
     * and millisecond suffix keep it apart from the IMG_ raw file, so both files exist until
     * deleteFile runs.
     */
    private fun getFilename() : String {
        var file = File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                Config.IMAGE_DIRECTORY_NAME)
        if (!file.exists()){
            file.mkdirs()
        }
        return (file.path + File.separator + "CLE_" + System.currentTimeMillis() + ".jpg")
    }

    /**
     * Receiver choices, appended by getDataRcv and shown in the receiver dialog.
     */
    var mListData: ArrayList<DataObject> ?= ArrayList()
    /**
     * A new adapter is built each time the receiver dialog opens. notifyDataSetChanged in
     * getDataRcv therefore refreshes only the adapter that was built most recently.
     */
    var mListAdapter : SpinnerAdapter ?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pod)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        session = SessionManager(this)
        val user: HashMap<String, String> = session.userDetails
        name = user[SessionManager.KEY_NAME]
        title = user[SessionManager.KEY_TITLE]
        email = user[SessionManager.KEY_EMAIL]
        // getStringExtra returns null for any extra the caller did not supply, and these nullable
        // fields keep that null.
        typepod = intent.getStringExtra("podtype")
        mrRef = intent.getStringExtra("mrRef")
        dsdrid = intent.getStringExtra("dsdrid")
        sdrno = intent.getStringExtra("sdrno")
        supportActionBar?.title = "POD : $mrRef"
        tDate = findViewById<TextView>(R.id.tDate)
        tTime = findViewById<TextView>(R.id.tTime)
        tRemark = findViewById<TextView>(R.id.tRemark)
        bSubmit = findViewById<Button>(R.id.bSubmit)

        // The pickers extend android.app.DialogFragment, so they are shown through the framework
        // fragmentManager and not the support one.
        tDate?.setOnClickListener {
            val pickerDate = DatePickerFragment()
            pickerDate.show(fragmentManager, "Select date")
        }
        tTime?.setOnClickListener {
            val pickerTime = TimePicker()
            pickerTime.show(fragmentManager, "Select time")
        }
        // The fields start filled with the current date and time, so a submit without touching the
        // pickers still passes the required-field check.
        tDate?.text = Config.CURRENT_DATE(Date())
        tTime?.text = Config.CURRENT_TIME(Date())

        isImage = false
        bCapture = findViewById<Button>(R.id.button4)
        imgPrev = findViewById<ImageView>(R.id.imageView4)
        bCapture?.setOnClickListener {
            isImage = false
            captureImage()
        }

        // The receiver field works as a picker. Tapping it opens a dialog listing mListData, and
        // the text can only be set by choosing an item.
        val tRcv = findViewById<TextView>(R.id.tReceiver)
        tRcv.setOnClickListener {
            val inflater = LayoutInflater.from(this@PODActivity)
            val v = inflater.inflate(R.layout.dialog, null)
            val builder = AlertDialog.Builder(this@PODActivity)
            builder.setView(v)
            val dialog = builder.create()
            val listRcv = v.findViewById<ListView>(R.id.lReason)
            // mListData starts as a non-null list, so the null branch is taken only if it is later
            // set to null.
            if(mListData != null) {
                mListAdapter = SpinnerAdapter(this@PODActivity, R.layout.spinner_list, mListData!!)
            } else {
                mListAdapter = null
            }
            listRcv.adapter = mListAdapter

            // Copies the tapped item's name into the receiver field and closes the dialog; the
            // item's code is not kept.
            listRcv.setOnItemClickListener {_, _, i, _ ->
                tRcv.text = mListData?.get(i)?.name
                dialog.dismiss()

            }

            builder.setCancelable(true)
            val dialogWindow = dialog.window
            // Asks for the soft keyboard to be shown when the dialog opens.
            dialogWindow?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            dialog.show()

        }

        // Submit checks the fields, reads the location, then requires a captured photo before it
        // starts the update chain with updatePOD.
        bSubmit?.setOnClickListener {
            try {
                val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Matching the empty regex succeeds only on empty text, so each test is an emptiness
            // check. Remarks are not required.
            if(tDate?.text.toString().matches("".toRegex()) || tTime?.text.toString().matches("".toRegex()) || tRcv.text.isEmpty()){
                Toast.makeText(this, "Please fill all required fields", Toast.LENGTH_LONG).show()
            }else{

                // A fresh TrackGPS is built on every submit, so the coordinates sent are the ones
                // read at the moment of submission.
                gps = TrackGPS(this)
                if (gps.canGetLocation) {
                    latitude = gps.latitude
                    longitude = gps.longitude
                } else {
                    latitude = 0.0
                    longitude = 0.0
                }

                // Both the isImage flag and a non-empty imagename are required. The name is
                // uploaded as a reference, and the file itself goes up later in uploadFile.
                if(isImage){
                    if(imagename == ""){
                        Toast.makeText(this, "No image", Toast.LENGTH_LONG).show()
                        return@setOnClickListener
                    }else {
                        // mrRef goes in as hawb, which every follow-up request then uses as its
                        // package reference.
                        updatePOD(latitude.toString(), longitude.toString(), mrRef, tDate?.text.toString(), tTime?.text.toString(), tRcv.text.toString(), tRemark?.text.toString(), imagename.toString())
                    }
                }else{
                    Toast.makeText(this, "Please take an image", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }

            }
        }
        // The receiver list loads asynchronously, once per onCreate. If the dialog is opened
        // before the reply arrives, it shows the list as it stands at that moment.
        getDataRcv()
    }

    /**
     * fileUri is kept as a field, as the file behind the URI that the camera gets, because the
     * camera writes to it in another app, and the result only reports success.
     */
    private fun captureImage() {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val file = getOutputMediaFile(MEDIA_TYPE_IMAGE)
            fileUri = file?.let { Uri.fromFile(it) }
            // If getOutputMediaFile returned null, fileUri is null and no usable output location
            // is handed to the camera.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, getOutputMediaFileUri(file))
            intent.putExtra("android.intent.extra.screenOrientation",ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            startActivityForResult(intent, CAMERA_CAPTURE_IMAGE_REQUEST_CODE)

    }

    /**
     * If the activity is recreated while the camera app is open, this saved URI lets
     * onActivityResult still find the raw file.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putParcelable("file_uri", fileUri)
    }

    /**
     * Restores the raw-file URI that onSaveInstanceState saved, before any pending
     * onActivityResult is delivered.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        fileUri = savedInstanceState.getParcelable<Uri>("file_uri")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Only results carrying the camera request code are handled here; any other request code
        // is ignored.
        if (requestCode == CAMERA_CAPTURE_IMAGE_REQUEST_CODE) {
            // if the result is capturing Image
            if (resultCode == Activity.RESULT_OK) {
                // successfully captured the image
                val newFileName = fileUri?.path?.let { compressImage(it) }
                // compressImage receives the raw file's path and returns the path of the new CLE_
                // file, which becomes fileUri2.
                fileUri2 = Uri.fromFile(File(newFileName))

                // the image name is the last non-empty path segment
                val arrImgNameFull = fileUri2?.path?.split("/".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                // The name is taken from the compressed file, not the raw capture, because the
                // compressed file is the one that gets uploaded.
                imagename = if (arrImgNameFull != null) arrImgNameFull[arrImgNameFull.size - 1] else null

                Log.d("ImageName", imagename)

                val options = BitmapFactory.Options()
                // Decodes the preview at 1/8 of the width and height, which is 1/64 of the pixels.
                // For example, a 1800x1350 file gives a preview of about 225x168.
                options.inSampleSize = 8
                val bitmap: Bitmap? = BitmapFactory.decodeFile(fileUri2?.path, options)
                imgPrev?.setImageBitmap(bitmap)
                // Set only after the compressed file and its name exist, so submit never sees
                // isImage true without an imagename.
                isImage = true
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // user cancelled image capture
                isImage = false
            } else {
                // failed to capture image
                isImage = false
                Toast.makeText(applicationContext, "Sorry! Failed to capture image", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reads the bounds, fits the size into a 1800x2024 box keeping the aspect ratio, decodes with
     * a sample size, then draws into an exact-size bitmap. It then applies the EXIF rotation and
     * writes a quality-80 JPEG to a new getFilename path, which it returns. The raw file is left
     * in place.
     */
    private fun compressImage(imageUri: String): String {

        val filePath = getRealPathFromURI(imageUri)
        var scaledBitmap: Bitmap? = null

        val options = BitmapFactory.Options()

//      by setting this field as true, the actual bitmap pixels are not loaded in the memory. Just the bounds are loaded. If
//      you try the use the bitmap here, you will get null.
        options.inJustDecodeBounds = true
        // In this bounds-only pass bmp is null; only options.outWidth and options.outHeight are
        // filled.
        var bmp: Bitmap? = BitmapFactory.decodeFile(filePath, options)

        var actualHeight = options.outHeight
        var actualWidth = options.outWidth

//      max Height and width values of the compressed image is taken as 2024x1800

        val maxHeight = 2024.0f
        val maxWidth = 1800.0f
        // Example, landscape 4000x3000: the ratio 1.333 exceeds maxRatio 0.889, so the scale is
        // 1800/4000 = 0.45, giving 1800x1350. Portrait 3000x4000: the ratio 0.75 is below 0.889,
        // so the scale is 2024/4000 = 0.506, giving 1518x2024.
        var imgRatio = actualWidth.toFloat() / actualHeight
        val maxRatio = maxWidth / maxHeight

//      width and height values are set maintaining the aspect ratio of the image

        if (actualHeight > maxHeight || actualWidth > maxWidth) {
            // A narrower image than the box is limited by height, a wider one by width. Images
            // that already fit in both dimensions keep their size.
            if (imgRatio < maxRatio) {
                imgRatio = maxHeight / actualHeight
                actualWidth = (imgRatio * actualWidth).toInt()
                actualHeight = maxHeight.toInt()
            } else if (imgRatio > maxRatio) {
                imgRatio = maxWidth / actualWidth
                actualHeight = (imgRatio * actualHeight).toInt()
                actualWidth = maxWidth.toInt()
            } else {
                actualHeight = maxHeight.toInt()
                actualWidth = maxWidth.toInt()

            }
        }

//      setting inSampleSize value allows to load a scaled down version of the original image

        options.inSampleSize = calculateInSampleSize(options, actualWidth, actualHeight)

//      inJustDecodeBounds set to false to load the actual bitmap
        options.inJustDecodeBounds = false

//      this options allow android to claim the bitmap memory if it runs low on memory
        options.inPurgeable = true
        options.inInputShareable = true
        // Gives the decoder a 16 KB scratch buffer to work with.
        options.inTempStorage = ByteArray(16 * 1024)

        try {
//          load the bitmap from its path
            bmp = BitmapFactory.decodeFile(filePath, options)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()

        }

        try {
            // The target bitmap has exactly the computed size. Drawing through the scale matrix
            // below fills it whatever size the sampled decode produced.
            scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888)
        } catch (exception: OutOfMemoryError) {
            exception.printStackTrace()
        }

        // After the real decode, outWidth and outHeight hold the sampled size. For the 4000x3000
        // example with inSampleSize 2 that is 2000x1500, so both ratios are 1800/2000 = 1350/1500
        // = 0.9.
        val ratioX = actualWidth / options.outWidth.toFloat()
        val ratioY = actualHeight / options.outHeight.toFloat()
        val middleX = actualWidth / 2.0f
        val middleY = actualHeight / 2.0f

        val scaleMatrix = Matrix()
        // The scale is centred on the middle of the target. The decoded bitmap is drawn centred on
        // that same point, so scaling shrinks it evenly towards the centre.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY)

        val canvas = Canvas(scaledBitmap!!)
        canvas.setMatrix(scaleMatrix)
        // Example: the 2000x1500 bitmap is drawn at (-100, -75). Scaling by 0.9 about (900, 675)
        // maps x = -100 to 0 and x = 1900 to 1800, exactly filling the target. The filter flag
        // smooths the resampling.
        canvas.drawBitmap(bmp!!, middleX - bmp.width / 2, middleY - bmp.height / 2, Paint(Paint.FILTER_BITMAP_FLAG))

//      check the rotation of the image and display it properly
        val exif: ExifInterface
        try {
            // Orientation is read from the original file because Bitmap.compress writes no EXIF
            // tags. Any rotation must therefore be baked into the pixels of the new JPEG.
            exif = ExifInterface(filePath)

            // EXIF orientations ROTATE_90, ROTATE_180 and ROTATE_270 need 90, 180 and 270 degree
            // turns. Any other value, including the default UNDEFINED and the mirrored ones, is left
            // as is.
            var orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            Log.d("EXIF", "Exif: $orientation")
            val matrix = Matrix()
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90f)
                Log.d("EXIF", "Exif: $orientation")
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180f)
                Log.d("EXIF", "Exif: $orientation")
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270f)
                Log.d("EXIF", "Exif: $orientation")
            }
            if (scaledBitmap != null) {
                // Rotating by 90 or 270 swaps the dimensions; for example, 1800x1350 becomes
                // 1350x1800. An unrotated identity matrix leaves the size unchanged.
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.width, scaledBitmap.height, matrix, true)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        var out: FileOutputStream? = null
        // A new CLE_ file is made rather than overwriting the raw capture, which deleteFile
        // removes later.
        val filename = getFilename()
        try {
            out = FileOutputStream(filename)

//          write the compressed bitmap at the destination specified by filename.
            if (scaledBitmap != null) {
                // JPEG quality 80 is the second size reduction after the pixel downscale.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            }
            out.close()

        } catch (e: IOException) {
            e.printStackTrace()
        }
        // The path is returned whether or not the write succeeded, because IO errors are only
        // printed.
        return filename
    }
    /**
     * For a content URI, returns the DATA column of the first row. When the query gives no cursor,
     * it returns the parsed URI's path; for the plain file path compressImage passes, that is the
     * same path.
     */
    private fun getRealPathFromURI(contentURI: String): String {
        val contentUri = Uri.parse(contentURI)
        val cursor = contentResolver.query(contentUri, null, null, null, null)
        if (cursor == null) {
            return contentUri.path
        } else {
            cursor.moveToFirst()
            val index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            return cursor.getString(index)
        }
    }

    /**
     * Picks the decode divisor from the bounds in options, then raises it until the decoded pixel
     * count is at most twice the requested area.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        // Example: bounds 4000x3000 with a request of 1800x1350 gives round(2.22) = 2 for both
        // ratios, so the divisor is 2.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            val heightRatio = Math.round(height.toFloat() / reqHeight.toFloat())
            val widthRatio = Math.round(width.toFloat() / reqWidth.toFloat())

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio

        }
        val totalPixels = (width * height).toFloat()
        // The cap is twice the requested area. For 1800x1350 it is 4,860,000, and 12,000,000 /
        // (2*2) = 3,000,000 is already below it, so the loop leaves 2.
        val totalReqPixelsCap = (reqWidth * reqHeight * 2).toFloat()

        // Each step raises the divisor by one, so the result need not be a power of two. The
        // decoder rounds values such as 3 down to 2.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++
        }

        return inSampleSize
    }

    /**
     * Chooses how the camera app receives the output location: a FileProvider content URI on newer
     * releases, or a plain file URI on older ones.
     */
    private fun getOutputMediaFileUri(file: File?): Uri? {
        var fileUri: Uri? = null
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (file != null) {
                fileUri = FileProvider.getUriForFile(
                        applicationContext,
                        applicationContext.packageName + ".provider", file)
            }
        } else {
            fileUri = Uri.fromFile(file)
        }
        return fileUri
    }

    /**
     * Removes the raw capture and the compressed copy after a successful upload. Clearing isImage
     * means a resubmit needs a new photo.
     */
    private fun deleteFile() {
        val file = File(fileUri?.path)

        // Check whether the specified file exists or not
        val fileExists = file.exists()
        if (fileExists) {
            // Delete file
            if (file.delete()) {
                Log.e("-->", "file Deleted :" + fileUri?.path)
                // Either successful deletion clears isImage, so the next submit asks for a new
                // photo.
                isImage = false
            } else {
                Log.e("-->", "file not Deleted :" + fileUri?.path)
            }
        }

        val file2 = File(fileUri2?.path)

        // Check whether the specified file exists or not
        val fileExists2 = file2.exists()
        if (fileExists2) {
            // Delete file
            if (file2.delete()) {
                Log.e("-->", "file 2 Deleted :" + fileUri2?.path)
                isImage = false
            } else {
                Log.e("-->", "file 2 not Deleted :" + fileUri2?.path)
            }
        }
    }

    /**
     * Inner class so that doInBackground can read fileUri2 and call deleteFile and runOnUiThread
     * on this activity.
     */
    @SuppressLint("StaticFieldLeak")
    inner class uploadFile : AsyncTask<String, Void, String>() {

        /**
         * Runs on a background thread. It uploads the compressed file and reads a JSON array of
         * results, each holding error and message.
         */
        override fun doInBackground(vararg arg0: String): String? {

            try {
                val httpHandler = HttpHandler()
                // fileUri2 is read when the task runs, so the upload uses whichever compressed
                // file is current at that moment.
                val jsonStr = httpHandler.uploadFile(Config.FILE_UPLOAD_URL, fileUri2?.path.toString())
                val jsonArray = JSONArray(jsonStr)
                val length = jsonArray.length()

                for (i in 0 until length) {
                    val obj = jsonArray.optJSONObject(i)
                    // A missing key throws JSONException, and a non-object element makes obj null.
                    // Both land in the catch below and show "Photo upload failed".
                    val resp: String = obj.getString("error")
                    val msg = obj.getString("message")
                    if (resp == "Success") {
                        // The error field carries the literal "Success" on success. deleteFile
                        // runs here on the background thread, touching only the files, the log and
                        // isImage.
                        deleteFile()
                    } else {
                        runOnUiThread {
                            Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                        }
                    }

                }

            }catch (e: Exception) {
                Log.d("Error upload", e.toString())
                runOnUiThread {
                    Toast.makeText(applicationContext, "Photo upload failed", Toast.LENGTH_LONG).show()
                }
            }

            // Every path returns null, so onPostExecute does not depend on the upload outcome.
            return null
        }

        /**
         * Runs on the UI thread after every upload attempt, whether it succeeded or failed.
         */
        override fun onPostExecute(result: String?) {
            // Closes this screen first, then brings ListOrder forward.
            this@PODActivity.onBackPressed()
            super.onPostExecute(result)
            Log.d("upload resp", result.toString())

            val intent = Intent(this@PODActivity, ListOrder::class.java)
            // CLEAR_TOP with SINGLE_TOP reuses an existing ListOrder in the task and delivers the
            // intent to it, clearing any activities above it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {

        when (menuItem.itemId) {
            // The action-bar Up arrow behaves like the back button.
            android.R.id.home -> super.onBackPressed()
        }

        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * First and gating request, a POST to /data/dsdr/{dsdrid}. Only a reply whose kind is
     * "success" triggers the four follow-up requests. hawb.toString() turns a null reference into
     * the text "null".
     */
    private fun updatePOD(lat: String, lon : String, hawb : String ?= "", podDate : String ?= "", podTime : String ?= "", receiver : String ?= "", remarks : String ?= "", imageName : String ?= "" ) {
        val url = Config.API_URL+"/data/dsdr/"+dsdrid
        val json = HashMap<String, String?>()
        json["sdrhawb"] = hawb.toString()
        json["sdrPodDate"] = podDate
        json["sdrPodTime"] = podTime
        json["sdrPodName"] = receiver
        json["sdrRemaks"] = remarks
        json["sdrPodStatus"] = "pod"
        json["sdrPodImage"] = imageName
        // The map is wrapped directly as the JSON body, so these keys are the exact field names
        // sent.
        val jsonObj = JSONObject(json)

        // progressDialog holds only the most recently shown dialog, which saveHistory replaces, so
        // this request's callbacks dismiss their own dialog.
        progressDialog = ProgressDialog(this)
        val dialog = progressDialog!!
        progressDialog!!.setTitle("Updating")
        progressDialog!!.setMessage("Please wait...")
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()

        val JSON = MediaType.parse("application/json; charset=utf-8")
        val body = RequestBody.create(JSON, jsonObj.toString())
        // Every request here carries the x-token header from Config, and max-age 0 means no cached
        // response is used without checking the server.
        val request = Request.Builder()
                .header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .post(body)
                .build()

        client.newCall(request).enqueue(object : Callback {
            // On a network failure the dialog is closed and nothing else happens: no message is
            // shown and no follow-up request is made.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response Geoloc", e.toString())
                dialog.dismiss()
            }
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read on OkHttp's worker thread and parsed inside runOnUiThread's try,
                // so a reply that is not JSON is caught there.
                val reply = response.body()?.string()
                runOnUiThread {
                    try {
                        val res = JSONObject(reply)
                        // The four calls are only enqueued here, so they complete in any order.
                        // The upload waits on saveLog alone and not on the other three.
                        if(res.getString("kind") == "success"){
                            saveGeoloc(lat, lon)
                            updateTransPOD(hawb.toString())
                            saveHistory(hawb.toString(), podDate, podTime, receiver, remarks)
                            saveLog(hawb.toString(), sdrno.toString(), receiver, remarks)
                        }else{
                            // Any other kind value is only logged, and the user stays on this
                            // screen with no message.
                            Log.i("POD gagal", response.toString())
                        }
                    }
                    catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    dialog.dismiss()
                }
            }
        })
    }

    /**
     * POSTs a history entry. It replaces progressDialog with its own dialog, which the callbacks
     * of updateTransPOD and saveLog may also dismiss, because they close whatever progressDialog
     * holds when they finish.
     */
    fun saveHistory(hawb : String ?= "", podDate : String ?= "", podTime : String ?= "", receiver : String ?= "", remarks : String ?= "") {
        val url = Config.API_URL+"/data/history"
        val json = HashMap<String, String?>()
        json["his_id"] = "0"
        json["his_user"] = name.toString()
        json["his_date"] = podDate
        json["his_time"] = podTime
        json["his_reff"] = hawb.toString()
        // Uses the session user name; a user courier1 gives "Delivered [ courier1 ]".
        json["his_desc"] = "Delivered [ " + name +" ]"
        // Receiver and remarks are joined by a space. A null on either side is concatenated as the
        // text "null".
        json["his_remarks"] = receiver + " " + remarks
        val jsonObj = JSONObject(json)

        progressDialog = ProgressDialog(this)
        progressDialog!!.setTitle("Updating")
        progressDialog!!.setMessage("Please wait...")
        progressDialog!!.setCancelable(false)
        progressDialog!!.show()

        val JSON = MediaType.parse("application/json; charset=utf-8")
        val body = RequestBody.create(JSON, jsonObj.toString())
        val request = Request.Builder()
                .header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .post(body)
                .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response Geoloc", e.toString())
                progressDialog?.dismiss()
            }
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val reply = response.body()?.string()
                runOnUiThread {
                    try {
                        val res = JSONObject(reply)
                        if(res.getString("kind") == "success"){
                            Log.i("POD sukses", res.toString())

                        }else{
                            Log.i("POD gagal", res.toString())

                        }
                    }
                    catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    progressDialog?.dismiss()
                }
            }
        })


    }

    /**
     * POSTs a transaction log and, on success, starts the photo upload. That is the only path to
     * uploadFile and to leaving the screen after a submit. The sdrno parameter shadows the field;
     * the caller passes the field's value.
     */
    fun saveLog(hawb: String ?= "", sdrno: String ?= "", reason: String ?= "", remarks: String ?="") {

        val url = Config.API_URL + "/data/translog"
        val json = HashMap<String, String?>()
        json["log_id"] = "0"
        json["log_awb"] = hawb
        json["log_reff"] = sdrno
        // Date and time come from the clock at send time, not from the values picked on screen.
        json["log_date"] = Config.CURRENT_DATE(Date())
        json["log_time"] = Config.CURRENT_TIME(Date())
        json["log_task"] = "pod"
        json["log_reason"] = reason
        json["log_remark"] = remarks
        val jsonObj = JSONObject(json)

        val JSON = MediaType.parse("application/json; charset=utf-8")
        val body = RequestBody.create(JSON, jsonObj.toString())
        val request = Request.Builder()
                .header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .post(body)
                .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response Geoloc", e.toString())
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val reply = response.body()?.string()
                runOnUiThread {
                    try {
                        val res = JSONObject(reply)
                        if (res.getString("kind") == "success") {
                            // execute() is called from the UI thread here, as AsyncTask requires.
                            uploadFile().execute()
                            Log.i("POD sukses", response.toString())

                        } else {
                            Log.i("POD gagal", response.toString())

                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // Dismisses whatever dialog progressDialog holds at this point, which may be
                    // the one saveHistory opened.
                    progressDialog?.dismiss()
                }
            }
        })

    }

    /**
     * POSTs the delivered status to /data/packages/{hawb}, using the clock time at send time
     * rather than the picked date and time.
     */
    fun updateTransPOD(hawb : String ?= "") {
        val url = Config.API_URL+"/data/packages/"+hawb
        val json = HashMap<String, String?>()
        json["trnNOHAWB"] = hawb
        json["trnDeliveredDate"] = Config.CURRENT_DATE(Date())
        json["trnDeliveredTime"] = Config.CURRENT_TIME(Date())
        json["trStatus"] = "pod"
        val jsonObj = JSONObject(json)

        val JSON = MediaType.parse("application/json; charset=utf-8")
        val body = RequestBody.create(JSON, jsonObj.toString())
        val request = Request.Builder()
                .header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .post(body)
                .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response Geoloc", e.toString())
            }
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val reply = response.body()?.string()
                runOnUiThread {
                    try {
                        val res = JSONObject(reply)
                        res.getString("kind") == "success"
                    }
                    catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // Closes the shared progressDialog whether or not the reply parsed.
                    progressDialog?.dismiss()
                }
            }
        })


    }

    /**
     * POSTs the coordinates with the session email as the device id. The reply is only logged, and
     * this request shows or closes no dialog.
     */
    fun saveGeoloc(lat: String, lon : String) {
        val url = Config.API_URL+"/data/geoloc"
        val json = HashMap<String, String?>()
        json["geoid"] = "0"
        json["courier_courierdevId"] = email.toString()
        json["mrMrNo"] = "noMr_native"
        json["geolat"] = lat
        json["geolong"] = lon
        // The timestamp comes from Config.CURRENT_DATE_TIME at send time.
        json["geodateupd"] = Config.CURRENT_DATE_TIME(Date())
        val jsonObj = JSONObject(json)

        val JSON = MediaType.parse("application/json; charset=utf-8")
        val body = RequestBody.create(JSON, jsonObj.toString())
        val request = Request.Builder()
                .header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .post(body)
                .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response Geoloc", e.toString())
            }
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val reply = response.body()?.string()
                runOnUiThread {
                    try {
                        val res = JSONObject(reply)
                        Log.i("Geoloc", response.toString())
                    }
                    catch (e: JSONException) {
                        e.printStackTrace()
                        Log.e("Error response Geoloc", e.toString())
                    }
                }
            }
        })
    }

    /**
     * GETs the receiver list (no body is set, so OkHttp sends a GET) and appends each entry to
     * mListData.
     */
    private fun getDataRcv() {

        val url = Config.API_URL + "/"+ "data/reason"
        val request = Request.Builder()
                .header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response ", e.toString())
                // Any IOException, not only a timeout, shows the "Connection Timeout" toast.
                runOnUiThread {
                    Toast.makeText(this@PODActivity, "Connection Timeout", Toast.LENGTH_SHORT).show()

                }
            }
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val res = response.body()?.string()
                runOnUiThread {
                    try {
                        // The reply is expected to be an object with a data array. A reply without
                        // it goes to the catch, which shows the parser message.
                        val json = JSONObject(res)
                        val jsonArray = json.getJSONArray("data")
                        val length = jsonArray.length()

                        for (i in 0 until length) {
                            val obj = jsonArray.optJSONObject(i)
                            // optString gives "" when a field is missing, so an incomplete entry
                            // still appears with a blank value.
                            val code = obj.optString("rsn_id")
                            val text = obj.optString("rsn_desc")

                            // Entries are appended, not replaced, so a second load in the same
                            // instance would list each entry twice.
                            mListData?.add(DataObject(code, text))
                            mListAdapter?.notifyDataSetChanged()

                        }
                    }
                    catch (e: JSONException) {
                        e.printStackTrace()
                        Log.e("Error catch ", e.toString())
                        Toast.makeText(this@PODActivity, "Error : " + e.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Nested, not inner, so the fragment can be rebuilt by the framework without a reference to
     * the activity. It writes its result through the static tTime.
     */
    class TimePicker : DialogFragment(), TimePickerDialog.OnTimeSetListener {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val c = Calendar.getInstance()
            val hr = c.get(Calendar.HOUR_OF_DAY)
            val min = c.get(Calendar.MINUTE)
            // The dialog follows the device's 12- or 24-hour setting, but onTimeSet always writes
            // a 24-hour time.
            return TimePickerDialog(activity, this, hr, min, DateFormat.is24HourFormat(activity))
        }

        @SuppressLint("SetTextI18n")
        override fun onTimeSet(view: android.widget.TimePicker, hourOfDay: Int, minute: Int) {
            if (tTime != null) {
                // Zero-pads to HH:mm; for example, hour 21 and minute 5 give "21:05".
                val hh = String.format("%02d", hourOfDay)
                val mm = String.format("%02d", minute)
                tTime?.text = "$hh:$mm"
            }
        }
    }

    /**
     * Nested like TimePicker, it writes its result through the static tDate and opens on today's
     * date.
     */
    class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Use the current date as the default date in the picker
            val c = Calendar.getInstance()
            val year = c.get(Calendar.YEAR)
            val month = c.get(Calendar.MONTH)
            val day = c.get(Calendar.DAY_OF_MONTH)

            // Create a new instance of DatePickerDialog and return it
            return DatePickerDialog(activity, this, year, month, day)
        }

        override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
            if (tDate != null) {
                val yyyy = year.toString()
                // DatePicker months start at 0, hence the +1: month 0 with day 7 gives mm 01 and
                // dd 07, written as yyyy-mm-dd.
                val mm = String.format("%02d", month + 1)
                val dd = String.format("%02d", day)
                tDate?.text = "$yyyy-$mm-$dd"
            }

        }
    }


}
