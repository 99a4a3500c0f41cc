/*
 * Robolectric tests for the login screen. A fresh LoginActivity is built with each test instance,
 * submit() fills the user and password fields and clicks the button, and each test then waits for
 * a snackbar, a toast or a started MainActivity. The account budi with password kurir7 in
 * standIn.api's couriers table is the one the successful tests use. SessionManager is read
 * afterwards to see what was or was not stored.
 */
package com.apps.total.clesystem.activity

import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.apps.total.clesystem.DEVICE_ID
import com.apps.total.clesystem.R
import com.apps.total.clesystem.StandIn
import com.apps.total.clesystem.all
import com.apps.total.clesystem.utils.SessionManager
import com.apps.total.clesystem.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @get:Rule
    val standIn = StandIn()

    /**
     * JUnit makes a new test instance for each test method, so every test gets its own activity
     * and progress bar.
     */
    private val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private val progress = login.findViewById<ProgressBar>(R.id.progressBar1)

    private fun submit(user: String, password: String) {
        login.findViewById<EditText>(R.id.fName).setText(user)
        login.findViewById<EditText>(R.id.fPass).setText(password)
        login.findViewById<View>(R.id.bSubmit).performClick()
    }

    @Test
    fun emptyFieldShowsSnackbarAndSendsNothing() {
        submit("budi", "")
        // The snackbar text is found by walking the window's views, since a snackbar is not a
        // toast.
        waitFor { login.window.decorView.all().any { (it as? TextView)?.text?.toString() == "Username or Password not defined" } }
        assertEquals(View.GONE, progress.visibility)
        // A short pause and an idle let any late reply arrive. A null toast then shows that no
        // request was sent and answered.
        Thread.sleep(200)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wrongPasswordIsRefused() {
        submit("budi", "wrong")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Username or Password is incorrect", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, progress.visibility)
        // A refused login stores no session.
        assertTrue(!SessionManager(login).isLoggedIn)
    }

    @Test
    fun rightPasswordSavesTheSessionAndOpensHome() {
        submit("budi", "kurir7")
        waitFor { shadowOf(login).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        val session = SessionManager(login)
        assertTrue(session.isLoggedIn)
        // The stored details include KEY_UUID equal to DEVICE_ID along with the courier row's
        // fields. The uid is "7" and the name is the login name.
        assertEquals(mapOf(SessionManager.KEY_UUID to DEVICE_ID, SessionManager.KEY_UID to "7",
            SessionManager.KEY_NAME to "budi", SessionManager.KEY_EMAIL to "budi@cle.example",
            SessionManager.KEY_FULLNAME to "Budi Santoso", SessionManager.KEY_TITLE to "Courier",
            SessionManager.KEY_IMG to "noimage.png"), session.userDetails)
    }

    @Test
    fun aPasswordWithSlashQuestionMarkAndHashLogsIn() {
        // This password contains characters that carry meaning in a URL. Login succeeds only if it
        // reaches the API unchanged.
        standIn.api.table("couriers")[0].put("password", "ku/rir?7#")
        submit("budi", "ku/rir?7#")
        waitFor { shadowOf(login).nextStartedActivity?.component?.className == MainActivity::class.java.name }
    }

    @Test
    fun unreachableApiIsAConnectionTimeout() {
        // With the API stopped the request cannot connect, and the screen reports it as
        // "Connection Timeout" with the bar hidden again.
        standIn.api.stop()
        submit("budi", "kurir7")
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Connection Timeout", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, progress.visibility)
    }
}
