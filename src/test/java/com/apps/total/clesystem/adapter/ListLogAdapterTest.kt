/*
 * Checks ListLogAdapter's rows. Each shows date and time in bold on the first line, then "[name]
 * desc". The text is red for the "error" entry and blue for the other.
 */
package com.apps.total.clesystem.adapter

import android.app.Activity
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.FrameLayout
import android.widget.TextView
import com.apps.total.clesystem.R
import com.apps.total.clesystem.model.LogItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListLogAdapterTest {

    /**
     * Date and time are the same for both entries, so the rows differ only in name and
     * description.
     */
    private fun entry(name: String, desc: String) = LogItem().apply {
        logname = name; logdesc = desc; logdate = "2026-12-01"; logtime = "08:00"
    }

    @Test
    fun rowsShowBoldTimeThenNameAndErrorsInRed() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = ListLogAdapter(activity, R.layout.listlog, arrayListOf(entry("error", "upload failed"), entry("pod", "HAWB1002 delivered")))
        // Passing a FrameLayout parent lets the row inflate with layout params.
        val rows = (0 until adapter.count).map { adapter.getView(it, null, FrameLayout(activity)).findViewById<TextView>(R.id.text_log) }

        assertEquals(listOf("2026-12-01 08:00\n[error] upload failed", "2026-12-01 08:00\n[pod] HAWB1002 delivered"), rows.map { it.text.toString() })
        val text = rows[0].text as Spanned
        // Exactly one bold span is expected, covering only the date and time.
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).single { it.style == Typeface.BOLD }
        assertEquals("2026-12-01 08:00", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString())
        // Colors are opaque ARGB values: red for the "error" row, blue for the "pod" row.
        assertEquals(listOf(0xFFFF0000.toInt(), 0xFF0000FF.toInt()), rows.map { it.currentTextColor })
    }
}
