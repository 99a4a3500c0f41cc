/*
 * Shows one record's details, which arrive as intent extras, and offers two next steps. The first
 * button opens PODActivity and the other opens UndelActivity. Both send the same four extras:
 * podtype "direct", mrRef set to the title, dsdrid and sdrno. The action-bar home button acts as
 * back.
 */
package com.apps.total.clesystem.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.apps.total.clesystem.R

class ActionActivity : AppCompatActivity() {
    private var tTitle: TextView? = null
    private var tDate: TextView? = null
    private var tSdr: TextView? = null
    private var tOrg: TextView? = null
    private var tDst: TextView? = null
    private var tNotes: TextView? = null
    private var btn2: Button? = null
    private var btn3: Button? = null

    internal var dsdrid: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_action)
        val actionBar = supportActionBar
        actionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        tTitle = findViewById<TextView>(R.id.tTitle)
        tDate = findViewById<TextView>(R.id.tDate)
        tSdr = findViewById<TextView>(R.id.tSdr)
        tNotes = findViewById<TextView>(R.id.tNotes)
        // tOrg and tDst are bound to the subtitle views but show the org and dst extras. tSdr and
        // tNotes show subtitle and subtitle2.
        tOrg = findViewById<TextView>(R.id.tSubtitle)
        tDst = findViewById<TextView>(R.id.tSubtitle2)

        // A missing extra yields null, which TextView.setText shows as empty text.
        dsdrid = intent.getStringExtra("dsdrid")
        val title = intent.getStringExtra("title")
        val date = intent.getStringExtra("mrdate")
        val subtitle = intent.getStringExtra("subtitle")
        val subtitle2 = intent.getStringExtra("subtitle2")
        val org = intent.getStringExtra("org")
        val dst = intent.getStringExtra("dst")
        val realsdr = intent.getStringExtra("sdrno")

        tTitle?.setText(title)
        tDate?.setText(date)
        tSdr?.setText(subtitle)
        tNotes?.setText(subtitle2)
        tOrg?.setText(org)
        tDst?.setText(dst)
        btn2 = findViewById<Button>(R.id.button2)
        btn2?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                //create the send intent
                val shareIntent = Intent(this@ActionActivity, PODActivity::class.java)
                shareIntent.putExtra("podtype", "direct")
                // The record's title is sent as mrRef, and realsdr as sdrno.
                shareIntent.putExtra("mrRef", title)
                shareIntent.putExtra("dsdrid", dsdrid)
                shareIntent.putExtra("sdrno", realsdr)

                //start the activity
                startActivity(shareIntent)
            }
        })

        // This button is looked up directly and never stored in btn3.
        findViewById<Button>(R.id.button3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                //create the send intent
                val shareIntent = Intent(this@ActionActivity, UndelActivity::class.java)
                shareIntent.putExtra("podtype", "direct")
                shareIntent.putExtra("mrRef", title)
                shareIntent.putExtra("dsdrid", dsdrid)
                shareIntent.putExtra("sdrno", realsdr)

                //start the activity
                startActivity(shareIntent)
            }
        })
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // onBackPressed finishes the activity like the back key. The call still falls through
            // to the superclass handler for the return value.
            android.R.id.home -> super.onBackPressed()
        }
        return super.onOptionsItemSelected(menuItem)
    }
}
