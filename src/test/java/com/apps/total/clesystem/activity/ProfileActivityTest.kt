/*
 * Checks ProfileActivity both ways. Without a session it starts LoginActivity; with courier 7
 * logged in it starts nothing and shows that courier's details.
 */
package com.apps.total.clesystem.activity

import android.widget.TextView
import com.apps.total.clesystem.R
import com.apps.total.clesystem.StandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    @get:Rule
    val standIn = StandIn()

    @Test
    fun showsTheCourierOrSendsAStrangerToLogin() {
        val stranger = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // No login has happened yet, so this instance must start LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(stranger).nextStartedActivity.component!!.className)

        standIn.login("7")
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        // Null means no redirect was started.
        assertEquals(null, shadowOf(profile).nextStartedActivity)
        // Both the display-name and full-name fields show the full name.
        assertEquals(listOf("Budi Santoso", "Budi Santoso", "Courier", "budi@cle.example"),
            listOf(R.id.tdispalyname, R.id.tfullname, R.id.ttitle, R.id.temail).map { profile.findViewById<TextView>(it).text.toString() })
    }
}
