/*
 * Checks the launch path under Robolectric. The manifest's launcher activity at once starts
 * IntroActivity, and IntroActivity requests exactly the permissions the manifest declares. No
 * StandIn rule is used here, so no permission is pre-granted and every declared one is requested.
 */
package com.apps.total.clesystem

import android.app.Activity
import android.content.pm.PackageManager
import com.apps.total.clesystem.activity.IntroActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launcherHandsOverToIntroWhichAsksForTheManifestPermissions() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher is looked up from the manifest rather than named, so the test follows
        // whichever activity is marked as launcher.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val splash = Robolectric.buildActivity(launcher, launch).setup().get()

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(IntroActivity::class.java.name, next.component!!.className)
        val intro = Robolectric.buildActivity(IntroActivity::class.java, next).setup().get()

        // The comparison ignores order. The size check of six also catches a permission that is
        // requested twice.
        val declared = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        val asked = shadowOf(intro).lastRequestedPermission.requestedPermissions
        assertEquals(declared.toSet(), asked.toSet())
        assertEquals(6, asked.size)
    }
}
