/*
 * Tests IntroActivity's start-up checks against the CourierApi server that the StandIn rule
 * starts, by editing its tables before the activity is built. A newer server version reveals an
 * update button that opens the store. An unknown or id-less device stays on a register message. A
 * denied permission stops the start. A registered device goes to login or home depending on the
 * stored session.
 */
package com.apps.total.clesystem.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.apps.total.clesystem.DEVICE_ID
import com.apps.total.clesystem.R
import com.apps.total.clesystem.StandIn
import com.apps.total.clesystem.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroActivityTest {
    @get:Rule
    val standIn = StandIn()

    /**
     * setup() drives the activity through create, start and resume, which is where its checks
     * begin.
     */
    private fun intro() = Robolectric.buildActivity(IntroActivity::class.java).setup().get()

    private fun next(activity: IntroActivity): Intent {
        var started: Intent? = null
        // The started intent is captured inside the condition, because nextStartedActivity removes
        // it once read.
        waitFor { shadowOf(activity).nextStartedActivity?.also { started = it } != null }
        return started!!
    }

    @Test
    fun newerServerVersionOffersTheUpdateWhichOpensTheStore() {
        // The first apps row now reports version code "2" named "2.0", which must count as newer
        // than the installed app.
        standIn.api.table("apps")[0].put("appVersion", "2").put("appVersionName", "2.0")
        val intro = intro()
        val update = intro.findViewById<Button>(R.id.button2)
        waitFor { update.visibility == View.VISIBLE }
        val text = intro.findViewById<TextView>(R.id.tInfo).text.toString()
        assertTrue(text, text.contains("New update available") && text.contains("Update 2.0 is available"))

        update.performClick()
        // The update button opens the store's details page for this package id.
        assertEquals("market://details?id=com.apps.total.clesystem", shadowOf(intro).nextStartedActivity.dataString)
    }

    @Test
    fun unknownDeviceIsAskedToRegisterAndOnlyThenMayGoBack() {
        // The registered device no longer matches DEVICE_ID, so the check must fail.
        standIn.api.table("devices")[0].put("devId", "another")
        // the stand-in answers one request at a time, so holding it keeps the checks unanswered
        val intro = synchronized(standIn.api) { intro().also { it.onBackPressed() } }
        // A back press while the checks are still pending must not close the screen.
        assertFalse(intro.isFinishing)

        val info = intro.findViewById<TextView>(R.id.tInfo)
        waitFor { info.text.startsWith("Please register this device") }
        assertEquals("Please register this device : \n$DEVICE_ID", info.text.toString())
        // Once the register message is shown, back is allowed to finish the activity.
        intro.onBackPressed()
        assertTrue(intro.isFinishing)

        // a phone without telephony has no device id, and is asked the same
        shadowOf(intro.getSystemService(TelephonyManager::class.java)).setDeviceId(null)
        val noPhone = intro()
        waitFor { noPhone.findViewById<TextView>(R.id.tInfo).text.startsWith("Please register this device") }
    }

    @Test
    fun aDeniedPermissionEndsTheStartWithoutAskingAgain() {
        // Only CAMERA is denied while StandIn grants the rest, so the request must name CAMERA
        // alone.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        val intro = intro()
        val asked = shadowOf(intro).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // The same request object is still the latest, which proves no new request was made after
        // the denial.
        assertSame(asked, shadowOf(intro).lastRequestedPermission)
        assertEquals("Permission denied", intro.findViewById<TextView>(R.id.tInfo).text.toString())
        intro.onBackPressed()
        assertTrue(intro.isFinishing)
    }

    @Test
    fun registeredDeviceWithoutSessionGoesToLogin() {
        // StandIn stores no session by default, so a registered device is sent to LoginActivity.
        assertEquals(LoginActivity::class.java.name, next(intro()).component!!.className)
    }

    @Test
    fun registeredDeviceWithSessionGoesHome() {
        // Stores courier "7" in SessionManager before the activity reads it.
        standIn.login()
        assertEquals(MainActivity::class.java.name, next(intro()).component!!.className)
    }
}
