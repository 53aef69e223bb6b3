package com.example.dialatrip.screens

import android.Manifest
import android.content.Context
import android.content.res.ColorStateList
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.dialatrip.SessionManager
import com.example.dialatrip.SignedInPassenger
import com.example.dialatrip.TestBackend
import com.example.dialatrip.mainActivityComposeRule
import com.example.dialatrip.mapView
import com.example.dialatrip.stubs.ShadowGeocoderStandIn
import com.example.dialatrip.waitForText
import java.time.Instant
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveMapFormTest {
    /**
     * A random suffix keeps this driver's marker title distinct from driver rows other tests leave
     * in the shared stub backend.
     */
    private val driverName = "Ned ${UUID.randomUUID().toString().take(6)}"
    /**
     * The setup runs in the outer rule, before the activity starts. The old pricing rows are
     * deleted and one is posted with license 10, base 40, and per-km rates of 15 for a passenger,
     * 5 for each extra passenger and 8 for a small parcel; the fare assertions below depend on
     * exactly these numbers. The driver is posted as available, with a fresh timestamp at a point
     * near the places list.
     */
    private val passenger = SignedInPassenger {
        TestBackend.service("DELETE", "pricing_settings")
        TestBackend.service(
            "POST", "pricing_settings",
            """{"license_payment_fare":10,"base_fare":40,"rate_per_km_passenger":15,"rate_per_km_extra_passenger":5,"rate_per_km_small_parcel":8}"""
        )
        TestBackend.service(
            "POST", "driver_profiles",
            """{"id":"${UUID.randomUUID()}","email":"ned@example.com","full_name":"$driverName","is_available":true,
            "availability_lat":-26.21,"availability_lng":28.05,"availability_updated_at":"${Instant.now()}"}"""
        )
        // Every name in places resolves to its point, so searches and pin checks share the same
        // coordinates.
        places.forEach { (name, point) -> ShadowGeocoderStandIn.addPlace(name, point.latitude, point.longitude) }
    }
    private val compose = mainActivityComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(passenger).around(compose)

    /**
     * This finds the editable field whose text matches label.
     */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    /**
     * This reads what the field currently holds, not its label.
     */
    private fun fieldText(label: String): String =
        field(label).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Pins are told apart only by title: driver markers carry the driver's name, and route pins
     * carry "Pickup", "Destination" or "Pit Stop".
     */
    private fun markers(title: String) = compose.mapView.overlays.filterIsInstance<Marker>().filter { it.title == title }

    // The tint setTint keeps in the icon's drawable state (no public getter reads it)
    private fun tintOf(marker: Marker): Int {
        // The tint is read from the drawable's constant state. The reflection throws if that state
        // class has no mTint field.
        val state = marker.icon.constantState!!
        val tint = state.javaClass.getDeclaredField("mTint").apply { isAccessible = true }.get(state)
        return (tint as ColorStateList).defaultColor
    }

    private fun assertPin(title: String, place: String, withinMetres: Double = 1.0) {
        val at = places.getValue(place)
        // distanceToAsDouble is in metres, so by default the pin must sit within one metre of the
        // place.
        assertTrue(markers(title).any { it.position.distanceToAsDouble(at) < withinMetres })
    }

    // A tap on the map where the place is, as osmdroid hands it to the map's tap overlay
    private fun tapMapAt(place: String) {
        val map = compose.mapView
        compose.runOnUiThread {
            // The place is projected to screen pixels with the map's current camera, so the tap
            // lands where that place is drawn.
            val pixel = map.projection.toPixels(places.getValue(place), null)
            // Only ACTION_UP and the position are filled in, since the overlay is called directly
            // rather than through touch dispatch.
            val event = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, pixel.x.toFloat(), pixel.y.toFloat(), 0)
            // single() fails unless the map has exactly one events overlay.
            map.overlays.filterIsInstance<MapEventsOverlay>().single().onSingleTapConfirmed(event, map)
        }
    }

    private fun backFrom(screenTitle: String) {
        // The sub-screen opens asynchronously, so this waits for its Back button before checking
        // the title.
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("Back").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(screenTitle).assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
    }

    private fun estimate(): Pair<Double, Double> {
        // This finds the summary line by its " km • " separator and joins its text parts into one
        // string.
        val text = compose.onNode(hasText(" km • ", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].joinToString()
        // The regex pulls out the distance and the fare. For example, "8.2 km • 14.0 min • R173.0"
        // gives 8.2 and 173.0.
        val (km, fare) = Regex("""([\d.]+) km • [\d.]+ min • R([\d.]+)""").find(text)!!.destructured
        return km.toDouble() to fare.toDouble()
    }

    @Test
    fun cameraIsSavedAndRestoredAndNearbyDriversShowAsCars() {
        val map = compose.mapView
        // The driver's marker appears only once the screen has loaded nearby drivers, so this
        // polls for it.
        compose.waitUntil(15_000) { markers(driverName).isNotEmpty() }
        assertNotNull(markers(driverName).single().icon)

        compose.runOnUiThread {
            map.controller.setZoom(15.0)
            map.controller.setCenter(GeoPoint(-26.15, 28.03))
        }
        // Recreating the activity builds a new MapView. The camera checked below must therefore
        // come back from what was saved, and the prefs assertion shows where it was saved.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Pickup")
        val reopened = compose.mapView
        assertNotSame(map, reopened)
        assertEquals(-26.15, reopened.mapCenter.latitude, 1e-4)
        assertEquals(28.03, reopened.mapCenter.longitude, 1e-4)
        assertEquals(15.0, reopened.zoomLevelDouble, 1e-3)
        val prefs = compose.activity.getSharedPreferences(MAP_CAMERA_PREFS, Context.MODE_PRIVATE)
        assertEquals(-26.15f, prefs.getFloat("last_lat", 0f), 1e-4f)
    }

    @Test
    fun pickupIsSuggestedSearchedAndTakenFromLiveLocation() {
        compose.waitForText("Pickup")
        // Typing part of a name offers matching places as suggestions.
        field("Pickup").performTextInput("Rosebank")
        compose.waitForText("Rosebank Station")
        tap("Rosebank Station")
        compose.waitForText("Pickup set")
        assertEquals("Rosebank Station", fieldText("Pickup"))
        assertPin("Pickup", "Rosebank Station")

        field("Pickup").performTextClearance()
        field("Pickup").performTextInput("Rosebank Mall")
        // The IME action searches the typed text instead of waiting for a suggestion to be picked.
        field("Pickup").performImeAction()
        compose.waitForText("Pickup found")
        assertPin("Pickup", "Rosebank Mall")

        field("Pickup").performTextClearance()
        compose.onNodeWithContentDescription("Use Live Location").performClick()
        // Pressing the button asks for permission first, and the request must include fine
        // location.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = compose.activity.getSystemService(LocationManager::class.java)
        // The simulated GPS fix is exactly Zoo Lake's point in places, which the final pin check
        // relies on.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -26.1580
            longitude = 28.0300
            time = System.currentTimeMillis()
        })
        // Robolectric does not answer the permission request by itself, so the result is delivered
        // by hand. The first permission is granted (0) and the second is denied (-1).
        compose.runOnUiThread {
            @Suppress("DEPRECATION")
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, -1))
        }
        compose.waitForText("Live location set")
        // A live location is written into the field as coordinates with five decimals.
        assertEquals("-26.15800, 28.03000", fieldText("Pickup"))
        assertPin("Pickup", "Zoo Lake")
    }

    @Test
    fun pitStopsAreCountedTypedSuggestedAndPickedOnTheMap() {
        compose.waitForText("Pickup")
        // The count is picked from a menu, so its current label is tapped first to open it.
        tap("No Pit Stops")
        tap("3 Pit Stops")
        field("Pit Stop 1").performTextInput("Melrose Arch")
        field("Pit Stop 1").performImeAction()
        compose.waitForText("Pit Stop 1 found")
        assertPin("Pit Stop", "Melrose Arch")

        field("Pit Stop 2").performTextInput("Wanderers")
        compose.waitForText("Wanderers Stadium")
        tap("Wanderers Stadium")
        compose.waitForText("Pit Stop 2 set")
        assertPin("Pit Stop", "Wanderers Stadium")

        compose.onNodeWithContentDescription("Pick Pit Stop 3 On Map").performClick()
        // Picking on the map first shows a prompt naming the stop, and the next map tap sets that
        // stop.
        compose.waitForText("Tap the map to set Pit Stop 3")
        tapMapAt("Zoo Lake")
        compose.waitForText("Pit Stop 3 set")
        // A map pick fills the field with the place name, not with coordinates.
        assertEquals("Zoo Lake", fieldText("Pit Stop 3"))
        // Each of the three stops has its own "Pit Stop" marker.
        assertEquals(3, markers("Pit Stop").size)

        tap("3 Pit Stops")
        tap("1 Pit Stop")
        // Lowering the count to one removes the fields for stops 2 and 3 but keeps the text of
        // stop 1.
        compose.onNode(hasSetTextAction() and hasText("Pit Stop 2")).assertDoesNotExist()
        assertEquals("Melrose Arch", fieldText("Pit Stop 1"))
    }

    @Test
    fun destinationIsSearchedSuggestedAndPickedOnTheMap() {
        compose.waitForText("Pickup")
        field("Pickup").performTextInput("Rosebank Mall")
        field("Pickup").performImeAction()
        compose.waitForText("Pickup found")
        field("Destination").performTextInput("Sandton City")
        field("Destination").performImeAction()
        compose.waitForText("Destination found")
        assertPin("Destination", "Sandton City")
        val (pickupPin, destinationPin) = markers("Pickup").single() to markers("Destination").single()
        // The two pins have separate drawables, so tinting one cannot recolour the other.
        assertNotSame(pickupPin.icon, destinationPin.icon)
        assertEquals(0xFF2E7D32.toInt(), tintOf(pickupPin))
        assertEquals(0xFFC62828.toInt(), tintOf(destinationPin))

        field("Destination").performTextClearance()
        field("Destination").performTextInput("Melrose")
        compose.waitForText("Melrose Arch")
        tap("Melrose Arch")
        compose.waitForText("Destination set")
        assertPin("Destination", "Melrose Arch")

        field("Destination").performTextClearance()
        compose.onNodeWithContentDescription("Pick Destination On Map").performClick()
        tapMapAt("Wanderers Stadium")
        compose.waitForText("Destination set")
        // The field gets its name after the pin is set, so this polls for it.
        compose.waitUntil(5_000) { fieldText("Destination") == "Wanderers Stadium" }
        // The tap goes through integer pixels, so the picked point lands near the place rather
        // than on it; hence the 100 m tolerance.
        assertPin("Destination", "Wanderers Stadium", withinMetres = 100.0)
    }

    @Test
    fun estimateFollowsTheRouteThePassengersAndTheReturnTrip() {
        compose.waitForText("Pickup")
        field("Pickup").performTextInput("Rosebank Mall")
        field("Destination").performTextInput("Sandton City")
        tap("Estimate")
        compose.waitForText("Estimate ready")
        val (km, fare) = estimate()
        assertTrue(km > 3.0)
        // With one passenger the rate is 15: fare = 10 + 40 + km × 15. The tolerance of 1 allows
        // for the rounded values shown on screen.
        assertEquals(10 + 40 + km * 15, fare, 1.0)
        assertTrue(compose.mapView.overlays.filterIsInstance<Polyline>().single().actualPoints.size >= 2)

        tap("1 Pax")
        tap("3 Passengers")
        // The return-trip switch is the only toggleable node on screen.
        compose.onNode(isToggleable()).performClick()
        // Changing the passengers or the return option drops the shown estimate.
        compose.onNode(hasText(" km • ", substring = true)).assertDoesNotExist()
        tap("Estimate")
        compose.waitForText("Estimate ready: pickup → destination → return")
        val (returnKm, returnFare) = estimate()
        // The return leg roughly doubles the distance. The tolerance of 0.15 km covers rounding
        // and a way back that can differ slightly.
        assertEquals(2 * km, returnKm, 0.15)
        // Each passenger beyond the first adds 5 per km: 3 passengers give 15 + 2 × 5 = 25. For
        // example, 16 km gives 10 + 40 + 16 × 25 = 450.
        assertEquals(10 + 40 + returnKm * (15 + 2 * 5), returnFare, 2.0)
    }

    @Test
    fun aRequestedTripWaitsForOffersAndIsCancelledAtOnceWithTheFormReset() {
        compose.waitForText("Pickup")
        field("Pickup").performTextInput("Rosebank Mall")
        field("Destination").performTextInput("Sandton City")
        tap("Estimate")
        compose.waitForText("Request")
        tap("Request")
        compose.waitForText("Trip requested. Waiting for driver offers...")
        compose.waitForText("Waiting for a driver")
        // The service-role query returns this passenger's trips that are still in the requested
        // state.
        val row = TestBackend.service("GET", "trips?passenger_id=eq.${passenger.userId}&status=eq.requested")
        assertTrue(row, row.contains("\"pickup_address\":\"Rosebank Mall\"") && row.contains("\"dropoff_address\":\"Sandton City\""))

        // A trip still waiting for offers is cancelled without a confirmation step.
        tap("Cancel")
        compose.waitForText("Trip cancelled")
        // Cancelling also empties the form.
        assertEquals("", fieldText("Pickup"))
        assertEquals("", fieldText("Destination"))
        compose.onNodeWithText("Waiting for a driver").assertDoesNotExist()
        // "[]" is the empty JSON array: no trip of this passenger is left in any state other than
        // cancelled.
        assertEquals("[]", TestBackend.service("GET", "trips?passenger_id=eq.${passenger.userId}&status=neq.cancelled"))
    }

    @Test
    fun menuOpensMyTripsAndMyProfileAndLogsOut() {
        compose.waitForText("Pickup")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("v1.5.2").assertExists()
        tap("My Trips")
        backFrom("My Trips")
        compose.waitForText("Pickup")

        compose.onNodeWithContentDescription("Menu").performClick()
        tap("My Profile")
        backFrom("My Profile")
        compose.waitForText("Pickup")

        compose.onNodeWithContentDescription("Menu").performClick()
        tap("Logout")
        compose.waitForText("Welcome Back")
        // Logging out clears the saved session, so loading it fails.
        assertFalse(SessionManager.loadSession(compose.activity))
    }

    private companion object {
        val places = mapOf(
            "Rosebank Mall" to GeoPoint(-26.1458, 28.0436),
            "Rosebank Station" to GeoPoint(-26.1449, 28.0424),
            "Melrose Arch" to GeoPoint(-26.1319, 28.0683),
            "Wanderers Stadium" to GeoPoint(-26.1290, 28.0565),
            "Sandton City" to GeoPoint(-26.1076, 28.0567),
            "Zoo Lake" to GeoPoint(-26.1580, 28.0300),
        )
    }
}
