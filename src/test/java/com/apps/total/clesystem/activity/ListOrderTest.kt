/*
 * Robolectric tests for the order list screen. Each test logs courier "7" in through the StandIn
 * rule and starts ListOrder with intent extras. It then waits until the progress bar is gone and
 * the adapter holds the expected number of rows. After that it checks the action bar, the row
 * texts, search filtering, row taps, the add button and the failure path. The helpers build on one
 * another: open starts the activity, rows reads ListItem objects back out of the ListView adapter,
 * loaded polls both conditions through waitFor, and click goes through performItemClick so the
 * screen's own item listener runs. A null pageCode gives the open orders and "pod" gives the
 * completed ones.
 */
package com.apps.total.clesystem.activity

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.apps.total.clesystem.R
import com.apps.total.clesystem.StandIn
import com.apps.total.clesystem.adapter.ListViewAdapter
import com.apps.total.clesystem.all
import com.apps.total.clesystem.location
import com.apps.total.clesystem.model.ListItem
import com.apps.total.clesystem.waitFor
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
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
class ListOrderTest {
    /**
     * The rule wraps every test. The tests reach its data through standIn.api.table(name), whose
     * rows can be read and also edited in place before the screen loads them again.
     */
    @get:Rule
    val standIn = StandIn()

    /**
     * Logging in comes before the build, so the activity already finds a session when it starts. A
     * null pageCode is still put as an extra, and getStringExtra reads it back as null.
     */
    private fun open(pageCode: String? = null): ListOrder {
        standIn.login("7")
        val intent = Intent().putExtra("usrid", "7").putExtra("pageCode", pageCode)
        // setup() drives the activity through create, start and resume, so loading has begun when
        // this returns.
        return Robolectric.buildActivity(ListOrder::class.java, intent).setup().get()
    }

    private fun rows(list: ListOrder): List<ListItem> {
        val view = list.findViewById<ListView>(R.id.ListView1)
        // Reads through the adapter, so it sees the rows after any filter, not the full data. Each
        // item is cast to ListItem.
        return (0 until view.adapter.count).map { view.adapter.getItem(it) as ListItem }
    }

    /**
     * Loading is asynchronous, so both a hidden bar and the exact row count are awaited; a count
     * check alone could pass on a list that is still being refilled.
     */
    private fun loaded(list: ListOrder, count: Int) =
        waitFor { list.findViewById<View>(R.id.progressBar).visibility == View.GONE && rows(list).size == count }

    private fun click(list: ListOrder, position: Int) {
        val view = list.findViewById<ListView>(R.id.ListView1)
        // performItemClick needs a row view, so one is built fresh for the position; the id passed
        // equals the position.
        view.performItemClick(view.adapter.getView(position, null, view), position, position.toLong())
    }

    @Test
    fun openOrdersListTheCouriersRowsAndSearchFindsCapitals() {
        val list = open()
        // Courier 7 has two open orders.
        loaded(list, 2)
        assertEquals("My Open Orders", list.supportActionBar!!.title)
        // The subtitle carries the row count, here 2.
        assertEquals("2 shipments belong to you", list.supportActionBar!!.subtitle)
        val view = list.findViewById<ListView>(R.id.ListView1)
        // Position 1 holds HAWB1001 and position 0 holds HAWB1002, as the tap test below shows.
        val row = view.adapter.getView(1, null, view)
        // The four row fields map as follows: nama holds the HAWB number, harga the receiver's
        // name, tEta the address and duration the date.
        assertEquals(listOf("HAWB1001", "Andi Wijaya", "Jl. Merdeka 10, Bandung", "2026-12-01"),
            listOf(R.id.nama, R.id.harga, R.id.tEta, R.id.duration).map { row.findViewById<TextView>(it).text.toString() })

        // single() also asserts that the screen holds exactly one SearchView.
        val search = list.window.decorView.all().filterIsInstance<SearchView>().single()
        // With submit set to false only the query text changes, which is enough to drive the
        // filter. Two rows narrow to one.
        search.setQuery("HAWB1001", false)
        // Filter.filter publishes its results asynchronously, so the test waits for them.
        waitFor { rows(list).size == 1 }
        assertEquals("HAWB1001", rows(list)[0].title)

        // no constraint shows all again; after new data, the search looks in that
        val adapter = view.adapter as ListViewAdapter
        // A null constraint brings back both rows.
        adapter.filter.filter(null)
        waitFor { rows(list).size == 2 }
        // The data is replaced by one row (HAWB1002). Filtering for "HAWB" must then yield 1 and
        // not 2, which shows the filter searches the new list rather than the first one.
        adapter.setListData(arrayListOf(rows(list)[0]))
        var searched = false
        // The listener form calls back once the results are published, so the flag marks the end
        // of filtering.
        adapter.filter.filter("HAWB") { searched = true }
        waitFor { searched }
        assertEquals(1, rows(list).size)
    }

    @Test
    fun tappingARowOpensItsActionsWhenLocationIsOnElseAsksForLocation() {
        // Location must be set before open, because the tap checks it.
        location(true)
        val list = open()
        loaded(list, 2)
        click(list, 0)
        // nextStartedActivity removes the intent from the queue as it returns it.
        val action = shadowOf(list).nextStartedActivity
        assertEquals(ActionActivity::class.java.name, action.component!!.className)
        // Row 0 is dsdr 2, HAWB1002. "org" joins labels and the receiver with newlines, while
        // "dst" holds the bare address.
        assertEquals(listOf("2", "HAWB1002", "Date : 2026-12-01", "SDR No : SDR-0001", "Notes : Call before arrival",
            "\nDestination : \nRina Putri\nJl. Asia Afrika 5, Bandung", "Jl. Asia Afrika 5, Bandung", "SDR-0001"),
            listOf("dsdrid", "title", "mrdate", "subtitle", "subtitle2", "org", "dst", "sdrno").map { action.getStringExtra(it) })

        // A second activity is opened with location off, so the same tap now shows a dialog
        // instead of starting ActionActivity.
        location(false)
        val dark = open()
        loaded(dark, 2)
        click(dark, 0)
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(alert.isShowing)
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // The button's work is posted, so the main looper is idled before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(dark).nextStartedActivity.action)
    }

    @Test
    fun addButtonOpensTheShipmentsWithTheCurrentSdrAndTheListReloadsOnReturn() {
        // The controller is kept so the activity can later be paused and resumed. Login happens
        // before setup(), because setup starts the activity that reads the session.
        val controller = Robolectric.buildActivity(ListOrder::class.java, Intent().putExtra("usrid", "7"))
        standIn.login("7")
        val list = controller.setup().get()
        loaded(list, 2)
        list.findViewById<FloatingActionButton>(R.id.fab_add).performClick()
        val awb = shadowOf(list).nextStartedActivity
        assertEquals(ListAwb::class.java.name, awb.component!!.className)
        // The add button passes on the SDR number of the loaded rows.
        assertEquals("SDR-0001", awb.getStringExtra("sdrno"))

        // The first dsdr row is marked "pod". After pause and resume the list reloads and drops
        // from 2 open orders to 1.
        standIn.api.table("dsdr")[0].put("sdrPodStatus", "pod")
        controller.pause().resume()
        loaded(list, 1)
    }

    @Test
    fun completedOrdersShowWhoReceivedThemAndCannotBeActedOn() {
        location(true)
        // "pod" selects completed orders, and the add button is hidden for them.
        val list = open("pod")
        loaded(list, 1)
        assertEquals("My Completed Orders", list.supportActionBar!!.title)
        assertEquals(View.GONE, list.findViewById<View>(R.id.fab_add).visibility)
        // subtitle2 keeps the HTML bold tags as raw text inside the ListItem.
        assertEquals("Received by <b>Family member</b> on <b>2026-11-29 10:15</b>", rows(list)[0].subtitle2)
        click(list, 0)
        assertEquals("Order already delived", ShadowToast.getTextOfLatestToast())
        // The tap only toasts; no activity is started.
        assertEquals(null, shadowOf(list).nextStartedActivity)
    }

    @Test
    fun unreachableApiShowsConnectionTimeoutAndHidesTheProgressBarOnTheMainThread() {
        // an API that holds each connection until released, then drops it
        val dropping = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val release = CountDownLatch(1)
        // Each accepted connection is held until the latch opens. use{} then closes it, so the
        // request fails. After release, later connections are closed at once. The thread is a
        // daemon, so it does not keep the JVM alive.
        thread(isDaemon = true) { while (true) dropping.accept().use { release.await() } }
        // The API base is pointed at this socket before the activity is built, so its first load
        // goes here.
        System.setProperty("clesystem.api", "http://127.0.0.1:" + dropping.localPort)
        val list = open()
        val bar = list.findViewById<ProgressBar>(R.id.progressBar)
        // Releasing the latch drops the held connection, and the failure result is produced.
        release.countDown()
        val deadline = System.currentTimeMillis() + 5000
        // The loop sleeps until the main looper has work queued, or 5 s pass, then waits 100 ms
        // more.
        while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < deadline) Thread.sleep(10)
        Thread.sleep(100)
        // The bar must still be visible while the failure sits queued on the main looper. This
        // shows it is hidden through main-thread work, not from the network thread.
        assertEquals(View.VISIBLE, bar.visibility)
        // Once that queued work runs, the bar goes and the timeout toast shows.
        waitFor { bar.visibility == View.GONE }
        assertEquals("Connection Timeout", ShadowToast.getTextOfLatestToast())
        // Closing the socket makes the blocked accept throw, which ends the daemon thread.
        dropping.close()
    }
}
