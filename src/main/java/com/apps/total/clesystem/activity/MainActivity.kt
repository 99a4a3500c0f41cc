/*
 * Builds the courier's home grid from five entries. Each addItem call appends a GridItem (title
 * plus icon URI) to mGridData and its Intent to mTargets at the same index, so a tap on grid
 * position N starts mTargets[N]. The courier's uid is read from SessionManager and passed as
 * "usrid" to both ListOrder entries. The completed-orders entry also sets pageCode "pod". The
 * adapter is attached only after all items are added.
 */
package com.apps.total.clesystem.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.GridView
import com.apps.total.clesystem.R
import com.apps.total.clesystem.adapter.GridViewAdapter
import com.apps.total.clesystem.model.GridItem
import com.apps.total.clesystem.utils.SessionManager

/**
 * Home: a grid whose items open the courier's screens.
 */
class MainActivity : AppCompatActivity() {

    private var mGridView: GridView? = null
    private var mGridData: ArrayList<GridItem> = ArrayList()
    /**
     * Must stay index-aligned with mGridData: a target added without its item, or the reverse,
     * makes a tap open the wrong screen or read past the end of the list.
     */
    private val mTargets = ArrayList<Intent>()
    internal lateinit var session: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        session = SessionManager(this)
        // Null when no session is stored, because getUserDetails maps missing keys to null; the
        // ListOrder intents then carry a null "usrid".
        val usrid = session.userDetails[SessionManager.KEY_UID]

        addItem("My Open Orders", R.mipmap.ic_open_orders, Intent(this, ListOrder::class.java).putExtra("usrid", usrid))
        addItem("My Completed Orders", R.mipmap.ic_completed_orders,
            Intent(this, ListOrder::class.java).putExtra("usrid", usrid).putExtra("pageCode", "pod"))
        addItem("My Profile", R.mipmap.ic_profile, Intent(this, ProfileActivity::class.java))
        addItem("My Location", R.mipmap.ic_location, Intent(this, MapActivity::class.java))
        addItem("About Device", R.mipmap.ic_about, Intent(this, AboutDeviceActivity::class.java))

        mGridView = findViewById(R.id.gridView)
        mGridView?.adapter = GridViewAdapter(this, R.layout.grid_item, mGridData)
        // The clicked position indexes mTargets directly, relying on the grid showing mGridData in
        // insertion order.
        mGridView?.setOnItemClickListener { _, _, position, _ -> startActivity(mTargets[position]) }
    }

    private fun addItem(title: String, icon: Int, target: Intent) {
        val item = GridItem()
        item.title = title
        // The numeric resource id becomes an android.resource URI under this package, which the
        // grid adapter loads like any other image URI.
        item.image = "android.resource://$packageName/$icon"
        mGridData.add(item)
        mTargets.add(target)
    }
}
