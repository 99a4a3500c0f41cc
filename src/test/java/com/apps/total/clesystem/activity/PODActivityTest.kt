/*
 * Robolectric tests for the proof-of-delivery screen, on the open order HAWB1002 (dsdr 2). open
 * logs in, prepares storage, starts PODActivity with the extras ActionActivity would give, and
 * opens the receiver list. choose taps a receiver, takePhoto answers the camera intent by writing
 * a real JPEG behind its output URI, and pick drives the date and time dialog fragments. The tests
 * then submit and check the dsdr, shipments, history, translog and geoloc rows in standIn.api, the
 * upload and the Pictures/CLE folder. Failure paths swap pod.client for brokenFor(...) and check
 * that the screen stays open.
 */
package com.apps.total.clesystem.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.DialogFragment
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.apps.total.clesystem.R
import com.apps.total.clesystem.StandIn
import com.apps.total.clesystem.brokenFor
import com.apps.total.clesystem.location
import com.apps.total.clesystem.settled
import com.apps.total.clesystem.waitFor
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PODActivityTest {
    @get:Rule
    val standIn = StandIn()

    /** PODActivity as ActionActivity opens it for the open order HAWB1002 (dsdr 2). */
    private fun open(): PODActivity {
        standIn.login("7")
        // as on a device, the public Pictures folder lies in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        // FileProvider keeps its roots in a static cache, which would hold an earlier test's folders
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        val extras = Intent().putExtra("podtype", "direct").putExtra("mrRef", "HAWB1002")
            .putExtra("dsdrid", "2").putExtra("sdrno", "SDR-0001")
        // setup() runs the screen through resume before the receiver field is tapped.
        val pod = Robolectric.buildActivity(PODActivity::class.java, extras).setup().get()
        pod.findViewById<TextView>(R.id.tReceiver).performClick()
        val choices = ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(R.id.lReason)
        // The receiver choices load asynchronously. The wait is for exactly three of them.
        waitFor { choices.adapter.count == 3 }
        return pod
    }

    private fun choose(pod: PODActivity, position: Int) {
        val choices = ShadowAlertDialog.getLatestAlertDialog().findViewById<ListView>(R.id.lReason)
        // As with the order list, a row view is built for the position so that the dialog's item
        // listener receives a real view.
        choices.performItemClick(choices.adapter.getView(position, null, choices), position, position.toLong())
    }

    /** Plays the camera: writes a JPEG behind the URI that the intent carries and answers OK. */
    private fun takePhoto(pod: PODActivity): Uri {
        pod.findViewById<TextView>(R.id.button4).performClick()
        // The request is recorded together with its request code, and receiveResult later answers
        // that same request.
        val capture = shadowOf(pod).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // The output URI is created by the activity; the test only writes behind it.
        val uri = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The URI must come from the app's FileProvider authority. contentResolver then resolves
        // it to a file under the roots the provider was given.
        assertEquals("com.apps.total.clesystem.provider", uri.authority)
        val photo = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        pod.contentResolver.openOutputStream(uri)!!.use { ImageIO.write(photo, "jpg", it) }
        // RESULT_OK with null data, which is how a camera answers when it was given EXTRA_OUTPUT.
        shadowOf(pod).receiveResult(capture.intent, Activity.RESULT_OK, null)
        return uri
    }

    /** Opens a picker from its field, sets it and presses OK. */
    private fun <D : AlertDialog> pick(pod: PODActivity, tag: String, view: Int, set: D.() -> Unit) {
        pod.findViewById<TextView>(view).performClick()
        // DialogFragment.show commits asynchronously. Pending transactions are run so that
        // findFragmentByTag can see the fragment.
        pod.fragmentManager.executePendingTransactions()
        @Suppress("UNCHECKED_CAST")
        val dialog = (pod.fragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as D
        dialog.set()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The OK listener's follow-up work is posted, so the looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun deliveryWithPhotoIsRecordedUploadedAndCleanedUp() {
        location(true)
        val pod = open()
        // Position 2 is "Security guard".
        choose(pod, 2)
        assertEquals("Security guard", pod.findViewById<TextView>(R.id.tReceiver).text.toString())
        // updateDate takes a zero-based month, so index 0 is stored as month 01. updateTime(9, 5)
        // is stored zero-padded as "09:05".
        pick<DatePickerDialog>(pod, "Select date", R.id.tDate) { updateDate(2026, 0, 7) }
        pick<TimePickerDialog>(pod, "Select time", R.id.tTime) { updateTime(9, 5) }
        pod.findViewById<EditText>(R.id.tRemark).setText("at the gate")
        takePhoto(pod)
        val pictures = File(Environment.getExternalStorageDirectory(), "Pictures/CLE")
        val files = pictures.listFiles()!!.map { it.name }.sorted()
        // The photo leaves two files, one prefixed CLE_ and one IMG_. After sorting, files[0] is
        // the CLE_ name, and it is later expected as sdrPodImage and as the upload key.
        assertEquals(listOf("CLE_", "IMG_"), files.map { it.take(4) })
        assertNotNull(shadowOf(pod.findViewById<android.widget.ImageView>(R.id.imageView4).drawable))

        pod.findViewById<TextView>(R.id.bSubmit).performClick()
        // A successful submit returns to ListOrder.
        waitFor { shadowOf(pod).nextStartedActivity?.component?.className == ListOrder::class.java.name }
        val api = standIn.api
        val shipment = api.table("shipments").single { it.getString("trnNOHAWB") == "HAWB1002" }
        // The writes land asynchronously. The test waits until all three logs have rows and the
        // shipment has its delivered date.
        waitFor { listOf("history", "translog", "geoloc").all { api.table(it).isNotEmpty() } && shipment.has("trnDeliveredDate") }
        val row = api.table("dsdr").single { it.getString("dsdrid") == "2" }
        assertEquals(listOf("pod", "Security guard", "at the gate", "2026-01-07", "09:05", files[0]),
            listOf("sdrPodStatus", "sdrPodName", "sdrRemaks", "sdrPodDate", "sdrPodTime", "sdrPodImage").map { row.getString(it) })
        assertEquals("pod", shipment.getString("trStatus"))
        assertEquals("Delivered [ budi ]", api.table("history").single().getString("his_desc"))
        assertEquals("HAWB1002", api.table("translog").single().getString("log_awb"))
        assertEquals("-6.9175", api.table("geoloc").single().getString("geolat"))
        // JPEG data starts with the bytes FF D8, so this checks the real photo was uploaded under
        // its file name.
        assertTrue(api.uploads.getValue(files[0]).take(2) == listOf(0xFF.toByte(), 0xD8.toByte()))
        // After a successful upload both files are gone from the folder.
        assertEquals(0, pictures.listFiles()!!.size)
        assertTrue(pod.isFinishing)
    }

    @Test
    fun submitNeedsAReceiverAndThenAPhoto() {
        val pod = open()
        // With no receiver chosen, the receiver check fires first.
        pod.findViewById<TextView>(R.id.bSubmit).performClick()
        assertEquals("Please fill all required fields", ShadowToast.getTextOfLatestToast())
        choose(pod, 0)
        pod.findViewById<TextView>(R.id.bSubmit).performClick()
        // Once a receiver is chosen, the missing photo stops the submit.
        assertEquals("Please take an image", ShadowToast.getTextOfLatestToast())
        // Neither refused submit writes to the dsdr row.
        assertFalse(standIn.api.table("dsdr").single { it.getString("dsdrid") == "2" }.has("sdrPodName"))
    }

    @Test
    fun aFailedOrGarbledReplyLeavesNoDialogBlockingTheScreen() {
        // Each pair gives the path that brokenFor breaks and its drop flag. The dsdr update is
        // tried both ways, and the translog write once.
        for ((path, drop) in listOf("/data/dsdr/2" to false, "/data/dsdr/2" to true, "/data/translog" to false)) {
            val pod = open()
            // The client is swapped only after open, so the receiver list still loaded normally.
            pod.client = brokenFor(path, drop = drop)
            choose(pod, 0)
            takePhoto(pod)
            pod.findViewById<TextView>(R.id.bSubmit).performClick()
            // The check waits until standIn.settled reports the client's work done, so the
            // assertion sees the final state.
            standIn.settled(pod.client)
            assertFalse(pod.isFinishing)
        }
    }

    @Test
    fun aPhotoThatCannotBeUploadedIsKeptAndTheCourierIsTold() {
        val pod = open()
        choose(pod, 0)
        takePhoto(pod)
        val pictures = File(Environment.getExternalStorageDirectory(), "Pictures/CLE")
        // Deleting the CLE_ file leaves the upload nothing to read. assertTrue checks that the
        // delete worked.
        assertTrue(pictures.listFiles()!!.single { it.name.startsWith("CLE_") }.delete())
        pod.findViewById<TextView>(R.id.bSubmit).performClick()
        // The screen still finishes, tells the courier, and keeps the IMG_ file.
        waitFor { pod.isFinishing }
        assertEquals("Photo upload failed", ShadowToast.getTextOfLatestToast())
        assertEquals("IMG_", pictures.listFiles()!!.single().name.take(4))
    }
}
