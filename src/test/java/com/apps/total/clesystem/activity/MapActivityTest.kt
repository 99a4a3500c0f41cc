/*
 * Robolectric tests for the map screen. @Config swaps in a Geocoder shadow so that the address
 * lookup gives one fixed address or null. location(...) sets the reported position before the
 * activity is built. Idling the main looper for 2 s then lets the posted location and address work
 * run. The tests read the latitude, longitude and address TextViews, the pLoad bar, and the
 * GoogleMap's marker and camera. A third test covers location being off.
 */
package com.apps.total.clesystem.activity

import android.content.DialogInterface
import android.location.Address
import android.location.Geocoder
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.apps.total.clesystem.R
import com.apps.total.clesystem.location
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MapActivityTest {

    /** The geocoding service: every position lies at one address in Bandung. */
    @Implements(Geocoder::class)
    class GeocodingService {
        /**
         * This replaces Geocoder.getFromLocation only in tests that list the class in
         * Config.shadows. It ignores its arguments.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
            listOf(Address(Locale.US).apply {
                // These parts, joined with ", ", give the expected tAddress text: line, locality,
                // postal code, area, country.
                setAddressLine(0, "Jl. Asia Afrika 8"); locality = "Bandung"; postalCode = "40111"
                adminArea = "Jawa Barat"; countryName = "Indonesia"
            })
    }

    @Test
    @Config(shadows = [GeocodingService::class])
    fun showsWhereTheCourierIsWithItsAddressAndAMarker() {
        location(true, -6.9175, 107.6191)
        val map = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        // idleFor advances the paused main looper's clock, which also runs work posted with delays
        // up to 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertEquals(listOf("Latitude : -6.9175", "Longitude : 107.6191", "Jl. Asia Afrika 8, Bandung, 40111, Jawa Barat, Indonesia"),
            listOf(R.id.tLat, R.id.tLon, R.id.tAddress).map { map.findViewById<TextView>(it).text.toString() })
        assertEquals(View.GONE, map.findViewById<View>(R.id.pLoad).visibility)

        // The callback runs on the main looper, so idle() is needed before googleMap is set.
        var googleMap: GoogleMap? = null
        (map.supportFragmentManager.findFragmentById(R.id.fragment) as SupportMapFragment)
            .getMapAsync(object : OnMapReadyCallback { override fun onMapReady(m: GoogleMap) { googleMap = m } })
        shadowOf(Looper.getMainLooper()).idle()
        val here = LatLng(-6.9175, 107.6191)
        // Exactly one marker is expected, titled as shown, at the position that location(...) set.
        // The camera targets the same point.
        assertEquals(listOf("I'am Here" to here), googleMap!!.markers.map { it.title to it.position })
        assertEquals(here, googleMap!!.cameraTarget)
    }

    /** A geocoding service that is not there: the platform answers null. */
    @Implements(Geocoder::class)
    class NoGeocodingService {
        /**
         * A null list is what the platform's Geocoder may return.
         */
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address>? = null
    }

    @Test
    @Config(shadows = [NoGeocodingService::class])
    fun withoutAnAddressThePositionStillShows() {
        location(true, -6.9175, 107.6191)
        val map = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // With no address, tAddress stays empty while the coordinates still show and the bar is
        // hidden.
        assertEquals(listOf("Latitude : -6.9175", ""), listOf(R.id.tLat, R.id.tAddress).map { map.findViewById<TextView>(it).text.toString() })
        assertEquals(View.GONE, map.findViewById<View>(R.id.pLoad).visibility)
    }

    @Test
    fun locationOffAsksToOpenTheLocationSettings() {
        location(false)
        val map = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        // Location off shows a dialog. Its positive button should open the system location
        // settings once the looper runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).nextStartedActivity.action)
    }
}
