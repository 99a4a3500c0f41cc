/*
 * Robolectric tests for the undelivered-report screen on the open order HAWB1001 (dsdr 1). open
 * logs in, turns location on, starts UndelActivity with the extras ActionActivity would pass, and
 * taps one of the three loaded reasons. The tests then submit and check the dsdr, history,
 * translog and geoloc rows in standIn.api and the return to ListOrder. They also check refusal
 * when the remark is missing, and that broken replies at the dsdr or translog step start nothing.
 */
package com.apps.total.clesystem.activity

import android.content.Intent
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.apps.total.clesystem.R
import com.apps.total.clesystem.StandIn
import com.apps.total.clesystem.brokenFor
import com.apps.total.clesystem.location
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UndelActivityTest {
    @get:Rule
    val standIn = StandIn()

    /** UndelActivity as ActionActivity opens it for the open order HAWB1001 (dsdr 1), reason chosen. */
    private fun open(reason: Int): UndelActivity {
        standIn.login("7")
        location(true)
        val extras = Intent().putExtra("podtype", "direct").putExtra("mrRef", "HAWB1001")
            .putExtra("dsdrid", "1").putExtra("sdrno", "SDR-0001")
        val undel = Robolectric.buildActivity(UndelActivity::class.java, extras).setup().get()
        undel.findViewById<TextView>(R.id.tReceiver).performClick()
        val reasons = ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(R.id.lReason)
        // The reasons load asynchronously, so the test waits for all three before tapping one.
        waitFor { reasons.adapter.count == 3 }
        reasons.performItemClick(reasons.adapter.getView(reason, null, reasons), reason, reason.toLong())
        return undel
    }

    @Test
    fun undeliveredReportIsRecordedAndReturnsToTheList() {
        // Reason 1 is "Addressee not at home".
        val undel = open(1)
        undel.findViewById<EditText>(R.id.tRemark).setText("shop closed")
        undel.findViewById<TextView>(R.id.bSubmit).performClick()
        // The intent is captured while waiting, because nextStartedActivity consumes it.
        val back = waitForStart(undel)
        val api = standIn.api
        waitFor { listOf("history", "translog", "geoloc").all { api.table(it).isNotEmpty() } }
        assertEquals(ListOrder::class.java.name, back.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TOP is set, so an existing ListOrder is brought back and the screens
        // above it are closed.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)

        val row = api.table("dsdr").single { it.getString("dsdrid") == "1" }
        // The expected date comes from the same Config.CURRENT_DATE formatter applied to the
        // current time.
        assertEquals(listOf("undel", "Addressee not at home", "shop closed", Config.CURRENT_DATE(Date())),
            listOf("sdrPodStatus", "sdrPodName", "sdrRemaks", "sdrPodDate").map { row.getString(it) })
        val history = api.table("history").single()
        // his_remarks joins the reason and the remark with one space.
        assertEquals(listOf("Undelivered [ budi ]", "Addressee not at home shop closed"),
            listOf(history.getString("his_desc"), history.getString("his_remarks")))
        assertEquals("undel", api.table("translog").single().getString("log_task"))
        assertEquals("HAWB1001", api.table("geoloc").single().getString("mrMrNo"))
    }

    @Test
    fun submitNeedsAReasonAndARemark() {
        // Reason 0 is chosen and the remark is left empty, so the required-fields toast shows. The
        // dsdr row keeps the status "new".
        val undel = open(0)
        undel.findViewById<TextView>(R.id.bSubmit).performClick()
        assertEquals("Please fill all required fields", ShadowToast.getTextOfLatestToast())
        assertEquals("new", standIn.api.table("dsdr").single { it.getString("dsdrid") == "1" }.getString("sdrPodStatus"))
    }

    @Test
    fun anErrorPageInPlaceOfAReplyLeavesNoDialogAndNoCrash() {
        // The error is injected at the dsdr update and then at the translog write.
        for (path in listOf("/data/dsdr/1", "/data/translog")) {
            val undel = open(1)
            undel.client = brokenFor(path)
            undel.findViewById<EditText>(R.id.tRemark).setText("shop closed")
            undel.findViewById<TextView>(R.id.bSubmit).performClick()
            standIn.settled(undel.client)
            // Neither failure starts ListOrder.
            assertEquals(null, shadowOf(undel).nextStartedActivity)
        }
    }

    private fun waitForStart(undel: UndelActivity): Intent {
        var started: Intent? = null
        // The intent is stored the moment it is seen, because a second read of nextStartedActivity
        // would return null.
        waitFor { shadowOf(undel).nextStartedActivity?.also { started = it } != null }
        return started!!
    }
}
