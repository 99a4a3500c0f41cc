/*
 * Shows the device's position from TrackGPS on a map, as coordinates and as a geocoded street
 * address. onCreate reads latitude and longitude once when canGetLocation is true and otherwise
 * calls showSettingsAlert. It then posts two one-second delayed tasks: one requests the map, whose
 * onMapReady places a marker and zooms, and one fills the coordinate labels and calls getAddress.
 * If no location was read, both fields stay 0.0, so the marker goes to 0,0 and the progress bar is
 * never hidden.
 */
package com.apps.total.clesystem.activity

import android.annotation.SuppressLint
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.widget.ProgressBar
import android.widget.TextView
import com.apps.total.clesystem.R
import com.apps.total.clesystem.utils.TrackGPS
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import java.io.IOException
import java.util.Locale

class MapActivity : AppCompatActivity(), OnMapReadyCallback {

    private var mMap: GoogleMap? = null

    // TrackGPS object
    private lateinit var gps: TrackGPS

    // TrackGPS longitude
    internal var longitude: Double = 0.0

    // TrackGPS latitude
    internal var latitude: Double = 0.0

    private var tLatLoc : TextView? = null
    private var tLonLoc : TextView? = null
    private var tAddress: TextView? = null
    private var pLoad: ProgressBar? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)
        val mapFragment : SupportMapFragment = supportFragmentManager.findFragmentById(R.id.fragment) as SupportMapFragment
        // Both delayed tasks run after onCreate returns, so they see the latitude and longitude
        // set below.
        val handler = Handler()
        handler.postDelayed(object : Runnable {
            override fun run() {
                mapFragment.getMapAsync(this@MapActivity)
            }
        }, 1000)

        tLatLoc = findViewById<TextView>(R.id.tLat)
        tLonLoc = findViewById<TextView>(R.id.tLon)
        tAddress = findViewById<TextView>(R.id.tAddress)
        pLoad = findViewById<ProgressBar>(R.id.pLoad)

        tLatLoc?.text = ""
        tLonLoc?.text = ""
        tAddress?.text = ""

        gps = TrackGPS(this@MapActivity)

        // The position is taken only once here; later location changes do not update the labels or
        // the map.
        if (gps.canGetLocation()) {
            longitude = gps.longitude
            latitude = gps.latitude
            val handler = Handler()
            handler.postDelayed(object : Runnable {
                override fun run() {
                    tLatLoc?.text = "Latitude : $latitude"
                    tLonLoc?.text = "Longitude : $longitude"
                    getAddress()
                }
            }, 1000)
        }
        else{
            gps.showSettingsAlert()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        try {
            // Add a marker at the current location and move the camera
            val latLng = LatLng(latitude, longitude)
            mMap?.addMarker(MarkerOptions().position(latLng).title("I'am Here"))
            mMap?.moveCamera(CameraUpdateFactory.newLatLng(latLng))
            // Moves straight to the point, then animates to zoom level 12 around the same
            // coordinates.
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), 12f))
        }
        catch (e:Exception){
            // Any map error replaces the address label with the exception message.
            tAddress?.text = e.message
        }
    }

    @SuppressLint("SetTextI18n")
    fun getAddress(){
        val geocoder = Geocoder(this, Locale.getDefault())
        try {
            // Asks for at most one result; the list may be null or empty, in which case the
            // address label keeps its empty text.
            val addresses: List<Address>? = geocoder.getFromLocation(latitude, longitude, 1)
            if (!addresses.isNullOrEmpty()) {
                val address = addresses[0].getAddressLine(0)
                val city = addresses[0].locality
                val state = addresses[0].adminArea
                val country = addresses[0].countryName
                val postalCode = addresses[0].postalCode
                // A missing locality or postal code prints as "null" within this text, e.g. "Main
                // St 1, null, null, State, Country".
                tAddress?.text = "$address, $city, $postalCode, $state, $country"
            }
        }
        catch (e: IOException) {
            e.printStackTrace()
        }
        // Runs whether the lookup succeeded, returned nothing or threw IOException.
        pLoad?.visibility = ProgressBar.GONE
    }

    /**
     * Only forwards the result to the superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
