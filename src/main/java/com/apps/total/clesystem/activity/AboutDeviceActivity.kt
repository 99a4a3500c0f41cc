/*
 * Shows device and app details as a list. onCreate reads the OS version, API level, brand, model,
 * telephony device ID and app version name, and writes them into the JSON string jsonList. It then
 * starts fetchData, which parses that string on a background thread into mListData through
 * parseResult. On the main thread, onPostExecute passes the list to the adapter. jsonList must be
 * filled before fetchData runs, because doInBackground reads it from the activity.
 */
package com.apps.total.clesystem.activity

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast

import com.apps.total.clesystem.R
import com.apps.total.clesystem.adapter.ListAboutAdapter
import com.apps.total.clesystem.adapter.ListAboutItem

import org.json.JSONException
import org.json.JSONObject

class AboutDeviceActivity : AppCompatActivity() {

    private var UUID: String? = ""
    private var OSversion: String? = ""
    private var APILevel: String? = ""
    private var Device: String? = ""
    private var Model: String? = ""
    private var Brand: String? = ""

    private var mListAdapter: ListAboutAdapter? = null
    private var mListView: ListView? = null

    internal var jsonList: String? = ""
    private var mListData: ArrayList<ListAboutItem>? = ArrayList()

    @SuppressLint("MissingPermission", "HardwareIds", "ObsoleteSdkInt")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val telephonyManager: TelephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Without the phone-state permission, deviceId throws SecurityException, so UUID stays
        // empty and a long press copies an empty string.
        UUID = try { telephonyManager.deviceId } catch (e: SecurityException) { "" }
        OSversion = System.getProperty("os.version")
        // Build.VERSION.SDK holds the API level as a string, for example "19".
        APILevel = Build.VERSION.SDK
        Device = Build.DEVICE
        Brand = Build.BRAND
        Model = Build.MODEL

        mListView = findViewById<ListView>(R.id.list_about1)
        // The adapter gets its own copy, so parseResult fills mListData in the background unseen,
        // and setListData hands it over on the main thread.
        mListAdapter = mListData?.let { ListAboutAdapter(this, R.layout.listabout, ArrayList(it)) }
        mListView?.setAdapter(mListAdapter)

        mListView?.setOnItemClickListener(object: AdapterView.OnItemClickListener{

            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // This checks the adapter's item id, not the position; the UUID entry is the fifth
                // in jsonList.
                if (id == 4L) {
                    Toast.makeText(this@AboutDeviceActivity, "tap and hold to copy", Toast.LENGTH_SHORT).show()
                }
            }
        } )

        mListView?.setOnItemLongClickListener(object: AdapterView.OnItemLongClickListener {
            override fun onItemLongClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long): Boolean {
                Log.v("long clicked", "pos: $position ,id: $id")

                if (id == 4L) {
                    //copy UUID to clipboard
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        val clipboard = applicationContext
                                .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.setPrimaryClip(ClipData.newPlainText("UUID", UUID))
                    } else {
                        val clipboard = applicationContext
                                .getSystemService(Context.CLIPBOARD_SERVICE) as android.text.ClipboardManager
                                clipboard.text = UUID
                    }

                    Toast.makeText(this@AboutDeviceActivity, "UUID copied to clipboard", Toast.LENGTH_SHORT).show()
                }
                // Returning true consumes the long press, so the click listener above does not
                // also fire for it.
                return true
            } })

        val pInfo: PackageInfo
        var appVer: String  = ""
        // If the package lookup fails, appVer stays empty and the row reads "V. ".
        try {
            pInfo = packageManager.getPackageInfo(packageName, 0)
            appVer = pInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
        }

        // The order of entries fixes their indices; parseResult gives index 4, the UUID entry, the
        // copy icon, so reordering moves that icon.
        jsonList = "{\"data\":[" +
                "{\"title\" : \"OS Version\",\"value\" : \"$OSversion\"}," +
                "{\"title\" : \"API Level\",\"value\" : \"$APILevel\"}," +
                "{\"title\" : \"Brand\",\"value\" : \"$Brand\"}," +
                "{\"title\" : \"Model\",\"value\" : \"$Model\"}," +
                "{\"title\" : \"UUID\",\"value\" : \"$UUID\"}," +
                "{\"title\" : \"App Version\",\"value\" : \"V. $appVer\"}" +
                "]}"
        fetchData().execute()
    }

    @SuppressLint("StaticFieldLeak")
    private inner class fetchData : AsyncTask<Void, Void, Int>() {

        /**
         * Returns 1 once parseResult returns. JSON errors are caught inside parseResult, so a
         * partly parsed list still counts as success. Any other exception, such as a missing
         * "data" array, leaves 0, which onPostExecute reports with a toast.
         */
        override fun doInBackground(vararg arg0: Void): Int? {
            var result = 0
            try {
                val jsonList: String? = this@AboutDeviceActivity.jsonList

                Log.e(TAG, "Response postdataparams: " + jsonList)
                if (jsonList != null) {
                    this@AboutDeviceActivity.parseResult(jsonList)
                    result = 1 //Success
                } else {
                    result = 0
                }
            } catch (e: Exception) {
            }

            return result
        }

        override fun onPostExecute(result: Int?) {
            if (result != null && result == 1) {
                // Hands over the activity's own list, which the adapter received only as an empty
                // copy in onCreate.
                this@AboutDeviceActivity.mListData?.let { this@AboutDeviceActivity.mListAdapter?.setListData(it) }
            } else {
                Toast.makeText(this@AboutDeviceActivity, "Failed to fetch data!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Appends one ListAboutItem per "data" entry to mListData. A missing "title" or "value" stops
     * the loop, and the rows already added stay.
     */
    private fun parseResult(result: String) {
        try {
            // optJSONArray gives null when "data" is absent; posts.length() then throws outside
            // this catch and doInBackground returns 0.
            val posts = JSONObject(result).optJSONArray("data")

            for (i in 0 until posts.length()) {
                val post = posts.optJSONObject(i)
                val title = post.getString("title")
                val subtitle = post.getString("value")

                val item = ListAboutItem()

                item.title = title
                item.setsubTitle(subtitle)

                // Index 4 is the UUID entry, whose value the long-press handler copies.
                if (i == 4) {
                    item.icon = "copy"
                }
                mListData?.add(item)
            }

        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    companion object {

        /**
         * Tag for the log line in doInBackground.
         */
        private val TAG = AboutDeviceActivity::class.java.simpleName
    }

}
