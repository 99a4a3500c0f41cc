/*
 * Shows the undelivered shipments fetched from the server in a searchable list, and assigns the
 * tapped HAWB to an SDR for the current user. onResume loads the list through getData, which fills
 * the shared mListData and pushes it into the adapter. A tap runs cekAwbToday: if someone already
 * holds the HAWB today a dialog says so; otherwise newSdr first creates an SDR when no SDR number
 * came in the intent, and then addDsdr attaches the HAWB. On success addDsdr reloads the list,
 * posts a history entry and a log entry, and closes the screen. Every request is enqueued on the
 * shared OkHttp client, and its reply is parsed inside runOnUiThread so the views are only changed
 * on the main thread.
 */
package com.apps.total.clesystem.activity

import android.app.AlertDialog
import android.app.ProgressDialog
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.text.Html
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast

import com.apps.total.clesystem.R
import com.apps.total.clesystem.adapter.ListViewAdapter
import com.apps.total.clesystem.model.ListItem
import com.apps.total.clesystem.utils.Config
import com.apps.total.clesystem.utils.SessionManager
import com.apps.total.clesystem.utils.TrackGPS

import java.io.IOException
import java.util.Date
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

class ListAwb : AppCompatActivity(){

    private var mListView: ListView? = null
    private var mListAdapter: ListViewAdapter? = null
    private var mProgressBar: ProgressBar? = null
    private var searchMenuItem: MenuItem? = null
    private var searchView: SearchView? = null

    /**
     * One client is shared by every request in the activity; each call is enqueued, so its
     * callback runs off the main thread.
     */
    var client = OkHttpClient()
    /**
     * Backing list for the adapter; getData and onResume clear it and refill it in place rather
     * than replacing it.
     */
    private var mListData: ArrayList<ListItem>? = ArrayList<ListItem>()

    internal lateinit var session: SessionManager

    /**
     * The session's KEY_UID value, sent later as his_user in saveHistory.
     */
    internal var name: String? = ""
    /**
     * SDR number from the intent; an empty value makes cekAwbToday create a new SDR before adding
     * the HAWB.
     */
    private var sdrNo: String? = ""
    /**
     * Carries the tapped HAWB from cekAwbToday into newSdr's callback, because newSdr takes no
     * HAWB parameter.
     */
    private var hawb : String? = ""
    private var fab_add: FloatingActionButton? = null
    private var gps: TrackGPS? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.lisorder)

        mListView = findViewById<ListView>(R.id.ListView1)
        mProgressBar = findViewById<ProgressBar>(R.id.progressBar)

        sdrNo = intent.getStringExtra("sdrno")

        val supportActionBar = supportActionBar
        if (supportActionBar != null) {
            supportActionBar.title = "Choose Awb"
        }

        session = SessionManager(this)
        name = session.userDetails[SessionManager.KEY_UID]
        // The adapter is built on the same list instance that getData fills, and it starts out
        // empty.
        mListAdapter = mListData?.let {
            ListViewAdapter(
                this, R.layout.mylist,
                it
            )
        }

        mListView?.adapter = mListAdapter
        // Type-to-filter is also driven from the search view's query listener below.
        mListView?.isTextFilterEnabled = true

        mListView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                adapter: AdapterView<*>, v: View?, position: Int,
                arg3: Long
            ) {
                // Each row's title holds the HAWB (set in getData), so this passes the HAWB for
                // the availability check.
                val mListItem = adapter.getItemAtPosition(position) as ListItem
                cekAwbToday(mListItem.title.toString())
            }
        }

        gps = TrackGPS(this)
        fab_add = findViewById(R.id.fab_add)
        // The add button is hidden here and again in onResume.
        fab_add?.setVisibility(View.GONE)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        // Ties the action-bar search view to this activity's searchable configuration, if the
        // system provides one.
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager?
        searchMenuItem = menu.findItem(R.id.search)
        searchView = searchMenuItem?.actionView as SearchView
        searchView?.setSearchableInfo(searchManager?.getSearchableInfo(componentName))
        searchView?.setSubmitButtonEnabled(false)
        searchView?.setQueryHint("Search hawb ...")
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit handling to the default behaviour; filtering
                // already happens on every text change.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // filter the list by the typed text
                Log.i("well", " this worked" + newText)
                mListAdapter?.filter?.filter(newText)
                return true
            }

        })
        return true
    }

    /**
     * Reloads the undelivered shipment list. The list is emptied and pushed to the adapter before
     * the request, so old rows disappear even if the request fails.
     */
    fun getData() {
        mListData?.clear()
        mListData?.let { mListAdapter?.setListData(it) }
        // Each request sends the x-token header, and max-age 0 keeps a cached reply from being
        // reused.
        val API = Config.API_URL + "/data/shipment/undelive"
        val request = Request.Builder()
            .header("x-token", Config.X_TOKEN)
            .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
            .url(API)
            .build()
        // On failure only a toast is shown and the spinner is hidden; the list stays empty.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response ", e.toString())
                runOnUiThread {
                    Toast.makeText(
                        this@ListAwb,
                        "Connection Timeout",
                        Toast.LENGTH_SHORT
                    ).show()
                    mProgressBar?.visibility = View.GONE
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // The body is read on the OkHttp thread, and only parsing and view updates are
                // posted to the main thread.
                val res = response.body()?.string()
                runOnUiThread {
                    try {
                        val json = JSONObject(res)
                        val lis = json.getJSONArray("data")

                        val actionBar = supportActionBar
                        if (actionBar != null) {
                            // For example, a data array of 3 elements gives the subtitle "3
                            // shipments available".
                            actionBar.subtitle = "" + lis.length() + " shipments available"
                        }

                        // New items are appended to the list that was cleared at the start, so
                        // rows do not pile up across reloads.
                        for (i in 0 until lis.length()) {
                            val data = lis.optJSONObject(i)

                            val id = data.optString("dsdrid")
                            val hawb = data.optString("sdrhawb")
                            val date = data.optString("sdrDdate")
                            val sdrno = data.optString("sdrno")
                            var remarks = ""
                            // When the server sends a JSON null for sdrRemaks, optString gives the
                            // text "null"; that text is shown as an empty remark.
                            if (data.optString("sdrRemaks") == "null") {
                                remarks = ""
                            } else {
                                remarks = data.optString("sdrRemaks")
                            }
                            val recname = data.optString("trnConsName")
                            val address = data.optString("trnConsAlm1")

                            val listItem = ListItem()
                            listItem.dsdrid = id
                            listItem.timestamp = date
                            // The HAWB goes into title, which the click handler and the adapter's
                            // filter read.
                            listItem.title = hawb
                            listItem.subtitle = sdrno
                            listItem.subtitle2 = remarks
                            listItem.dstname = recname
                            listItem.destination = address
                            listItem.image = "noimage.png"
                            mListData?.add(listItem)
                        }

                        mProgressBar?.setVisibility(View.GONE)
                        // The adapter is handed the filled list only once the whole array has been
                        // parsed.
                        mListData?.let { mListAdapter?.setListData(it) }

                    } catch (e: JSONException) {
                        // A reply that is not the expected JSON shows the parser message and stops
                        // the spinner, keeping any items already added.
                        e.printStackTrace()
                        Log.e("Error catch ", e.toString())
                        Toast.makeText(
                            this@ListAwb,
                            "Error : " + e.message,
                            Toast.LENGTH_SHORT
                        ).show()
                        mProgressBar?.setVisibility(View.GONE)
                    }
                }
            }
        })

    }

    /**
     * Asks whether this HAWB is already taken today. A non-empty data array means it is, and shows
     * who holds it; an empty array starts the assignment.
     */
    private fun cekAwbToday(hawb: String) {
        // The date segment comes from Config.CURRENT_DATE for today, so the check covers only the
        // current day.
        val API = Config.API_URL + "/data/awbonsdr/sdrid/" + hawb + "/" + Config.CURRENT_DATE(Date())
        val request = Request.Builder()
            .header("x-token", Config.X_TOKEN)
            .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
            .url(API)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response ", e.toString())
                runOnUiThread {
                    Toast.makeText(
                        this@ListAwb,
                        "Connection Timeout",
                        Toast.LENGTH_SHORT
                    ).show()
                    Log.d("TOAST", "failure")
                    mProgressBar?.visibility = View.GONE
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, responses: Response) {
                val res = responses.body()?.string()
                runOnUiThread {
                    try {
                        val json = JSONObject(res)
                        val data = json.getJSONArray("data")
                        Log.d("TOAST","data : "+data.toString())

                        if (data.length() > 0) {
                            val obj = data.optJSONObject(0)
                            // Only the first record is read; getString throws if usrFullName is
                            // missing, which ends in the JSONException toast.
                            val fullName = obj.getString("usrFullName")

                            val dialog = AlertDialog.Builder(this@ListAwb)
                            dialog.setCancelable(true)
                            dialog.setTitle("Oops! Sorry...")
                            // Html.fromHtml renders the HAWB and the holder's name in bold.
                            dialog.setMessage(Html.fromHtml("Shipment <b>" + hawb + "</b> has been brought by <b>" + fullName + "</b> today"))
                            dialog.setPositiveButton("OK",
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, id: Int) {
                                        dialog.cancel()
                                    }
                                })
                            dialog.show()
                        } else {
                            // With no SDR number from the intent, a new SDR numbered with the
                            // current epoch milliseconds is created first, then the HAWB is added.
                            if (sdrNo == "") {
                                val driver : String = session.userDetails[SessionManager.KEY_UID].toString()
                                val sdr = System.currentTimeMillis()
                                // Must be set before newSdr, whose success callback reads this
                                // field to add the HAWB.
                                this@ListAwb.hawb = hawb
                                // The epoch-millisecond value becomes the new SDR number, e.g.
                                // 1700000000000 gives sdrno "1700000000000".
                                newSdr(sdr.toString(), driver)
                            } else {
                                // With an SDR number from the intent, the HAWB is added to that
                                // SDR directly.
                                addDsdr(sdrNo.toString() ,hawb)
                            }
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Log.e("Error catch ", e.toString())
                        Toast.makeText(
                            this@ListAwb,
                            "Error : " + e.message,
                            Toast.LENGTH_SHORT
                        ).show()
                        Log.d("TOAST", "error")
                    }
                }
            }
        })
    }

    /**
     * Posts the HAWB as a new entry of the given SDR with status "new" and today's date and time.
     * While the request runs, a non-cancellable progress dialog blocks the screen.
     */
    fun addDsdr(sdrNo : String,hawb: String) {
    val dialogs = ProgressDialog(this@ListAwb)
    dialogs.setTitle("Updating")
    dialogs.setMessage("Please wait...")
    dialogs.setCancelable(false)
    dialogs.show()

    val API = Config.API_URL+"/data/dsdr"
    val params = HashMap<String, String>()
    params["cltbhsdr_sdrno"] = sdrNo
    params["sdrhawb"] = hawb
    params["sdrDdate"] = Config.CURRENT_DATE(Date())
    params["sdrDtime"] = Config.CURRENT_TIME(Date())
    // Every entry added here starts with POD status "new".
    params["sdrPodStatus"] = "new"

    // The map is sent as a flat JSON object, all values as strings.
    val parameter = JSONObject(params)
    val body = RequestBody.create(
        MediaType.parse("application/json; charset=utf-8"),
        parameter.toString()
    )

    val request = Request.Builder()
        .header("x-token", Config.X_TOKEN)
        .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
        .url(API)
        .post(body)
        .build()
    client.newCall(request).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            Log.e("Error response Geoloc", e.toString())
            // On a network failure the dialog is closed with no message, and the screen stays
            // open.
            dialogs.dismiss()
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            val reply = response.body()?.string()
            runOnUiThread {
                try {
                    val res = JSONObject(reply)
                    // The server marks success with kind equal to "success"; any other value is
                    // only logged.
                    if (res.getString("kind") == "success") {
                        Log.i("hawb added to SDR", res.toString())
                        // Reloads the list, then records history and log; these requests run on
                        // their own, and none waits for another.
                        getData()

                        val mName: String =
                            session.userDetails[SessionManager.KEY_NAME].toString()
                        // The fourth argument is passed as receiver and mName as remarks, so the
                        // history text reads "With Delivery Courier [ " plus that name plus " ]".
                        saveHistory(
                            hawb,
                            Config.CURRENT_DATE(Date()),
                            Config.CURRENT_TIME(Date()),
                            "With Delivery Courier",
                            mName
                        )
                        saveLog(
                            hawb,
                            sdrNo,
                            "list order",
                            "With delivery Courier"
                        )
                        // Leaves the screen right after the requests are enqueued; their replies
                        // may arrive after the activity closes.
                        onBackPressed()
                    } else {
                        Log.i("adding SDR failed", res.toString())
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Dismissed after success, failure or a JSON error, so the blocking dialog never
                // stays up once a reply is handled.
                dialogs.dismiss()
            }
        }
    })

}

    /**
     * Creates an SDR with the given number and driver, stamped with today's date and time. On
     * success it chains into addDsdr with that number and the HAWB kept in the hawb field.
     */
    private fun newSdr(sdrNo : String,driver : String) {
        val dialogs = ProgressDialog(this@ListAwb)
        dialogs.setTitle("Updating")
        dialogs.setMessage("Please wait...")
        dialogs.setCancelable(false)
        dialogs.show()

        val API = Config.API_URL+"/data/sdr"
        val params = HashMap<String, String>()
        params["sdrno"] = sdrNo
        params["sdrdate"] = Config.CURRENT_DATE(Date())
        params["sdrtime"] = Config.CURRENT_TIME(Date())
        params["driver"] = driver
        // deptime gets the same current time as sdrtime, read from a separate call.
        params["deptime"] = Config.CURRENT_TIME(Date())

        val parameter = JSONObject(params)
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            parameter.toString()
        )

        val request = Request.Builder()
            .header("x-token", Config.X_TOKEN)
            .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
            .url(API)
            .post(body)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response Geoloc", e.toString())
                dialogs.dismiss()
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val reply = response.body()?.string()
                runOnUiThread {
                    try {
                        val res = JSONObject(reply)
                        if (res.getString("kind") == "success") {
                            Log.i("SDR saved", res.toString())
                            // addDsdr opens its own progress dialog before this one is dismissed
                            // at the end of the block.
                            addDsdr(sdrNo,hawb.toString())
                            // This "added" log entry is enqueued right after addDsdr starts, so it
                            // does not wait for the HAWB to be added.
                            saveLog(
                                hawb.toString(),
                                sdrNo,
                                "list order",
                                "added"
                            )
                        } else {
                            Log.i("SDR failed", res.toString())
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // Closed whether the SDR was saved or not; on failure nothing further happens.
                    dialogs.dismiss()
                }
            }
        })

    }

    /**
     * Posts a history record for the HAWB with the given date and time; his_id is "0", and the
     * description wraps remarks in "With Delivery Courier [ ... ]". The reply is only logged, and
     * a failure never reaches the user.
     */
    fun saveHistory(hawb: String,podDate : String ,podTime : String,receiver : String,remarks: String) {
        val API = Config.API_URL + "/data/history"
        val params = HashMap<String, String>()
        params["his_id"] = "0"
        // Uses the KEY_UID value read in onCreate, not the display name passed in remarks.
        params["his_user"] = name.toString()
        params["his_date"] = podDate
        params["his_time"] = podTime
        params["his_reff"] = hawb.toString()
        params["his_desc"] = "With Delivery Courier [ " + remarks + " ]"
        params["his_remarks"] = ""

        val parameter = JSONObject(params)
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            parameter.toString()
        )

        val request = Request.Builder()
            .header("x-token", Config.X_TOKEN)
            .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
            .url(API)
            .post(body)
            .build()
        // The caller never gets a result back; the outcome only appears in the log.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response history", e.toString())
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val reply = response.body()?.string()
                runOnUiThread {
                    try {
                        val res = JSONObject(reply)
                        if (res.getString("kind") == "success") {
                            Log.i("history saved", res.toString())
                        } else {
                            Log.i("history failed", res.toString())
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        })

    }

    /**
     * Posts a transaction log entry with task "pod", tying the HAWB to the SDR number, with
     * today's date and time. Like saveHistory, the reply is only logged.
     */
    fun saveLog(hawb: String,sdrno: String,reason : String,remarks : String) {
        val API = Config.API_URL+"/data/translog"
        val params = HashMap<String, String>()
        params["log_id"] = "0"
        params["log_awb"] = hawb
        // log_reff holds the SDR number, linking the entry to the SDR.
        params["log_reff"] = sdrno
        params["log_date"] = Config.CURRENT_DATE(Date())
        params["log_time"] = Config.CURRENT_TIME(Date())
        params["log_task"] = "pod"
        params["log_reason"] = reason
        params["log_remark"] = remarks

        val parameter = JSONObject(params)
        val body = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"),
            parameter.toString()
        )

        val request = Request.Builder()
            .header("x-token", Config.X_TOKEN)
            .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
            .url(API)
            .post(body)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response log", e.toString())
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val reply = response.body()?.string()
                runOnUiThread {
                    try {
                        val res = JSONObject(reply)
                        if (res.getString("kind") == "success") {
                            // The whole OkHttp response is logged, not the parsed reply.
                            Log.i("log saved", response.toString())
                        } else {
                            Log.i("log failed", response.toString())
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        })

    }

    companion object {
        private val TAG = ListAwb::class.java.simpleName
    }

    /**
     * The list is loaded here rather than in onCreate, so it reloads each time the screen comes
     * back, including the first time it is shown.
     */
    override fun onResume() {
        super.onResume()
        // The spinner is shown before loading; getData hides it on success, on a JSON error and on
        // a network failure.
        mProgressBar?.setVisibility(View.VISIBLE);
        mListData?.clear()
        // The adapter is told the list is empty before the request, so stale rows are not shown
        // while loading.
        mListAdapter?.notifyDataSetChanged()
        getData()
        fab_add?.setVisibility(View.GONE)
    }

}
