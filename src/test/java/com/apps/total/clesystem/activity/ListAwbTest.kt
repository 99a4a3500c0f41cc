/*
 * Tests ListAwb, the screen that attaches a shipment to a courier's SDR, against the tables of the
 * CourierApi server from StandIn. Helpers log a courier in, open the screen for an SDR number,
 * read row titles, and tap a row by HAWB. The today helper finds table rows for a HAWB. The tests
 * cover listing and search, joining an existing SDR, the refusal when another courier already
 * holds the shipment, creating a new SDR, and HTML error replies.
 */
package com.apps.total.clesystem.activity

import android.content.Intent
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.ListView
import com.apps.total.clesystem.R
import com.apps.total.clesystem.StandIn
import com.apps.total.clesystem.all
import com.apps.total.clesystem.brokenFor
import com.apps.total.clesystem.model.ListItem
import com.apps.total.clesystem.settled
import com.apps.total.clesystem.utils.Config
import com.apps.total.clesystem.waitFor
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ListAwbTest {
    @get:Rule
    val standIn = StandIn()

    /** ListAwb as ListOrder's add button opens it for the courier's current SDR. */
    private fun open(usrId: String, sdrno: String): ListAwb {
        // The session is stored before the activity is built.
        standIn.login(usrId)
        val awb = Robolectric.buildActivity(ListAwb::class.java, Intent().putExtra("sdrno", sdrno)).setup().get()
        // The progress bar turning GONE marks the end of the first list load.
        waitFor { awb.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        return awb
    }

    private fun rows(awb: ListAwb): List<String> {
        val view = awb.findViewById<ListView>(R.id.ListView1)
        // Fails on an item without a title, which keeps rows() from hiding such items.
        return (0 until view.adapter.count).map { (view.adapter.getItem(it) as ListItem).title!! }
    }

    private fun tap(awb: ListAwb, hawb: String) {
        val view = awb.findViewById<ListView>(R.id.ListView1)
        // The HAWB must be listed; indexOf gives -1 otherwise, and building that row fails.
        val position = rows(awb).indexOf(hawb)
        view.performItemClick(view.adapter.getView(position, null, view), position, position.toLong())
    }

    /**
     * Each table names the HAWB column differently: sdrhawb in dsdr, his_reff in history, log_awb
     * in translog. The nested optString defaults pick whichever column the row has. No filter by
     * date is applied.
     */
    private fun today(table: String, hawb: String) = standIn.api.table(table)
        .filter { it.optString("sdrhawb", it.optString("his_reff", it.optString("log_awb"))) == hawb }

    @Test
    fun listsTheUndeliveredShipmentsAndSearchNarrowsThem() {
        val awb = open("7", "SDR-0001")
        // The subtitle counts the shipments, four here, matching the rows checked next.
        assertEquals("4 shipments available", awb.supportActionBar!!.subtitle)
        assertEquals(listOf("HAWB1001", "HAWB1002", "HAWB1003", "HAWB1004"), rows(awb))
        // The single SearchView is found by walking the whole window tree.
        awb.window.decorView.all().filterIsInstance<SearchView>().single().setQuery("HAWB1003", false)
        waitFor { rows(awb) == listOf("HAWB1003") }
    }

    @Test
    fun aFreeShipmentJoinsTheCurrentSdrAndThenNamesWhoHasIt() {
        val awb = open("7", "SDR-0001")
        tap(awb, "HAWB1003")
        // The screen finishes only after its writes, so both the translog and history rows must
        // exist by then.
        waitFor { awb.isFinishing && today("translog", "HAWB1003").isNotEmpty() && today("history", "HAWB1003").isNotEmpty() }
        val row = today("dsdr", "HAWB1003").single()
        // The new dsdr row carries the current SDR number, today's date in Config's yyyy-MM-dd
        // form, and status "new".
        assertEquals(listOf("SDR-0001", Config.CURRENT_DATE(Date()), "new"),
            listOf(row.getString("cltbhsdr_sdrno"), row.getString("sdrDdate"), row.getString("sdrPodStatus")))
        val history = today("history", "HAWB1003").single()
        // The history entry is written under user "7", and its description names that courier as
        // "budi".
        assertEquals(listOf("7", "With Delivery Courier [ budi ]"), listOf(history.getString("his_user"), history.getString("his_desc")))

        // Courier "8" with no SDR now taps the same shipment and must be refused with a message
        // naming the first holder.
        val again = open("8", "")
        tap(again, "HAWB1003")
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.startsWith("Shipment") } == true }
        assertEquals("Shipment HAWB1003 has been brought by Budi Santoso today",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // The refusal adds no second dsdr row.
        assertEquals(1, today("dsdr", "HAWB1003").size)
    }

    @Test
    fun aCourierWithoutSdrGetsANewOneHoldingTheShipment() {
        val awb = open("8", "")
        tap(awb, "HAWB1004")
        waitFor { awb.isFinishing && today("dsdr", "HAWB1004").isNotEmpty() }
        // Courier "8" had no SDR, so exactly one new sdr row must name it as driver, and its
        // number must parse as a positive number.
        val sdr = standIn.api.table("sdr").single { it.getString("driver") == "8" }
        assertEquals(sdr.getString("sdrno"), today("dsdr", "HAWB1004").single().getString("cltbhsdr_sdrno"))
        assertTrue(sdr.getString("sdrno").toLong() > 0)
    }

    @Test
    fun anErrorPageInPlaceOfAReplyLeavesNoDialogAndNoCrash() {
        // Each run breaks one step with an HTML 502 page: SDR creation for a courier without an
        // SDR, then the dsdr insert, then the history write.
        for ((sdrno, path) in listOf("" to "/data/sdr", "SDR-0001" to "/data/dsdr", "SDR-0001" to "/data/history")) {
            val awb = open("7", sdrno)
            // The client is replaced only after the list has loaded, so only the requests sent
            // after the tap meet the broken path.
            awb.client = brokenFor(path)
            tap(awb, "HAWB1004")
            // Returns once a progress dialog has been shown and closed and no call is left, then
            // fails if any OkHttp thread threw.
            standIn.settled(awb.client)
        }
        // Only the third run, where just history failed, gets its dsdr row written, so exactly one
        // row under SDR-0001 remains.
        assertEquals(listOf("SDR-0001"), today("dsdr", "HAWB1004").map { it.getString("cltbhsdr_sdrno") })
    }
}
