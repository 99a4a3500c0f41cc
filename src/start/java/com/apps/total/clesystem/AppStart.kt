package com.apps.total.clesystem

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import courierapi.CourierApi
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import kotlin.system.exitProcess

/**
 * The start command: launches the app's launcher activity under Robolectric, the Android host
 * here, against the courier API stand-in, and follows it from screen to screen, printing each one
 * with its visible texts. At the permission prompt it grants what the app asks for, as the user
 * would.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        // The courier API stand-in on this machine, and the app pointed at it.
        val api = CourierApi(System.getProperty("courierapi.port").toInt()).start()
        System.setProperty("clesystem.api", api.url)
        System.setProperty("clesystem.token", api.token)
        println("courier API stand-in on " + api.url)
        val app = RuntimeEnvironment.getApplication()
        // Robolectric's telephony stands in for the phone: it gives the device its id.
        shadowOf(app.getSystemService(TelephonyManager::class.java))
            .setDeviceId(System.getProperty("clesystem.device"))
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            if (intent.component == null) {
                println("-> opens $intent")
                break
            }
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            var next = settle(activity)
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null && next?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                printScreen(activity)
                println("   permission prompt: " + request.requestedPermissions.joinToString())
                println("   (granted)")
                shadowOf(app).grantPermissions(*request.requestedPermissions)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    IntArray(request.requestedPermissions.size))
                next = settle(activity)
            }
            printScreen(activity)
            intent = next
        }
    }

    /** Runs the main looper until the activity starts another one or stays as it is for a while. */
    private fun settle(activity: Activity): Intent? {
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(100)
        }
        return null
    }

    private fun printScreen(activity: Activity) {
        println("== " + activity.javaClass.simpleName)
        texts(activity.window.decorView).forEach { println("   $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("   toast: $it") }
        ShadowToast.reset()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString().trim().ifEmpty { view.hint?.let { "[$it]" } ?: "" }).filter { it.isNotEmpty() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
