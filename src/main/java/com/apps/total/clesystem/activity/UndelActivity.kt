/*
 * Records an "undel" delivery outcome for one shipment: the user picks a date, a time and a reason
 * from a list loaded from the API, types a remark, and submits. onCreate reads the session user
 * and the intent extras, wires the pickers and the reason dialog, and starts the reason download.
 * Submit checks the two text fields, reads a GPS fix (0.0 when unavailable) and calls updatePOD.
 * Only a "success" reply from updatePOD starts saveGeoloc, saveHistory and saveLog, which run
 * concurrently; a successful saveLog returns to ListOrder. The date and time views live in the
 * companion object so the nested picker dialogs can write to them.
 */
package com.apps.total.clesystem.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.DatePicker
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import com.apps.total.clesystem.R
import com.apps.total.clesystem.adapter.SpinnerAdapter
import com.apps.total.clesystem.model.DataObject
import com.apps.total.clesystem.utils.Config
import com.apps.total.clesystem.utils.SessionManager
import com.apps.total.clesystem.utils.TrackGPS

import java.io.IOException
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.concurrent.TimeUnit

import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class UndelActivity : AppCompatActivity() {

    /**
     * mrRef, dsdrid and sdrno are filled from intent extras in onCreate and are null when an extra
     * is missing; dsdrid ends the update URL, mrRef is sent as the shipment reference.
     */
    private var mrRef: String? = ""
    private var name: String? = ""
    private var title: String? = ""
    private var sdrno: String? = ""
    private var email: String? = ""
    /**
     * Overwritten on every submit with the GPS fix, or reset to 0.0 when no location is available.
     */
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0
    private var dsdrid: String? = ""
    /**
     * Rebuilt each time the reason dialog opens; getDataRsn notifies it when it exists, so a
     * dialog opened before the download finishes fills in as items arrive.
     */
    private var mListAdapter: SpinnerAdapter? = null
    /**
     * Reassigned by updatePOD and again by saveHistory; the saveHistory and saveLog callbacks
     * dismiss whichever instance the field holds when they run.
     */
    private lateinit var progressDialog: ProgressDialog
    private lateinit var session: SessionManager
    private var bSubmit: Button? = null
    /**
     * One client shared by the reason download and all four POST requests.
     */
    var client = OkHttpClient()
    private lateinit var gps: TrackGPS
    /**
     * Filled by getDataRsn on the UI thread and read by the reason dialog; the adapter wraps this
     * same list, so list positions match adapter positions.
     */
    private var mListData: ArrayList<DataObject> = ArrayList()

    companion object {
        private val TAG = UndelActivity::class.java.simpleName
        // Static so DatePickerFragment and TimePicker, which are nested classes without an outer
        // reference, can set the text; onCreate reassigns both views each time the activity is
        // created.
        @SuppressLint("StaticFieldLeak")
        private var tDate: TextView? = null
        @SuppressLint("StaticFieldLeak")
        private var tTime: TextView? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_undel)

        supportActionBar?.setHomeButtonEnabled(true)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Session manager class
        session = SessionManager(this)

        // get user data from session
        val user = session.getUserDetails()
        name = user[SessionManager.KEY_NAME]
        title = user[SessionManager.KEY_TITLE]
        email = user[SessionManager.KEY_EMAIL]

        mrRef = intent.getStringExtra("mrRef")
        dsdrid = intent.getStringExtra("dsdrid")
        sdrno = intent.getStringExtra("sdrno")

        // A missing mrRef extra renders here as "Undelive : null".
        supportActionBar?.title = "Undelive : " +mrRef

        tDate = findViewById(R.id.tDate)
        tDate?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Uses the framework fragmentManager because the pickers extend
                // android.app.DialogFragment, not the support version.
                DatePickerFragment().show(fragmentManager, "Select date")
            }
        })

        tTime = findViewById(R.id.tTime)
        tTime?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                TimePicker().show(fragmentManager, "Select time")
            }
        })

        // Prefilled with the current date and time, which is why submit checks only the reason and
        // remark fields.
        tDate?.text = Config.CURRENT_DATE(Date())
        tTime?.text = Config.CURRENT_TIME(Date())

        val tReceiver = findViewById<TextView>(R.id.tReceiver)
        // This view shows the chosen reason; its text is later sent as sdrPodName, as the history
        // remark and as log_reason.
        tReceiver.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val li = LayoutInflater.from(this@UndelActivity)
                // Inflated with a null parent because the AlertDialog supplies the container.
                val promptsView = li.inflate(R.layout.dialog, null)
                val alertDialogBuilder = AlertDialog.Builder(this@UndelActivity)
                alertDialogBuilder.setView(promptsView)
                val ad = alertDialogBuilder.create()
                val listReason = promptsView.findViewById<ListView>(R.id.lReason)
                // Each opening creates a new adapter over the shared mListData rather than reusing
                // the previous one.
                mListAdapter = mListData?.let { SpinnerAdapter(this@UndelActivity, R.layout.spinner_list, it) }
                listReason.adapter = mListAdapter
                listReason.onItemClickListener = object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                        // The position indexes mListData directly, which is valid only because the
                        // adapter is backed by that same list.
                        val result = mListData?.get(position)
                        tReceiver?.text = result?.name
                        ad.dismiss()
                    }
                }
                alertDialogBuilder.setCancelable(true)
                // Asks for the soft keyboard to be visible when the dialog appears.
                ad.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                ad.show()
            }
        })

        val tRemark = findViewById<TextView>(R.id.tRemark)

        bSubmit = findViewById<Button>(R.id.bSubmit)
        bSubmit?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                try {
                    // The keyboard is hidden before validation; any exception is only printed so
                    // it cannot stop the submit.
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Only zero length is rejected, so text made of spaces passes this check.
                if (tReceiver.text.length == 0 || tRemark.text.length == 0) {
                    Toast.makeText(
                            this@UndelActivity, "Please fill all required fields",
                            Toast.LENGTH_LONG
                    ).show()
                } else {
                    // A new TrackGPS is created on each submit and read once; no location updates
                    // are kept between submits.
                    gps = TrackGPS(this@UndelActivity)

                    // check if GPS enabled
                    if (gps.canGetLocation) {
                        latitude = gps.latitude
                        longitude = gps.longitude
                    } else {
                        // can't get location
                        // GPS or Network is not enabled
                        latitude = 0.0
                        longitude = 0.0
                    }

                    // Double.toString gives text such as "0.0" for the no-location case, which is
                    // what saveGeoloc sends.
                    val lat = latitude.toString()
                    val lon = longitude.toString()

                    // mrRef is passed as the hawb argument, so the shipment reference ends up in
                    // sdrhawb, his_reff and log_awb.
                    updatePOD(
                            lat,
                            lon,
                            mrRef,
                            tDate?.text.toString(),
                            tTime?.text.toString(),
                            tReceiver?.text.toString(),
                            tRemark?.text.toString()
                    )
                }
            }
        })
        // Runs after the listeners are set, so the screen is usable while the reasons download.
        getDataRsn()
    }

    private fun updatePOD(lat: String, lon: String, hawb: String?, tdate: String, ttime: String, receiver: String, remarks: String) {
        // A null dsdrid becomes the literal text "null" in the path.
        val url = Config.API_URL + "/data/dsdr/" + dsdrid
        val hashMap = HashMap<String, Any?>()
        // toString on a null String? gives "null", so a missing reference is sent as that word
        // rather than omitted.
        hashMap.put("sdrhawb", hawb.toString())
        hashMap.put("sdrPodDate", tdate)
        hashMap.put("sdrPodTime", ttime)
        hashMap.put("sdrPodName", receiver)
        hashMap.put("sdrRemaks", remarks)
        hashMap.put("sdrPodStatus", "undel")
        // JSONObject built from the map keeps each key once; all values here are strings.
        val parameter = JSONObject(hashMap)

        progressDialog = ProgressDialog(this)
        // saveHistory replaces progressDialog, so this request's callbacks dismiss their own dialog.
        val dialog = progressDialog
        progressDialog.setTitle("Updating")
        progressDialog.setMessage("Please wait...")
        progressDialog.setCancelable(false)
        progressDialog.show()

        // Every request in this class sends JSON with this media type and the x-token header.
        val JSON = MediaType.parse("application/json; charset=utf-8")
        val body = RequestBody.create(JSON, parameter.toString())
        val request = Request.Builder()
                .header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .post(body)
                .build()
        // enqueue runs the call on an OkHttp worker thread; the body is read there and all UI work
        // is posted back with runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // string() reads and closes the body; it can be read only once, so the text is
                // kept in str for the UI-thread block.
                val str = response.body()?.string()
                this@UndelActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            val json = JSONObject(str)
                            val kind = json.getString("kind")
                            // Only a "kind" of "success" starts the three follow-up requests; they
                            // are enqueued one after another but their replies can arrive in any
                            // order.
                            if (kind == "success") {
                                saveGeoloc(lat, lon)
                                saveHistory(hawb.toString(), tdate, ttime, receiver, remarks)
                                saveLog(hawb.toString(), sdrno.toString(), tdate, ttime, receiver, remarks)
                            } else Log.i("POD gagal", response.toString())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        // Runs after the follow-ups were started; saveHistory has already shown
                        // its own dialog by then.
                        dialog.dismiss()
                    }
                })
            }

            // On a network failure the dialog closes and no follow-up request is made.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response Geoloc", e.toString())
                dialog.dismiss()
            }
        })
    }

    /**
     * Posts a history entry; his_id "0" is sent for every entry, and the description embeds the
     * session user name.
     */
    internal fun saveHistory(hawb: String, podDate: String, podTime: String, receiver: String, remarks: String) {
        val url = Config.API_URL + "/data/history"
        val hashMap = HashMap<String, Any?>()
        hashMap.put("his_id", "0")
        hashMap.put("his_user", name.toString())
        hashMap.put("his_date", podDate)
        hashMap.put("his_time", podTime)
        hashMap.put("his_reff", hawb.toString())
        // A null name is rendered by the string template as "null".
        hashMap.put("his_desc", "Undelivered [ $name ]")
        // receiver and remarks are joined with one space, so an empty remark leaves a trailing
        // space.
        hashMap.put("his_remarks", "$receiver $remarks")
        val parameter = JSONObject(hashMap)

        // Replacing the shared field makes this dialog the one that this request's callback and
        // saveLog's callback both dismiss, whichever finishes first.
        progressDialog = ProgressDialog(this)
        progressDialog.setTitle("Updating")
        progressDialog.setMessage("Please wait...")
        progressDialog.setCancelable(false)
        progressDialog.show()

        val JSON = MediaType.parse("application/json; charset=utf-8")
        val body = RequestBody.create(JSON, parameter.toString())
        val request = Request.Builder()
                .header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .post(body)
                .build()
        client.newCall(request).enqueue(object : Callback {
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val str = response.body()?.string()
                this@UndelActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            val json = JSONObject(str)
                            val kind = json.getString("kind")
                            if (kind == "success") {
                                Log.i("POD sukses", json.toString())
                            } else Log.i("POD gagal", json.toString())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        // Dismisses the dialog the field holds now, not necessarily the one shown
                        // above.
                        progressDialog.dismiss()
                    }
                })
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response Geoloc", e.toString())
            }
        })
    }

    /**
     * The sdrno parameter shadows the field of the same name; updatePOD passes the field's
     * toString, so a missing extra arrives as "null".
     */
    internal fun saveLog(hawb: String, sdrno: String, tdate: String, ttime: String, reason: String, remarks: String) {
        val url = Config.API_URL + "/data/translog"
        val hashMap = HashMap<String, Any?>()
        hashMap.put("log_id", "0")
        hashMap.put("log_awb", hawb)
        hashMap.put("log_reff", sdrno)
        hashMap.put("log_date", tdate)
        hashMap.put("log_time", ttime)
        hashMap.put("log_task", "undel")
        // reason carries the text of the reason view, not an rsn_id code.
        hashMap.put("log_reason", reason)
        hashMap.put("log_remark", remarks)
        val parameter = JSONObject(hashMap)

        val JSON = MediaType.parse("application/json; charset=utf-8")
        val body = RequestBody.create(JSON, parameter.toString())
        val request = Request.Builder()
                .header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .post(body)
                .build()
        client.newCall(request).enqueue(object : Callback {
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val str = response.body()?.string()
                this@UndelActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            val json = JSONObject(str)
                            val kind = json.getString("kind")
                            // Only a successful log write leaves the screen; failures keep the
                            // user here.
                            if (kind == "success") {
                                val intent = Intent(this@UndelActivity, ListOrder::class.java)
                                // return to the existing order list
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                startActivity(intent)
                                Log.i("POD sukses", response.toString())
                            } else Log.i("POD gagal", response.toString())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        progressDialog.dismiss()
                    }
                })
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response Geoloc", e.toString())
                // Unlike saveGeoloc, a failure here still closes the progress dialog.
                progressDialog.dismiss()
            }
        })
    }

    /**
     * Sends the position captured at submit time; the device is identified by the session email
     * and the record by mrRef.
     */
    internal fun saveGeoloc(lat: String, lon: String) {
        val url = Config.API_URL + "/data/geoloc"
        val hashMap = HashMap<String, Any?>()
        hashMap.put("geoid", "0")
        hashMap.put("courier_courierdevId", email.toString())
        hashMap.put("mrMrNo", mrRef.toString())
        hashMap.put("geolat", lat)
        hashMap.put("geolong", lon)
        // Stamped with the device clock when the request is built, not with the date and time the
        // user picked.
        hashMap.put("geodateupd", Config.CURRENT_DATE_TIME(Date()))
        val parameter = JSONObject(hashMap)

        val JSON = MediaType.parse("application/json; charset=utf-8")
        val body = RequestBody.create(JSON, parameter.toString())
        val request = Request.Builder()
                .header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .post(body)
                .build()
        client.newCall(request).enqueue(object : Callback {
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val str = response.body()?.string()
                this@UndelActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            val json = JSONObject(str)
                            // The reply is only logged; nothing in the UI depends on it.
                            Log.i("Geoloc", json.toString())
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Log.e("Error response Geoloc", e.toString())
                        }
                    }
                })
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response Geoloc", e.toString())
            }
        })
    }

    /**
     * Home triggers the back behaviour and then still falls through to the superclass handler.
     */
    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
        // Respond to the action bar's Up/Home button
            android.R.id.home -> {
                super.onBackPressed()
            }
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Clearing first keeps repeated calls from appending duplicate reasons.
     */
    private fun getDataRsn() {
        mListData.clear()
        mListAdapter?.notifyDataSetChanged()
        val url = Config.API_URL + "/data/undelreason"
        val request = Request.Builder()
                .header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .build()
        client.newCall(request).enqueue(object : Callback {
            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val str = response.body()?.string()
                this@UndelActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            // Expects an object whose "data" array holds objects with rsn_id and
                            // rsn_desc; optString returns an empty string for a missing key.
                            val dataList = JSONObject(str).getJSONArray("data")
                            var i = 0
                            val size = dataList.length()
                            while (i < size) {
                                val dataObject = dataList.optJSONObject(i)
                                val code = dataObject.optString("rsn_id")
                                val text = dataObject.optString("rsn_desc")
                                mListData.add(DataObject(code, text))
                                // Notifying per item lets an open dialog show reasons as each one
                                // is added.
                                mListAdapter?.notifyDataSetChanged()
                                i++
                            }
                        } catch (e: JSONException) {
                            Log.e("Error catch ", e.toString())
                            Toast.makeText(this@UndelActivity, "Error : " + e.message, Toast.LENGTH_SHORT).show()
                            e.printStackTrace()
                        }
                    }
                })
            }

            // A failed download leaves mListData empty, so the reason dialog shows no entries.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response ", e.toString())
                this@UndelActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        Toast.makeText(this@UndelActivity.applicationContext, "Connection Timeout", Toast.LENGTH_SHORT).show()
                    }
                })
            }
        })
    }

    class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

        /**
         * The picker always opens on today's date, whatever tDate currently shows.
         */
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
            // Calendar months are zero-based, so month index 0 is written as "01"; month and day
            // are zero-padded to two digits.
            tDate?.text = year.toString() + "-" + String.format("%02d",month+1) + "-" + String.format("%02d",day)
        }
    }

    class TimePicker : DialogFragment(), TimePickerDialog.OnTimeSetListener {

        /**
         * The dialog's clock style follows the device 24-hour setting, but hour is always 0–23
         * here.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // Use the current time as the default values for the picker
            val c = Calendar.getInstance()
            val hour = c.get(Calendar.HOUR_OF_DAY)
            val minute = c.get(Calendar.MINUTE)

            // Create a new instance of TimePickerDialog and return it
            return TimePickerDialog(activity, this, hour, minute, DateFormat.is24HourFormat(activity))
        }

        @SuppressLint("SetTextI18n")
        override fun onTimeSet(view: android.widget.TimePicker, hour: Int, minute: Int) {
            // Do something with the time chosen by the user
            tTime?.text = String.format("%02d",hour) + ":" + String.format("%02d",minute)
        }
    }
}
