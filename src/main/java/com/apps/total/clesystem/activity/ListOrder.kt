/*
 * Shows the user's shipments in a searchable list. The "pageCode" intent extra picks the mode:
 * open orders, or completed proof-of-delivery orders. Every server call uses one shared
 * OkHttpClient asynchronously, with the x-token header and a zero max-age cache control; each
 * callback reads the body on OkHttp's thread, then uses runOnUiThread before parsing and touching
 * views. onResume clears the list and starts the reloads, so data is fetched again each time the
 * screen comes back. cekAwbToday, newSdr, addDsdr, saveHistory and saveLog chain together: check a
 * waybill against today's SDR, create an SDR when none is known, add the waybill, then record
 * history and a log entry and reload.
 */
package com.apps.total.clesystem.activity

import android.app.ProgressDialog
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.apps.total.clesystem.R
import com.apps.total.clesystem.adapter.ListViewAdapter
import com.apps.total.clesystem.adapter.SpinnerAdapter
import com.apps.total.clesystem.model.DataObject
import com.apps.total.clesystem.model.ListItem
import com.apps.total.clesystem.utils.Config
import com.apps.total.clesystem.utils.SessionManager
import com.apps.total.clesystem.utils.TrackGPS
import java.io.IOException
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

class ListOrder : AppCompatActivity() {

    private var mListView: ListView? = null
    private var fab_add: FloatingActionButton? = null
    private var searchMenuItem: MenuItem? = null
    private var searchView: SearchView? = null
    private var mListAdapter: ListViewAdapter? = null
    private var mListAdapterAwb: SpinnerAdapter? = null
    /**
     * Assigned in onCreate and read later by cekAwbToday and addDsdr for user details, so those
     * calls must not run before onCreate.
     */
    internal lateinit var session: SessionManager
    private var mProgressBar: ProgressBar? = null
    /**
     * Rows behind mListAdapter: cleared by onResume and getData, filled by getData or getDataPOD.
     */
    private var mListData: ArrayList<ListItem>? = null
    /**
     * Rows built by getDataAwb: each DataObject pairs a waybill number with a display label.
     */
    private var mListDataAwb: ArrayList<DataObject>? = null

    /**
     * One client shared by every request in this activity.
     */
    var client = OkHttpClient()


    /**
     * User id from the "usrid" extra. It is appended raw to the getData and getDataPOD URL paths
     * and sent as his_user in saveHistory; if the extra is missing, Kotlin string concatenation
     * puts the text "null" into the URL.
     */
    internal var name: String? = ""

    private var mrRef: String? = ""


    /**
     * "pod" selects completed-orders mode for the title, item taps and onResume. Any other value,
     * including null, selects open orders, because String?.equals returns false on a null
     * receiver.
     */
    private var pageCode : String? = ""
    private var origin: String? = ""
    internal var destination: String? = ""
    /**
     * SDR number of the current run, taken by getData from the first returned row and reset to ""
     * when no rows come back. cekAwbToday treats "" as "no SDR yet", and the add button passes it
     * on to ListAwb.
     */
    internal var sdrNo: String? = ""
    /**
     * Holds the waybill from cekAwbToday until newSdr's success callback, because newSdr only
     * receives the SDR number and driver.
     */
    private var hawb: String? = ""
    private var driverName: String? = ""

    /**
     * Both lists exist from construction, so onCreate can build the adapter over mListData right
     * away.
     */
    init {
        mListData = ArrayList()
        mListDataAwb = ArrayList()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lisorder)

        mListView = findViewById(R.id.ListView1)
        mProgressBar = findViewById(R.id.progressBar)


        pageCode = intent.getStringExtra("pageCode")
        name = intent.getStringExtra("usrid")

        if (pageCode.equals("pod")) {
            supportActionBar?.setTitle("My Completed Orders")
        }else{
            supportActionBar?.setTitle("My Open Orders")
        }

        session = SessionManager(this)

        // The adapter uses the mylist row layout over mListData; text filtering is enabled so the
        // search box can narrow the rows.
        mListAdapter = if (mListData != null) ListViewAdapter(this, R.layout.mylist, mListData!!) else null
        mListView?.setAdapter(mListAdapter)
        mListView?.setTextFilterEnabled(true)



        mListView?.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                // Rows are always ListItem because the adapter is built over the ListItem list.
                val item = parent.getItemAtPosition(position) as ListItem

                // gps is a lateinit field assigned at the end of onCreate. This listener only runs
                // on a user tap after onCreate has returned, so the field is set by then.
                if (gps.canGetLocation()) {
                    val latitude = gps.latitude
                    val longitude = gps.longitude
                    // Builds "latitude,longitude", e.g. -6.2 and 106.8 give "-6.2,106.8".
                    origin = latitude.toString() + "," + longitude.toString()
                    mrRef = item.title

                    // Display extras carry label prefixes, e.g. subtitle "S1" becomes "SDR No :
                    // S1"; "dst" and "sdrno" carry the raw values for use by ActionActivity.
                    val intent = Intent(this@ListOrder, ActionActivity::class.java)
                    intent.putExtra("dsdrid", item.dsdrid)
                    intent.putExtra("title", item.title)
                    intent.putExtra("mrdate", "Date : "+item.timestamp)
                    intent.putExtra("subtitle", "SDR No : "+item.subtitle)
                    intent.putExtra("subtitle2", "Notes : "+item.subtitle2)
                    intent.putExtra("org", "\nDestination : \n"+item.dstname+"\n"+item.destination)
                    intent.putExtra("dst", item.destination)
                    intent.putExtra("sdrno",item.subtitle)

                    // In completed mode the intent is built but not started; a toast appears
                    // instead.
                    if(pageCode.equals("pod")){
                        Toast.makeText(this@ListOrder,"Order already delived",Toast.LENGTH_SHORT).show()
                    }else{
                        startActivity(intent)
                    }

                } else {
                    // can't get location
                    // GPS or Network is not enabled
                    // Ask user to enable GPS/network in settings
                    gps.showSettingsAlert()
                }
            }
        }

        fab_add = findViewById(R.id.fab_add)
        // Passes the current sdrNo, which is still "" if getData has not returned yet or found no
        // rows.
        fab_add?.setOnClickListener {
            val intent = Intent(this@ListOrder, ListAwb::class.java)
            intent.putExtra("sdrno",sdrNo)
            startActivity(intent)
        }



        // Initialised last in onCreate; only the item click listener reads it.
        gps = TrackGPS(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager?

        searchMenuItem = menu.findItem(R.id.search)
        searchView = searchMenuItem?.getActionView() as SearchView
        searchView?.setSearchableInfo(searchManager?.getSearchableInfo(componentName))
        searchView?.setSubmitButtonEnabled(false)
        searchView?.setQueryHint("Search hawb ...")

        // Every keystroke re-filters mListAdapter. Submit returns false, so SearchView keeps its
        // default submit handling.
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                Log.i("well", " this worked" + newText)
                mListAdapter?.getFilter()?.filter(newText)
                // this is your adapter that will be filtered
                return true
            }
        })
        return true
    }


    /**
     * Fetches undelivered shipments into mListDataAwb. The old rows are cleared first, and the
     * adapter is notified after each added row.
     */
    internal fun getDataAwb() {
        Log.d("awb_","fired")
        mListDataAwb?.clear()
        mListAdapterAwb?.notifyDataSetChanged()

        val url = Config.API_URL +"/data/shipment/undelive"
        val request = Request.Builder().header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .build()

        client.newCall(request).enqueue(object:Callback {
            override fun onResponse(call:Call, response:Response) {
                // The body is read here on OkHttp's worker thread; only parsing and UI work move
                // to the main thread.
                val res = response.body()?.string()
                runOnUiThread {
                    try {
                        val json = JSONObject(res)
                        // getJSONArray throws JSONException when "data" is missing or is not an
                        // array; the catch below shows the message as a toast. optString gives ""
                        // for missing keys.
                        var list = json.getJSONArray("data")
                        for (i in 0 until list.length()){
                            val item = list.optJSONObject(i)
                            val code = item.optString("trnNOHAWB")
                            // E.g. trnNOHAWB "H1", trnName "A", trnDate "D" give code "H1" and
                            // value "H1<br>A | D".
                            val value = item.optString("trnNOHAWB")+"<br>"+item.optString("trnName")+" | "+item.optString("trnDate")

                            mListDataAwb?.add(DataObject(code, value))
                            mListAdapterAwb?.notifyDataSetChanged()

                        }



                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Log.e("Error catch ", e.toString());
                        Toast.makeText(this@ListOrder, "Error : "+e.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Any IOException, not only a timeout, produces the "Connection Timeout" toast.
            override fun onFailure(call: Call, e:IOException) {
                Log.e("Error response ", e.toString());
                runOnUiThread{
                    Toast.makeText(this@ListOrder, "Connection Timeout", Toast.LENGTH_SHORT).show()

                }
            }
        })
    }

    /**
     * Loads open orders for the user. It first empties the list and hands it to the adapter so old
     * rows disappear while the request runs, then rebuilds the rows from /data/trans/data/{name}.
     */
    internal fun getData() {
        mListData?.clear()
        if (mListData != null) {
            mListAdapter?.setListData(mListData!!)

        }
        val url = Config.API_URL +"/data/trans/data/"+name
        val request = Request.Builder().header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .build()

        client.newCall(request).enqueue(object:Callback {
            override fun onResponse(call:Call, response:Response) {
                val res = response.body()?.string()
                runOnUiThread {
                    try {
                        val json = JSONObject(res)
                        var list = json.getJSONArray("data")
                        // E.g. zero rows set sdrNo to ""; rows whose first sdrno is "S1" set sdrNo
                        // to "S1".
                        if(list.length()<1){
                            sdrNo = ""
                        }else{
                            sdrNo = list.optJSONObject(0).optString("sdrno")
                        }

                        // E.g. 3 rows give "3 shipments belong to you".
                        supportActionBar?.setSubtitle(list.length().toString()+" shipments belong to you")

                        for (i in 0 until list.length()){
                            val item = list.optJSONObject(i)
                            val dsdrid = item.optString("dsdrid")
                            val hawbNo = item.optString("sdrhawb")
                            val ddate = item.optString("sdrDdate")
                            val sdrno = item.optString("sdrno")
                            // A remark that reads as the text "null" shows as empty notes.
                            val remarks = if(item.optString("sdrRemaks")=="null") "" else  item.optString("sdrRemaks")
                            val consName = item.optString("trnConsName")
                            val consAddr = item.optString("trnConsAlm1")
                            val data = ListItem()
                            data.dsdrid = dsdrid
                            data.timestamp = ddate
                            data.title = hawbNo
                            data.subtitle = sdrno
                            data.subtitle2 = remarks
                            data.dstname = consName
                            data.destination = consAddr
                            data.image = "noimage.png"
                            mListData?.add(data)
                        }

                        // The spinner is hidden on success, on a JSON error and on network
                        // failure, so it never stays visible after a response.
                        mProgressBar?.visibility = View.GONE

                        if (mListData != null) {
                            mListAdapter?.setListData(mListData!!)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Log.e("Error catch ", e.toString());
                        Toast.makeText(this@ListOrder, "Error : "+e.message, Toast.LENGTH_SHORT).show()
                        mProgressBar?.visibility = View.GONE
                    }
                }
            }
            override fun onFailure(call: Call, e:IOException) {
                Log.e("Error response ", e.toString());
                runOnUiThread{
                    Toast.makeText(this@ListOrder, "Connection Timeout", Toast.LENGTH_SHORT).show()
                    mProgressBar?.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Loads completed orders with proof-of-delivery remarks. It does not clear mListData itself;
     * it relies on onResume clearing the list first, so calling it elsewhere would append
     * duplicate rows.
     */
    private fun getDataPOD() {
        val url = Config.API_URL +"/data/trans/pod/"+name
        val request = Request.Builder().header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .build()

        client.newCall(request).enqueue(object:Callback {
            override fun onResponse(call:Call, response:Response) {
                val res = response.body()?.string()
                runOnUiThread {
                    try {
                        val json = JSONObject(res)
                        var list = json.getJSONArray("data")
                        for (i in 0 until list.length()){
                            val item = list.optJSONObject(i)
                            val dsdrid = item.optString("dsdrid")
                            val hawbNo = item.optString("sdrhawb")
                            val ddate = item.optString("sdrDdate")
                            val sdrno = item.optString("sdrno")
                            val podDate = item.optString("sdrPodDate")
                            val podTime = item.optString("sdrPodTime")
                            // E.g. sdrPodName "Ann", date "D", time "T" give "Received by
                            // <b>Ann</b> on <b>D T</b>", bold markup included.
                            val remarks = "Received by <b>"+item.optString("sdrPodName")+"</b> on <b>"+podDate+" "+podTime+"</b>"
                            val consName = item.optString("trnConsName")
                            val consAddr = item.optString("trnConsAlm1")
                            val data = ListItem()
                            data.dsdrid = dsdrid
                            data.timestamp = ddate
                            data.title = hawbNo
                            data.subtitle = sdrno
                            data.subtitle2 = remarks
                            data.dstname = consName
                            data.destination = consAddr
                            data.image = "noimage.png"
                            mListData?.add(data)
                        }

                        if (mListData != null) {
                            mListAdapter?.setListData(mListData!!)

                        }
                        mProgressBar?.visibility = View.GONE

                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Log.e("Error catch ", e.toString());
                        Toast.makeText(this@ListOrder, "Error : "+e.message, Toast.LENGTH_SHORT).show()
                        mProgressBar?.visibility = View.GONE
                    }
                }
            }
            override fun onFailure(call: Call, e:IOException) {
                Log.e("Error response ", e.toString());
                runOnUiThread{
                    Toast.makeText(this@ListOrder, "Connection Timeout", Toast.LENGTH_SHORT).show()
                    mProgressBar?.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Asks whether the waybill is already on an SDR for today's date. Any returned row means it
     * is, and a red toast is shown. Otherwise the waybill goes into the current SDR, or into a new
     * one when sdrNo is "".
     */
    private fun cekAwbToday(hawb:String){

        val url = Config.API_URL + "/data/awbonsdr/sdrid/"+hawb+"/"+Config.CURRENT_DATE(Date())
        val request = Request.Builder().header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .build()

        client.newCall(request).enqueue(object:Callback {
            override fun onResponse(call:Call, responses:Response) {
                val res = responses.body()?.string()
                runOnUiThread {
                    try {
                        val json = JSONObject(res)
                        val jsonArray = json.getJSONArray("data")
                        Log.d("TOAST","data : "+jsonArray.toString())
                        if (jsonArray.length()>0) {
                            // The toast background is tinted with colorRed using SRC_IN, and its
                            // message text is set to white.
                            Toast.makeText(this@ListOrder, hawb+" already exist on SDR today",Toast.LENGTH_LONG).apply {
                                this.view.background.setColorFilter(resources.getColor(R.color.colorRed), PorterDuff.Mode.SRC_IN)
                                val text = this.view.findViewById<TextView>(android.R.id.message)
                                text.setTextColor(Color.WHITE)
                            }.show()
                        }else{
                            if(sdrNo==""){
                                // This local name shadows the field and holds the session's
                                // KEY_UID value, which newSdr sends as the driver.
                                val name = session.getUserDetails()[SessionManager.KEY_UID].toString()
                                // The new SDR number is the current epoch time in milliseconds as
                                // a string.
                                val sdr = System.currentTimeMillis()
                                // Must be stored before newSdr, because newSdr's success callback
                                // reads this field to add the waybill.
                                this@ListOrder.hawb = hawb
                                newSdr(sdr.toString(), name)
                            }else{
                                addDsdr(sdrNo.toString(),hawb)
                            }
                        }



                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Log.e("Error catch ", e.toString());
                        Toast.makeText(this@ListOrder, "Error : "+e.message, Toast.LENGTH_SHORT).show()
                        Log.d("TOAST","error")

                    }
                }
            }
            override fun onFailure(call: Call, e:IOException) {
                Log.e("Error response ", e.toString());
                runOnUiThread{
                    Toast.makeText(this@ListOrder, "Connection Timeout", Toast.LENGTH_SHORT).show()
                    Log.d("TOAST","failure")
                    mProgressBar?.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Shows a non-cancelable progress dialog and POSTs one waybill to /data/dsdr as status "new"
     * with today's date and time. On "kind" == "success" it reloads orders (which also refreshes
     * sdrNo), saves a history entry using the session's KEY_NAME, writes a log entry and reloads
     * waybills. The dialog is dismissed after any response, including a non-success kind or a JSON
     * error, and in onFailure.
     */
    internal fun addDsdr(sdrNo: String, hawb: String){
        val pd = ProgressDialog(this)
        pd.setTitle("Updating")
        pd.setMessage("Please wait...")
        pd.setCancelable(false)
        pd.show()
        val url = Config.API_URL + "/data/dsdr"
        val myMap = HashMap<String, Any>()
        myMap.put("cltbhsdr_sdrno",sdrNo)
        myMap.put("sdrhawb",hawb)
        myMap.put("sdrDdate", Config.CURRENT_DATE(Date()))
        myMap.put("sdrDtime", Config.CURRENT_TIME(Date()))
        myMap.put("sdrPodStatus" , "new")
        // The map is turned into a JSON object body; its key order is not fixed because it is a
        // HashMap.
        val json = JSONObject(myMap)
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())

        val request = Request.Builder().header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .post(body)
                .build()

        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response Geoloc", e.toString());
                pd.dismiss()
            }

            override fun onResponse(call: Call, response: Response) {
                val reply = response.body()?.string()
                runOnUiThread {
                    try {
                        val res = JSONObject(reply)
                        // getString throws JSONException when "kind" is absent; the catch prints
                        // the stack trace and the dialog is still dismissed below.
                        if (res.getString("kind") == "success") {

                            Log.i("hawb added to SDR", res.toString())
                            // getData and getDataAwb each clear and refill their own list, so this
                            // reload replaces rows rather than adding to them.
                            getData()
                            val driver = session.getUserDetails().get(SessionManager.KEY_NAME).toString()
                            saveHistory(hawb,Config.CURRENT_DATE(Date()),Config.CURRENT_TIME(Date()),"With Delivery Courier",driver)
                            saveLog(hawb, sdrNo,"list order","With delivery Courier")
                            getDataAwb()
                        }else{
                            Log.i("adding SDR failed", res.toString())

                        }


                    }catch(e: JSONException) {
                        e.printStackTrace();
                    }
                    pd.dismiss()
                }
            }

        })
    }

    /**
     * POSTs a new SDR header with sdrtime and deptime both set to now, behind a non-cancelable
     * dialog. On success it calls addDsdr with the same sdrNo and the stored hawb field, so the
     * waybill joins the new SDR, and logs it as "added".
     */
    internal fun newSdr(sdrNo: String, driver: String){
        val pd = ProgressDialog(this)
        pd.setTitle("Updating")
        pd.setMessage("Please wait...")
        pd.setCancelable(false)
        pd.show()
        val url = Config.API_URL + "/data/sdr"
        //JSON Data
        val myMap = HashMap<String, Any>()

        myMap.put("sdrno",sdrNo)
        myMap.put("sdrdate",Config.CURRENT_DATE(Date()))
        myMap.put("sdrtime", Config.CURRENT_TIME(Date()))
        myMap.put("driver",driver)
        myMap.put("deptime", Config.CURRENT_TIME(Date()))

        val json = JSONObject(myMap)
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())

        val request = Request.Builder().header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .post(body)
                .build()

        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response Geoloc", e.toString());
                pd.dismiss()
            }

            override fun onResponse(call: Call, response: Response) {
                val reply = response.body()?.string()
                runOnUiThread {
                    try {
                        val res = JSONObject(reply)
                        if (res.getString("kind") == "success") {

                            Log.i("SDR saved", res.toString())

                            // If the hawb field were null, toString would send the text "null" as
                            // the waybill.
                            addDsdr(sdrNo,hawb.toString())
                            saveLog(hawb.toString(), sdrNo,"list order","added")

                        }else{
                            Log.i("SDR failed", res.toString())

                        }


                    }catch(e: JSONException) {
                        e.printStackTrace();
                    }
                    pd.dismiss()
                }
            }

        })

    }

    /**
     * POSTs a history entry and only logs the outcome; nothing on screen changes. his_user comes
     * from the name field, and the remarks argument is wrapped in his_desc, e.g. "Driver A" gives
     * "With Delivery Courier [ Driver A ]".
     */
    internal fun saveHistory(hawb: String, podDate: String, podTime: String, receiver: String, remarks:String){

        val url = Config.API_URL + "/data/history"
        //JSON Data
        val myMap = HashMap<String, Any>()

        myMap.put("his_id","0")
        myMap.put("his_user",name.toString())
        myMap.put("his_date" , podDate)
        myMap.put("his_time" , podTime)
        myMap.put("his_reff", hawb)
        myMap.put("his_desc","With Delivery Courier [ "+remarks+" ]")
        myMap.put("his_remarks", "")


        val json = JSONObject(myMap)
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())

        val request = Request.Builder().header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .post(body)
                .build()

        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response history", e.toString());
            }

            override fun onResponse(call: Call, response: Response) {
                val reply = response.body()?.string()
                runOnUiThread {
                    try {
                        val res = JSONObject(reply)
                        if (res.getString("kind") == "success") {

                            Log.i("history saved", res.toString())


                        }else{
                            Log.i("history failed", res.toString())

                        }


                    }catch(e: JSONException) {
                        e.printStackTrace();
                    }
                }
            }

        })




    }

    /**
     * POSTs a transaction log entry stamped with the current date and time. log_task is fixed to
     * "pod" and log_id to "0"; the outcome is only logged.
     */
    internal fun saveLog(hawb: String, sdrno: String, reason: String, remarks:String){

        val url = Config.API_URL + "/data/translog"
        //JSON Data
        val myMap = HashMap<String, Any>()

        myMap.put("log_id","0")
        myMap.put("log_awb",hawb)
        myMap.put("log_reff" , sdrno)
        myMap.put("log_date" , Config.CURRENT_DATE(Date()))
        myMap.put("log_time" , Config.CURRENT_TIME(Date()))
        myMap.put("log_task" ,"pod")
        myMap.put("log_reason", reason)
        myMap.put("log_remark", remarks)


        val json = JSONObject(myMap)
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())

        val request = Request.Builder().header("x-token", Config.X_TOKEN)
                .cacheControl(CacheControl.Builder().maxAge(0, TimeUnit.SECONDS).build())
                .url(url)
                .post(body)
                .build()

        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Error response log", e.toString());
            }

            override fun onResponse(call: Call, response: Response) {
                val reply = response.body()?.string()
                runOnUiThread {
                    try {
                        val res = JSONObject(reply)
                        if (res.getString("kind") == "success") {

                            // Logs the Response object, not the parsed reply body.
                            Log.i("log saved", response.toString())


                        }else{
                            Log.i("log failed", response.toString())

                        }


                    }catch(e: JSONException) {
                        e.printStackTrace();
                    }
                }
            }

        })




    }



    /**
     * Shows the spinner and empties the list before choosing the mode, so every return to the
     * screen reloads from the server. In open mode getData and getDataAwb run at the same time and
     * fill separate lists; the add button shows only in that mode.
     */
    override fun onResume() {
        super.onResume()
        mProgressBar?.visibility = View.VISIBLE
        mListData?.clear()
        mListAdapter?.notifyDataSetChanged()
        if(pageCode.equals("pod")){
            getDataPOD()
            fab_add?.visibility = View.GONE
        }else {
            getData()
            getDataAwb()
            fab_add?.visibility = View.VISIBLE
        }
    }

    companion object {

        private val TAG = ListOrder::class.java.simpleName
    }

    /**
     * Tracking GPS
     */
    private lateinit var gps: TrackGPS
}
