/*
 * Runs a splash screen that gates entry to the app. It gets runtime permissions on API 23 and up,
 * reads the device ID, asks the server for the latest app version and, if this build is current,
 * checks whether this device is registered. onCreate starts the chain, and checkPermissions and
 * onRequestPermissionsResult repeat until nothing is left to grant. startNextActivity then calls
 * getDataVer, which on success calls getDataDev, which on success calls checkLoginStats. Both
 * network steps run on OkHttp threads and switch back to the UI thread before they touch views or
 * the session, and isBack is the shared flag that allows Back once the flow has stopped.
 */
package com.apps.total.clesystem.activity

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.Html
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.apps.total.clesystem.R
import com.apps.total.clesystem.utils.Config
import com.apps.total.clesystem.utils.SessionManager

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class IntroActivity : Activity() {
    var text: TextView? = null
    private var tVersion: TextView? = null
    var bUpdate: Button? = null
    private var imageLogo: CircleImageView? = null
    var mLoading: ProgressBar? = null
    /**
     * Back is ignored while this is false; every branch that halts the flow (update prompt,
     * denial, unregistered device, error) sets it true so the user can leave.
     */
    var isBack = false
    /**
     * Assigned in onCreate and replaced in checkLoginStats; getDataVer's callback writes
     * isPlayStore on it, and the update button reads it.
     */
    internal lateinit var session: SessionManager
    private var startTimeMillis: Long = 0
    /**
     * One client is shared by the version request and the device request.
     */
    private var client = OkHttpClient()

    private var versionName = ""
    /**
     * Compared with the server's appVersion; stays 0 if the package lookup fails, so any positive
     * server version then counts as newer.
     */
    var versionCode = 0
    var dbversi: String? = ""
    /**
     * Holds the telephony device ID set in startNextActivity; it becomes the last path segment of
     * the device lookup URL.
     */
    var UUID: String? = ""

    /**
     * Reads the permissions this package declares in its manifest and returns a copy, or null when
     * the package lookup throws or no permissions are declared.
     */
    private fun getRequiredPermissions(): Array<String>? {
        val permissions: Array<String>? =
            try {
                packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                return null
            }
        return permissions?.clone()
    }

    @SuppressLint("SetTextI18n", "MissingPermission", "HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.splashscreen)

        try {
            val info = packageManager.getPackageInfo(
                packageName, 0)
            // Read before the views are bound so that tVersion can show it a few lines below.
            versionName = info.versionName
            versionCode = info.versionCode
        } catch (e: PackageManager.NameNotFoundException) { //DO Nothing
        }

        imageLogo = findViewById<CircleImageView>(R.id.profile_image)
        mLoading = findViewById<ProgressBar>(R.id.progressBar4)
        bUpdate = findViewById<Button>(R.id.button2)
        bUpdate?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // isPlayStore is set true only when getDataVer found a newer version, and that is
                // the only case in which this button is made visible.
                if (session.isPlayStore) {
                    val appPackageName = packageName // getPackageName() from Context or Activity object
                    try {
                        // The market scheme opens the store app; if no activity handles it, the
                        // browser page for the same package is opened instead.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                    } catch (anfe: ActivityNotFoundException) {
                        this@IntroActivity.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                    }
                    // The splash is closed after either link so the halted check flow is not shown
                    // again.
                    finish()
                } else {
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(Config.APK_URL))
                    this@IntroActivity.startActivity(i)
                    finish()
                }
            }
        })

        session = SessionManager(applicationContext)
        startTimeMillis = System.currentTimeMillis()
        text = findViewById<TextView>(R.id.tInfo)
        tVersion = findViewById<TextView>(R.id.tVersion)
        tVersion?.setText("V." + versionName)

        // Runtime permission requests exist only from API 23 (M); older devices were granted
        // permissions at install, so the flow goes straight to the ID and network checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            text?.setText("Checking permission")
            checkPermissions()
        } else {
            startNextActivity()
        }
    }

    /**
     * Checks again after the user grants them all, and the flow moves on only then; a denial ends
     * it here, as asking again would be refused at once.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results with any other request code are ignored.
        if (requestCode == PERMISSIONS_REQUEST) {
            // all returns true for an empty grantResults array, so an interrupted request leads to
            // another check, and another request if permissions are still missing.
            if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                checkPermissions()
            } else {
                text?.text = "Permission denied"
                mLoading?.visibility = View.GONE
                isBack = true
            }
        }
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    private fun startNextActivity() {

        //get IMEI
        val telephonyManager = (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        // Reading the device ID needs the phone-state permission gathered above, which is why this
        // runs only after the permission check passes or on pre-M devices.
        UUID = telephonyManager.deviceId

        getDataVer()
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun checkPermissions() {
        val neededPermissions = requiredPermissionsStillNeeded()

        // Example: the manifest lists three permissions and two are granted, so one name is
        // requested; when a later check finds none missing, the flow moves on.
        if (neededPermissions.size == 0) {
            startNextActivity()
        } else {
            requestPermissions(neededPermissions, PERMISSIONS_REQUEST)
        }
    }

    @SuppressLint("HardwareIds")
    @TargetApi(Build.VERSION_CODES.M)
    private fun requiredPermissionsStillNeeded(): Array<String> {
        // The set drops duplicate names, and its iterator's remove lets granted entries be dropped
        // during the walk without a concurrent-modification error.
        val permissions = HashSet<String>()
        for (permission in getRequiredPermissions()!!) {
            permissions.add(permission)
        }
        val p = permissions.iterator()
        while (p.hasNext()) {
            val permission = p.next()
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                Log.d(SplashScreen::class.java.simpleName, "Permission: $permission already granted.")
                p.remove()
            } else {
                Log.d(SplashScreen::class.java.simpleName, "Permission: $permission not yet granted.")
            }
        }
        return permissions.toTypedArray()
    }

    /**
     * Without isBack, Back is swallowed so the user cannot leave while a check is still running.
     */
    override fun onBackPressed() {
        if (isBack) {
            super.onBackPressed()
        }
    }

    private fun getDataVer() {

        // Base address plus the app ID; the reply is expected to hold a data array whose first row
        // has appVersion and appVersionName.
        val url = Config.API_URL + "/data/version/" + Config.APPS_ID

        val request = Request.Builder()
            .header("x-token", Config.X_TOKEN)
            .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
            .url(url)
            .build()

        // enqueue returns at once; both callbacks run on an OkHttp worker thread, not the UI
        // thread.
        client.newCall(request).enqueue(object : Callback {
            @SuppressLint("SetTextI18n")
            override fun onResponse(call: Call, response: Response) {
                // The body is read to a string on the worker thread because that read blocks; only
                // the parsed result is handled on the UI thread.
                val res = response.body()?.string()
                this@IntroActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        try {

                            val json = JSONObject(res)
                            val jsonArray = json.getJSONArray("data")
                            // With an empty data array neither branch runs: the text and spinner
                            // stay as they are and isBack stays false.
                            if (jsonArray.length() > 0) {
                                // The first row is rebuilt from its string form and then read as a
                                // JSON object.
                                val versionRow = JSONObject(jsonArray.getString(0))

                                dbversi = versionRow.getString("appVersion")
                                val appVersionName = versionRow.getString("appVersionName")

                                // appVersion arrives as a string and is compared as an integer:
                                // server "12" against installed 11 shows the update prompt, while
                                // 11 against 11 goes on to the device check.
                                val lastVersion = Integer.parseInt(dbversi)
                                val currentVersion = versionCode

                                if (lastVersion > currentVersion) {

                                    session.isPlayStore = true
                                    text?.text = Html.fromHtml("<br><b><h3>New update available !</h3></b>"
                                        + "Update <b>" + appVersionName + "</b> is available to download."
                                        + "<br>"
                                        + "Downloading the latest update you will get the latest features, improvement and bugs fixes."
                                        + "<br>")

                                    mLoading?.visibility = View.INVISIBLE
                                    bUpdate?.visibility = View.VISIBLE
                                    isBack = true
                                } else {
                                    session.isPlayStore = false
                                    text?.text = "Device registered. \nVersion valid."

                                    text?.text = "Still checking..."
                                    // Only an up-to-date build reaches the device check, so an
                                    // outdated one never gets to login.
                                    getDataDev()
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Log.e("Error catch ", e.toString() + "")
                            this@IntroActivity.runOnUiThread(object : Runnable {
                                override fun run() {
                                    Toast.makeText(this@IntroActivity, "Error : " + e.message, Toast.LENGTH_SHORT).show()
                                }
                            })
                            text?.text = "Error : " + e.message
                            mLoading?.visibility = View.GONE
                            isBack = true

                        }
                    }
                })
            }

            // Any IOException, such as no network or a timeout, ends here with the same message
            // and unlocks Back.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response ", e.toString() + "")
                this@IntroActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(this@IntroActivity, "Connection Timeout", Toast.LENGTH_SHORT).show()
                        mLoading?.visibility = View.GONE
                        isBack = true
                    }
                })
            }
        })
    }

    /**
     * Builds a fresh SessionManager and opens MainActivity or LoginActivity depending on
     * isLoggedIn; finish in both branches removes the splash from the back stack.
     */
    fun checkLoginStats() {
        // Session Manager
        session = SessionManager(this@IntroActivity)
        if (session.isLoggedIn) {
            // User is already logged in. Take him to main activity
            val intent = Intent(this@IntroActivity,
                MainActivity::class.java)
            startActivity(intent)
            finish()
        } else { // User has been logged out of the application
            val intent = Intent(this@IntroActivity,
                LoginActivity::class.java)
            startActivity(intent)
            finish()

        }
    }

    fun getDataDev() {
        // A null UUID is written into the path as the text "null" by Kotlin string templates.
        val url = Config.API_URL + "/data/device/" + UUID

        val request = Request.Builder()
            .header("x-token", Config.X_TOKEN)
            .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
            .url(url)
            .build()

        client.newCall(request).enqueue(object : Callback {
            @SuppressLint("SetTextI18n")
            override fun onResponse(call: Call, response: Response) {
                val res = response.body()?.string()


                runOnUiThread(object : Runnable {
                    override fun run() {

                        try {
                            val jsonObject = JSONObject(res)
                            val jsonData = jsonObject.getJSONArray("data")
                            // An empty data array means the server has no record of this ID; the
                            // ID is shown in larger text so it can be passed on for registration,
                            // and the flow stops here.
                            if (jsonData.length() < 1) {
                                text?.text = "Please register this device : \n" + UUID
                                text?.textSize = 20f
                                mLoading?.visibility = View.INVISIBLE

                                isBack = true

                            } else {
                                text?.text = "Device is registered!"


                                // Any row at all counts as registered; its fields are not read.
                                checkLoginStats()
                            }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Log.e("Error catch ", e.toString() + "")

                            Toast.makeText(this@IntroActivity, "Error : " + e.message, Toast.LENGTH_SHORT).show()
                            mLoading?.visibility = View.GONE
                            isBack = true

                        }

                    }
                })
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response ", e.toString() + "")

                runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(this@IntroActivity, "Connection Timeout", Toast.LENGTH_SHORT).show()
                        mLoading?.visibility = View.GONE
                        isBack = true
                    }
                })
            }
        })
    }

    companion object {
        private val TAG = IntroActivity::class.java.simpleName
        /**
         * The same code is sent by requestPermissions and matched in onRequestPermissionsResult.
         */
        private var PERMISSIONS_REQUEST = 1234
    }
}
