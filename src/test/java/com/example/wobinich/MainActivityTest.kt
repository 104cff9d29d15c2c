/*
 * Robolectric tests drive MainActivity through its provider spinner, localization toggle and
 * simulated fixes, then check the requests held by the shadow LocationManager, the output text and
 * the map's loaded URL. Each test first calls start, which sets permission and provider state
 * before the activity is built; the extension helpers then reach the shadow manager and the views.
 * Queued callbacks, such as fixes and spinner selections, only arrive after the main looper is
 * idled. One test swaps in RefusingLocationManager so that requesting updates throws.
 */
package com.example.wobinich

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.webkit.WebView
import android.widget.EditText
import android.widget.Spinner
import android.widget.ToggleButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/** A phone whose location permission is not granted: every request is refused. */
@Implements(LocationManager::class)
class RefusingLocationManager : ShadowLocationManager() {
    @Implementation
    override fun requestLocationUpdates(provider: String, minTime: Long, minDistance: Float, listener: LocationListener) {
        // Throwing here drives the activity's refusal path even though start has granted the
        // permission.
        throw SecurityException(provider)
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val gps = LocationManager.GPS_PROVIDER
    private val network = LocationManager.NETWORK_PROVIDER

    /**
     * Permission and provider settings are applied before setup(), so the activity already sees
     * them when it is created.
     */
    private fun start(vararg enabled: String): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Adding enabled to allProviders also registers names the manager did not know yet. For
        // example, start(gps) enables gps and disables every other provider.
        for (provider in manager.allProviders + enabled) shadowOf(manager).setProviderEnabled(provider, provider in enabled)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.manager() = shadowOf(getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private fun MainActivity.spinner() = findViewById<Spinner>(R.id.spinner_provider)
    private fun MainActivity.toggle() = findViewById<ToggleButton>(R.id.togglebutton_lokalisierung)

    @Test
    fun launchListsEnabledProvidersWithGpsSelected() {
        val spinner = start(gps, LocationManager.FUSED_PROVIDER).spinner()
        // gps comes second, so only the preselection selects it
        assertEquals(listOf(LocationManager.FUSED_PROVIDER, gps), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        assertEquals(gps, spinner.selectedItem)
    }

    @Test
    fun launchWithoutGpsKeepsFirstProvider() {
        // Neither provider is gps, so nothing overrides the default selection at position 0.
        val spinner = start(network, LocationManager.PASSIVE_PROVIDER).spinner()
        assertEquals(spinner.getItemAtPosition(0), spinner.selectedItem)
    }

    @Test
    fun toggleOnRequestsSelectedProvider() {
        val activity = start(network, gps)
        activity.toggle().performClick()
        // single() fails on zero requests or on several, so one click must register exactly one
        // request.
        val request = activity.manager().getLocationRequests(gps).single()
        assertEquals(MainActivity.minTime, request.intervalMillis)
        assertEquals(MainActivity.minDistance, request.minUpdateDistanceMeters)
        // Network is enabled but not selected, so it must not get a request.
        assertTrue(activity.manager().getLocationRequests(network).isEmpty())
    }

    @Test
    fun toggleOffRemovesRequest() {
        val activity = start(gps)
        activity.toggle().performClick()
        activity.toggle().performClick()
        assertTrue(activity.manager().getLocationRequests(gps).isEmpty())
    }

    @Test
    @Config(shadows = [RefusingLocationManager::class])
    fun toggleWithoutProviderOrPermissionSwitchesBackOff() {
        // With no arguments every provider is disabled, so this checks the empty-spinner case
        // before the refusing shadow is reached.
        val empty = start()
        empty.toggle().performClick()
        assertFalse(empty.toggle().isChecked)

        val activity = start(gps)
        activity.toggle().performClick()
        assertFalse(activity.toggle().isChecked)
        // After the refusal, the activity must have asked for fine location.
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    @Test
    fun fixShowsPositionAndMapAndStops() {
        val activity = start(gps)
        activity.toggle().performClick()
        val location = Location(gps)
        location.latitude = 52.52
        // Worked values: 0.52 degrees is 31.2 minutes, which is 31' 12.0''; 0.25 degrees is 15'
        // 0.0''. The negative longitude gives W and is printed first.
        location.longitude = -0.25
        activity.manager().simulateLocation(location)
        // Idling delivers the simulated fix to the registered listener.
        shadowOf(Looper.getMainLooper()).idle()
        val text = activity.findViewById<EditText>(R.id.textview_output).text.toString()
        assertTrue(text, text.contains("52.52") && text.contains("-0.25") && text.contains("0°W 15' 0.0'' / 52°N 31' 12.0''"))
        assertEquals("https://www.openstreetmap.org/?mlat=52.52&mlon=-0.25#map=14/52.52/-0.25",
            shadowOf(activity.findViewById<WebView>(R.id.karte)).lastLoadedUrl)
        // A single fix ends locating: the toggle unchecks and the request is removed.
        assertFalse(activity.toggle().isChecked)
        assertTrue(activity.manager().getLocationRequests(gps).isEmpty())
    }

    @Test
    fun providerChangeMovesRunningRequestOnly() {
        val activity = start(network, gps)
        val spinner = activity.spinner()
        // With two items, 1 - position flips between 0 and 1, so other is network when gps is
        // preselected.
        val other = 1 - spinner.selectedItemPosition
        activity.toggle().performClick()
        // Selection callbacks are queued, so the looper is idled before asserting.
        spinner.setSelection(other, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.manager().getLocationRequests(gps).isEmpty())
        assertEquals(1, activity.manager().getLocationRequests(network).size)

        // The toggle is switched off before the selection goes back to gps, so the change must not
        // create a request.
        activity.toggle().performClick()
        spinner.setSelection(1 - other, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.manager().getLocationRequests(network).isEmpty())
        assertTrue(activity.manager().getLocationRequests(gps).isEmpty())
        // The selection is back on gps, so switching on requests gps again.
        activity.toggle().performClick()
        assertEquals(1, activity.manager().getLocationRequests(gps).size)
    }

    @Test
    fun rotationWhileLocatingKeepsLocating() {
        // The activity from start is discarded; the call only sets permission and providers for
        // the controller's activity.
        start(gps)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().toggle().performClick()
        // recreate() gives a new instance; the toggle unchecking on a fix shows that it still
        // receives updates.
        val activity = controller.recreate().get()
        activity.manager().simulateLocation(Location(gps))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.toggle().isChecked)
    }

    @Test
    fun mapKeepsFollowedLinks() {
        val activity = start(gps)
        activity.createKarte(1.0, 2.0)
        val karte = activity.findViewById<WebView>(R.id.karte)
        // A true return together with lastLoadedUrl shows the client loads the followed link
        // inside the same WebView.
        assertTrue(shadowOf(karte).webViewClient.shouldOverrideUrlLoading(karte, "http://example.org/"))
        assertEquals("http://example.org/", shadowOf(karte).lastLoadedUrl)
    }

    @Test
    fun sexagesimalPutsLongitudeFirstWithHemispheresAndRoundedSeconds() {
        val activity = start(gps)
        // Arguments are latitude then longitude, but the output puts longitude first. 0.4049537
        // degrees is 24.297 minutes, and 0.2972 minutes is 17.833 seconds after rounding to three
        // places. Positive longitude gives O and negative latitude gives S.
        assertEquals("13°O 24' 17.833'' / 0°S 30' 0.0''", activity.decimalToSexagesimal(-0.5, 13.4049537))
        assertEquals("0°W 15' 0.0'' / 52°N 24' 17.833''", activity.decimalToSexagesimal(52.4049537, -0.25))
    }
}
