package com.apps.total.clesystem

import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import com.apps.total.clesystem.utils.SessionManager
import courierapi.CourierApi
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val DEVICE_ID = "358240051111110"

/**
 * Starts the courier API stand-in on a free port for one test and points the app at it; the phone
 * gets the registered device id and the permissions that the manifest asks for.
 */
class StandIn : ExternalResource() {
    lateinit var api: CourierApi

    override fun before() {
        api = CourierApi().start()
        System.setProperty("clesystem.api", api.url)
        System.setProperty("clesystem.token", api.token)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDeviceId(DEVICE_ID)
        shadowOf(app).grantPermissions(*app.packageManager
            .getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
    }

    override fun after() = api.stop()

    /** Logs a courier of the stand-in's data in, as LoginActivity does. */
    fun login(usrId: String = "7") {
        val c = api.table("couriers").first { it.getString("usrId") == usrId }
        SessionManager(RuntimeEnvironment.getApplication()).createLoginSession(DEVICE_ID, usrId,
            c.getString("usrName"), c.getString("usrEmail"), c.getString("usrFullName"), "Courier", "noimage.png")
    }
}

/** Runs the main looper until the condition holds: OkHttp answers on its own threads. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Turns location on, GPS at the given position, or off altogether. */
fun location(on: Boolean, latitude: Double = -6.9175, longitude: Double = 107.6191) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    shadowOf(manager).setLocationEnabled(on)
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on)
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
    if (on) {
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = latitude
            it.longitude = longitude
            it.time = System.currentTimeMillis()
        })
    }
}

/** Every view below this one, depth first. */
fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
