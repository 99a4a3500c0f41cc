/*
 * Tests the About Device list under the StandIn rule, which gives the phone DEVICE_ID and grants
 * the manifest permissions. The first test reads all six rows and checks their titles, selected
 * values, and that only the UUID row has a copy icon. It also checks that a tap only shows a hint,
 * while a long press copies the id. The second test withdraws the phone-state permission and
 * expects an empty UUID value.
 */
package com.apps.total.clesystem.activity

import android.content.ClipboardManager
import android.telephony.TelephonyManager
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.apps.total.clesystem.DEVICE_ID
import com.apps.total.clesystem.R
import com.apps.total.clesystem.StandIn
import com.apps.total.clesystem.waitFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutDeviceActivityTest {
    @get:Rule
    val standIn = StandIn()

    @Test
    fun showsTheDeviceAndCopiesItsUuidOnLongPress() {
        val about = Robolectric.buildActivity(AboutDeviceActivity::class.java).setup().get()
        val list = about.findViewById<ListView>(R.id.list_about1)
        // The rows fill in after setup, so the main looper is run until the adapter reports six.
        waitFor { list.adapter.count == 6 }
        // A null convertView makes the adapter build a fresh row for each position, so the six
        // views can be inspected side by side.
        val rows = (0 until 6).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("OS Version", "API Level", "Brand", "Model", "UUID", "App Version"),
            rows.map { it.findViewById<TextView>(R.id.item_title).text.toString() })
        assertEquals(listOf("35", DEVICE_ID, "V. 1.0"),
            listOf(1, 4, 5).map { rows[it].findViewById<TextView>(R.id.item_value).text.toString() })
        assertEquals(listOf(4), rows.indices.filter { rows[it].findViewById<ImageView>(R.id.icopy).drawable != null })

        list.performItemClick(rows[4], 4, 4L)
        assertEquals("tap and hold to copy", ShadowToast.getTextOfLatestToast())
        // The long-click listener is called directly, because performItemClick only fires the
        // short-click path.
        list.onItemLongClickListener.onItemLongClick(list, rows[4], 4, 4L)
        assertEquals("UUID copied to clipboard", ShadowToast.getTextOfLatestToast())
        assertEquals(DEVICE_ID, about.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun withoutThePhonePermissionTheUuidRowIsEmpty() {
        // The telephony manager now refuses the device-id read, and the UUID value must fall back
        // to an empty string without a crash.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager::class.java)).setReadPhoneStatePermission(false)
        val list = Robolectric.buildActivity(AboutDeviceActivity::class.java).setup().get().findViewById<ListView>(R.id.list_about1)
        waitFor { list.adapter.count == 6 }
        assertEquals("", list.adapter.getView(4, null, list).findViewById<TextView>(R.id.item_value).text.toString())
    }
}
