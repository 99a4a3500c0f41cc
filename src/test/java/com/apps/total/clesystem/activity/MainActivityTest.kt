/*
 * Checks the home grid. Clicking each position starts one screen, and usrid and pageCode extras
 * are passed only to the two list entries. setGridData replaces what the adapter shows.
 */
package com.apps.total.clesystem.activity

import android.widget.GridView
import com.apps.total.clesystem.R
import com.apps.total.clesystem.StandIn
import com.apps.total.clesystem.adapter.GridViewAdapter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val standIn = StandIn()

    @Test
    fun eachGridItemOpensItsScreen() {
        // The session is set first, so MainActivity finds courier 7 when it starts.
        standIn.login("7")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = home.findViewById<GridView>(R.id.gridView)
        val opened = (0 until grid.adapter.count).map {
            // No row view is passed; the click is driven by position and id alone.
            grid.performItemClick(null, it, it.toLong())
            val intent = shadowOf(home).nextStartedActivity
            listOf(intent.component!!.shortClassName, intent.getStringExtra("usrid"), intent.getStringExtra("pageCode"))
        }
        // Positions 0 and 1 both open ListOrder. Only position 1 adds pageCode "pod", which
        // ListOrder shows as completed orders.
        assertEquals(listOf(
            listOf(".activity.ListOrder", "7", null),
            listOf(".activity.ListOrder", "7", "pod"),
            listOf(".activity.ProfileActivity", null, null),
            listOf(".activity.MapActivity", null, null),
            listOf(".activity.AboutDeviceActivity", null, null)), opened)

        val adapter = grid.adapter as GridViewAdapter
        // After replacing the data with its first item, the count drops from 5 to 1.
        adapter.setGridData(arrayListOf(adapter.getItem(0)!!))
        assertEquals(1, grid.adapter.count)
    }
}
