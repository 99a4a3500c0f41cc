/*
 * Signs a user in by sending the typed user name and password to a server and, when the reply
 * holds a matching record, storing that record through SessionManager and opening MainActivity.
 * onCreate binds the views and sets a click listener that checks both fields and calls getLogin.
 * getLogin enqueues an OkHttp GET, whose callbacks run off the main thread and hand all view,
 * session and navigation work to runOnUiThread. The usr fields hold the values later passed to
 * createLoginSession.
 */
package com.apps.total.clesystem.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.util.Log
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast
import com.apps.total.clesystem.R
import com.apps.total.clesystem.utils.Config
import com.apps.total.clesystem.utils.SessionManager
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    private var bSubmit: Button? = null
    internal lateinit var session: SessionManager

    internal var fName: EditText? = null
    internal var fPass: EditText? = null
    internal var mProgressBar: ProgressBar? = null

    var client = OkHttpClient()
    private var params = ""

    internal var usrUUID : String? = ""
    internal var usrId : String? = ""
    internal var usrEmail : String? = ""
    internal var usrFullName : String? = ""
    internal var usrTitle : String? = ""
    internal var usrName : String? = ""
    internal var usrImg : String? = ""

    @RequiresApi(Build.VERSION_CODES.M)
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_login)

        session = SessionManager(this)

        fName = findViewById<EditText>(R.id.fName)
        fPass = findViewById<EditText>(R.id.fPass)
        mProgressBar = findViewById<ProgressBar>(R.id.progressBar1)
        bSubmit = findViewById<Button>(R.id.bSubmit)

        bSubmit!!.setOnClickListener {
            this.params = fName?.text.toString() + "/" + fPass?.text.toString()
            // Only exact empty strings count as missing, so a field holding just spaces still
            // passes.
            val isFilled = fName?.text.toString() != "" && fPass?.text.toString() != ""
            if (isFilled) {
                getLogin(fName?.text.toString(),fPass?.text.toString())
                // The progress bar is shown after the call is enqueued, but the callbacks post
                // their UI work to the main thread, so their hiding of the bar always runs after
                // this click handler returns.
                mProgressBar?.visibility = ProgressBar.VISIBLE
            }
            else {
                Snackbar.make(it, "Username or Password not defined", Snackbar.LENGTH_LONG).show()
            }
        }
    }

    private fun getLogin(username:String,password:String) {
        // Each name goes in as one encoded path segment, so '/', '?' or '#' in it stays part of it.
        val url: HttpUrl = HttpUrl.get(Config.API_URL).newBuilder().addPathSegments("data/courier")
            .addPathSegment(username).addPathSegment(password).build()
        // A max age of 0 seconds means no cached reply is acceptable, so each attempt reaches the
        // server.
        val request = Request.Builder().header("x-token", Config.X_TOKEN).cacheControl(
            CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build()).url(url).build()
        client.newCall(request).enqueue(object : Callback {
            @SuppressLint("SetTextI18n", "MissingPermission", "HardwareIds")
            override fun onResponse(call: Call, response: Response) {
                // The body is read here on the callback thread and only the resulting string is
                // handed to the UI thread; a null body is passed on as is.
                val body: String? = response.body()?.string()
                this@LoginActivity.runOnUiThread(Runnable {
                    try {
                        // A reply without a "data" array throws JSONException and ends in the
                        // catch below; {"data":[]} gives a count of 0 and the
                        // incorrect-credentials toast.
                        val dataCount = JSONObject(body).getJSONArray("data").length()
                        if (dataCount > 0){
                            val json = JSONObject(body).getJSONArray("data").getJSONObject(0)
                            val telephonyManager = this@LoginActivity.getSystemService (Context.TELEPHONY_SERVICE) as TelephonyManager
                            // Reading the device id throws SecurityException when the phone-state
                            // permission is not held, and then an empty string is stored instead.
                            usrUUID = try { telephonyManager.deviceId } catch (e: SecurityException) { "" }
                            // getString throws JSONException if the key is missing, which skips
                            // the session and lands in the catch block.
                            usrId = json.getString("usrId");
                            usrEmail = json.getString("usrEmail")
                            usrFullName = json.getString("usrFullName");
                            usrTitle = "Courier";
                            usrName = json.getString("usrName");
                            usrImg = "noimage.png";

                            // toString on a null field yields the text "null", so a null device id
                            // is stored as that word.
                            session.createLoginSession(usrUUID.toString(),
                                usrId.toString(),
                                usrName.toString(),
                                usrEmail.toString(),
                                usrFullName.toString(),
                                usrTitle.toString(),
                                usrImg.toString())
                            startActivity(Intent(this@LoginActivity,MainActivity::class.java))
                            // Finishing removes the login screen from the back stack, so Back from
                            // MainActivity does not return here.
                            finish()
                        }
                        else {
                            Toast.makeText(this@LoginActivity, "Username or Password is incorrect", Toast.LENGTH_SHORT).show()
                            mProgressBar?.visibility = ProgressBar.GONE
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Log.e("Error catch ", e.toString())
                        Toast.makeText(this@LoginActivity, "Error : " + e.message, Toast.LENGTH_SHORT).show()
                        mProgressBar?.visibility = ProgressBar.GONE
                    }
                })
            }
            // Called for any transport error, such as no network, a refused connection or a
            // timeout, yet the toast always reports a timeout.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response ", e.toString())
                // Callbacks run on a background thread; UI work goes to the main thread
                this@LoginActivity.runOnUiThread {
                    Toast.makeText(this@LoginActivity, "Connection Timeout", Toast.LENGTH_SHORT).show()
                    mProgressBar?.visibility = ProgressBar.GONE
                }
            }
        })
    }

    companion object {
        private val TAG = LoginActivity::class.java.simpleName
    }
}
