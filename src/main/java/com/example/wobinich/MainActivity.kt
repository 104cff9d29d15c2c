/*
 * Shows the device's position on request. A spinner lists the enabled location providers, and a
 * toggle registers or removes the single shared locationListener with the LocationManager, using
 * the companion's minTime and minDistance. The first fix is written out as decimal and
 * degrees-minutes-seconds text, and an OpenStreetMap page centred on it is loaded into a WebView.
 * The listener then clicks the toggle itself, so each session ends after one fix. A missing
 * permission at any registration point unchecks the toggle and asks for fine and coarse location.
 */
package com.example.wobinich

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import kotlin.math.abs

class MainActivity : AppCompatActivity() {

    /**
     * These are passed to requestLocationUpdates as the minimum interval in milliseconds (4000 = 4
     * s) and the minimum distance in metres. Because they are mutable companion vars, a change
     * affects every later registration in any instance.
     */
    companion object {
        var minTime : Long = 4000L
        var minDistance : Float = 25f
    }

    /**
     * There is one instance, so removeUpdates with this same object cancels whatever any earlier
     * requestLocationUpdates call registered.
     */
    val locationListener = NoteLocationListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val locationManager : LocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With true, only enabled providers are listed, so the spinner can be empty when location
        // is switched off.
        val providers : List<String> = locationManager.getProviders(true)
        var spinner : Spinner =  findViewById(R.id.spinner_provider)
        spinner.adapter = ArrayAdapter(this, R.layout.list_item, providers)
        // GPS is preselected when it is available. Otherwise the adapter's first entry stays
        // selected.
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            spinner.setSelection(providers.indexOf(LocationManager.GPS_PROVIDER))
        }
        // The listener only acts while the toggle is checked, so a selection callback with the
        // toggle off starts nothing.
        spinner.onItemSelectedListener = SpinnerProviderItemSelectedListener()
    }

    override fun onDestroy() {
        // The listener is an inner class that reaches into this activity's views. Unregistering
        // before super.onDestroy stops fixes from arriving for a destroyed screen.
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationManager.removeUpdates(locationListener)
        super.onDestroy()
    }

    private fun requestLocationPermissions() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), 0)
    }

    inner class SpinnerProviderItemSelectedListener: AdapterView.OnItemSelectedListener {

        /**
         * Switching provider while tracking is active moves the registration: the old one is
         * removed first, so only one provider feeds the listener.
         */
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

            val togglestatus : ToggleButton =  findViewById(R.id.togglebutton_lokalisierung)
            if (togglestatus.isChecked) {
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                locationManager.removeUpdates(locationListener)

                // The adapter holds provider name strings, so toString yields the name that
                // requestLocationUpdates expects.
                val provider : String = parent!!.getItemAtPosition(position).toString()

                try {
                    // A missing location permission surfaces as SecurityException: it is logged and
                    // requested, and the toggle is switched off.
                    locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener)
                } catch (ex: SecurityException) {
                    Log.e(this::class.java.simpleName, "Erforderliche Berechtigung " + ex + ".toString() nicht erteilt")
                    togglestatus.isChecked = false
                    requestLocationPermissions()
                }
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
            // CallBack Pflicht, hat hier aber keine Funktion
        }
    }

    fun onToggleButtonLokalisierungClick(view: View?) {

        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if ((view as ToggleButton).isChecked) {

            // selectedItem is null when the spinner has no providers. The elvis branch then
            // unchecks the toggle and returns the Unit of setChecked, which ends the method.
            var spinner : Spinner =  findViewById(R.id.spinner_provider)
            // Ohne aktivierten Provider bleibt die Lokalisierung aus.
            val provider = spinner.selectedItem as String? ?: return view.setChecked(false)

            try {
                locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener)
                Log.d(this::class.java.simpleName, "Lokalisierung gestartet")
            } catch (ex : SecurityException) {
                Log.e(this::class.java.simpleName, "Erforderliche Berechtigung " + ex + ".toString() nicht erteilt")
                // Nach der Freigabe startet der nächste Klick die Lokalisierung.
                view.isChecked = false
                requestLocationPermissions()
            }
        } else {
            // Runs both for a manual switch-off and for the performClick in onLocationChanged.
            locationManager.removeUpdates(locationListener)
            Log.d(this::class.java.simpleName, "Lokalisierung beendet")
        }
    }

    inner class NoteLocationListener : LocationListener {
        /**
         * Each fix replaces the previous text and reloads the map. Then performClick flips the
         * checked toggle to off and fires its click handling.
         */
        override fun onLocationChanged(location: Location) {
            findViewById<EditText>(R.id.textview_output).setText(
                "Empfangene Geodaten:\nLatitude (Breitengrad): ${location.latitude}" +
                        " \nLongitude (Längengrad): ${location.longitude} " +
                        "\n\nAusgabe im Sexagesimalsystem:\n${decimalToSexagesimal(location.latitude, location.longitude)}")
            //create map
            createKarte(location.latitude, location.longitude)

            //stopt function
            findViewById<ToggleButton>(R.id.togglebutton_lokalisierung).performClick()
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

        }

        override fun onProviderEnabled(provider: String) {
            // Nicht verwendet
        }

        override fun onProviderDisabled(provider: String) {
            // Nicht verwendet
        }
    }

    /**
     * toInt truncates toward zero, so the sign is dropped with abs and the hemisphere letter comes
     * from the original value. For example, -0.5 gives "0°S 30' 0.0''". Longitude is printed
     * first: for latitude 52.5 and longitude 13.4 the result is "13°O 24' 0.0'' / 52°N 30' 0.0''".
     */
    fun decimalToSexagesimal(latitude: Double, longitude: Double): String {

        val latitudeDegrees: Int = latitude.toInt()
        val longitudeDegrees: Int = longitude.toInt()

        // Temporärer Übergangswert in das Sexagesimalsystem
        val latitudeTempMinutes = abs((latitude - latitudeDegrees) * 60)
        val longitudeTempMinutes = abs((longitude - longitudeDegrees) * 60)

        // Ganzzahlige Minuten- und Sekundenangaben
        val latitudeMinutes: Int = latitudeTempMinutes.toInt()
        val longitudeMinutes: Int = longitudeTempMinutes.toInt()
        // The fractional minutes times 60 give the seconds. For example, 0.2575 minutes becomes
        // 15.45 seconds.
        val latitudeTempSeconds: Double = (latitudeTempMinutes - latitudeMinutes) * 60
        val longitudeTempSeconds: Double = (longitudeTempMinutes - longitudeMinutes) * 60

        // Hübschere Sekundendarstellung in der Ausgabe
        val latitudeSeconds: Double =
            Math.round(latitudeTempSeconds * 1000).toDouble() / 1000
        // Rounding to thousandths keeps three decimal places, e.g. 12.34567 × 1000 rounds to 12346
        // and divides back to 12.346.
        val longitudeSeconds: Double =
            Math.round(longitudeTempSeconds * 1000).toDouble() / 1000

        // Zusammenfügen der Ausgabe
        val substringLatitude: String =
            "${abs(latitudeDegrees)}${if (latitude < 0) "°S " else "°N "}"
        val substringLongitude: String =
            "${abs(longitudeDegrees)}${if (longitude < 0) "°W " else "°O "}"
        val substringLatMin: String = "${latitudeMinutes}\' ${latitudeSeconds}\'\'"
        val substringLongMin: String =
            "${longitudeMinutes}\' ${longitudeSeconds}\'\'"

        return "${substringLongitude}${substringLongMin} / " +
                "${substringLatitude}${substringLatMin}"
    }

    fun createKarte(latitude: Double, longitude: Double) {
        val mapView = findViewById<WebView>(R.id.karte)

        mapView.settings.javaScriptEnabled = true
        mapView.webViewClient = StrictSslWebViewClient()

        mapView.settings.domStorageEnabled = true
        // Returning true after loading the URL in the same view keeps every followed link inside
        // the WebView rather than handing it to another app.
        mapView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (null != url && null != view) view.loadUrl(url)
                return true
            }
        }
        // mlat/mlon place the marker, and the fragment sets zoom 14 centred on the same point. For
        // example, 52.5 and 13.4 give "?mlat=52.5&mlon=13.4#map=14/52.5/13.4".
        val link = "https://www.openstreetmap.org/?mlat=" + latitude + "&mlon=" + longitude + "#map=14/" + latitude +"/" + longitude
        mapView.loadUrl(link)
    }

    private class StrictSslWebViewClient : WebViewClient() {
        /**
         * Any certificate problem cancels the load, so a page is never shown over a connection
         * that failed validation.
         */
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            handler.cancel()
        }
    }

}
