package com.apps.total.clesystem

import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import com.apps.total.clesystem.utils.SessionManager
import courierapi.CourierApi
import java.io.IOException
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

const val DEVICE_ID = "358240051111110"

/**
 * Starts the courier API stand-in on a free port for one test and points the app at it; the phone
 * gets the registered device id and the permissions that the manifest asks for.
 */
class StandIn : ExternalResource() {
    lateinit var api: CourierApi
    /** What other threads (OkHttp's) threw and nothing caught: on a phone, each ends the app. */
    val crashes: MutableList<Throwable> = java.util.Collections.synchronizedList(ArrayList())
    private val handler = Thread.getDefaultUncaughtExceptionHandler()

    override fun before() {
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        api = CourierApi().start()
        System.setProperty("clesystem.api", api.url)
        System.setProperty("clesystem.token", api.token)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDeviceId(DEVICE_ID)
        shadowOf(app).grantPermissions(*app.packageManager
            .getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
    }

    override fun after() {
        api.stop()
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }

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

/**
 * A client that answers the requests whose path ends with one of [paths] as a broken server or
 * network would: an HTML error page, or with [drop] a dropped connection; the rest reach the stand-in.
 */
fun brokenFor(vararg paths: String, drop: Boolean = false): OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
    val request = chain.request()
    when {
        paths.none { request.url().encodedPath().endsWith(it) } -> chain.proceed(request)
        drop -> throw IOException("connection reset")
        else -> Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(502).message("Bad Gateway")
            .body(ResponseBody.create(MediaType.parse("text/html"), "<html><body>502 Bad Gateway</body></html>")).build()
    }
}.build()

/** Waits until a progress dialog has come and every dialog is gone and the client is done, then asserts that nothing crashed. */
fun StandIn.settled(client: OkHttpClient) {
    waitFor { ShadowDialog.getShownDialogs().let { d -> d.any { it is ProgressDialog } && d.none { it.isShowing } } &&
        client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount() == 0 }
    Thread.sleep(100)
    check(crashes.isEmpty()) { "crashed: $crashes" }
    ShadowDialog.reset()
}
