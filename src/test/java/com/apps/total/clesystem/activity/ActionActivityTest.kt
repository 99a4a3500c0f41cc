/*
 * Opens ActionActivity with the extras an order row passes and checks each one lands in its
 * TextView. It then clicks each of the two buttons and checks that the matching screen starts with
 * the same four extras.
 */
package com.apps.total.clesystem.activity

import android.content.Intent
import android.widget.TextView
import com.apps.total.clesystem.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActionActivityTest {

    @Test
    fun showsTheOrderAndOpensDeliveredOrUndelivered() {
        // "org" carries the destination label and "dst" the address; they are expected in
        // tSubtitle and tSubtitle2, and "mrdate" in tDate.
        val extras = Intent().putExtra("dsdrid", "2").putExtra("title", "HAWB1002").putExtra("mrdate", "Date : 2026-12-01")
            .putExtra("subtitle", "SDR No : SDR-0001").putExtra("subtitle2", "Notes : Call before arrival")
            .putExtra("org", "Destination : Rina Putri").putExtra("dst", "Jl. Asia Afrika 5, Bandung").putExtra("sdrno", "SDR-0001")
        val action = Robolectric.buildActivity(ActionActivity::class.java, extras).setup().get()
        assertEquals(listOf("HAWB1002", "Date : 2026-12-01", "SDR No : SDR-0001", "Notes : Call before arrival",
            "Destination : Rina Putri", "Jl. Asia Afrika 5, Bandung"),
            listOf(R.id.tTitle, R.id.tDate, R.id.tSdr, R.id.tNotes, R.id.tSubtitle, R.id.tSubtitle2)
                .map { action.findViewById<TextView>(it).text.toString() })

        // nextStartedActivity removes the intent it returns, so each pass sees only the activity
        // that its own click started.
        for ((button, screen) in listOf(R.id.button2 to PODActivity::class.java, R.id.button3 to UndelActivity::class.java)) {
            action.findViewById<TextView>(button).performClick()
            val next = shadowOf(action).nextStartedActivity
            assertEquals(screen.name, next.component!!.className)
            // Both screens get podtype "direct", the title as mrRef, and the order's dsdrid and
            // sdrno.
            assertEquals(listOf("direct", "HAWB1002", "2", "SDR-0001"),
                listOf("podtype", "mrRef", "dsdrid", "sdrno").map { next.getStringExtra(it) })
        }
    }
}
