/*
 * Drives the passenger's live-map trip screen under Robolectric, with the driver's side written
 * straight into backend tables through TestBackend.service. The passenger rule runs first. It
 * grants location permissions, creates one trip through TripsApi and seeds a verified driver
 * profile, so the activity starts with that trip already requested. Each test then changes trip or
 * offer rows and waits for the screen to follow, checking map overlays, location service intents
 * and the rows themselves. The helpers read the lateinit trip, which is set only inside the rule,
 * so they must not run before it.
 */
package com.example.dialatrip.screens

import android.Manifest
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.espresso.Espresso
import com.example.dialatrip.SignedInPassenger
import com.example.dialatrip.TestBackend
import com.example.dialatrip.TestTrips
import com.example.dialatrip.TripsApi
import com.example.dialatrip.mainActivityComposeRule
import com.example.dialatrip.mapView
import com.example.dialatrip.notifications.PassengerLocationService
import com.example.dialatrip.waitForText
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A requested trip is waiting when the app starts; the drivers' side comes in through the stand-in's tables. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveMapTripTest {
    /**
     * Six characters of a random UUID give each test instance its own seeded email addresses.
     */
    private val tag = UUID.randomUUID().toString().take(6)
    private val sipho = "sipho-$tag@example.com"
    private lateinit var trip: TripsApi.TripItem
    /**
     * This lambda runs before the activity starts because the chain below puts it outside the
     * compose rule, so the trip it creates is the one the screen shows at launch.
     */
    private val passenger = SignedInPassenger { context ->
        shadowOf(context as android.app.Application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.FOREGROUND_SERVICE_LOCATION,
        )
        trip = runBlocking { TripsApi.createTrip(TestTrips.request()).getOrThrow() }
        TestBackend.service(
            "POST", "driver_safety_profiles",
            """{"email":"$sipho","full_name":"Sipho Driver","phone":"0825550101","vehicle_make":"Toyota",
            "vehicle_model":"Corolla","vehicle_registration":"GP 123-456","verification_status":"verified",
            "profile_photo_url":"photos/sipho.jpg","vehicle_photo_url":"photos/corolla.jpg"}"""
        )
    }
    private val compose = mainActivityComposeRule()

    /**
     * outerRule(passenger).around(compose) signs in and seeds data before the activity launches,
     * and wraps the activity's whole lifetime.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(passenger).around(compose)

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Returns the trip row as raw JSON text, and tests check it with substring contains, so the
     * exact key and value spelling in the backend output matters.
     */
    private fun tripRow(): String = TestBackend.service("GET", "trips?id=eq.${trip.id}")

    /**
     * Writes the status and driver fields onto the trip in one PATCH, with a fresh driver_id on
     * each call; the live lat and lng give the map a position for the driver marker.
     */
    private fun driverComes(status: String) = TestBackend.service(
        "PATCH", "trips?id=eq.${trip.id}",
        """{"status":"$status","driver_id":"${UUID.randomUUID()}","driver_email":"$sipho","driver_full_name":"Sipho Driver",
        "driver_live_lat":-26.19,"driver_live_lng":28.04}"""
    )

    /**
     * Posts a pending offer and returns its id, cut from the response text between the first
     * "id":" and the next quote. The leading quote in the search keeps trip_id and driver_id from
     * matching. If the key were absent, substringAfter would return the whole text.
     */
    private fun offer(driver: String, email: String, fare: Int, offeredAt: String): String = TestBackend.service(
        "POST", "trip_offers",
        """{"trip_id":"${trip.id}","driver_id":"${UUID.randomUUID()}","driver_email":"$email","driver_full_name":"$driver",
        "offered_fare":$fare,"eta_minutes":6,"vehicle_make":"Toyota","vehicle_model":"Corolla","status":"pending","offered_at":"$offeredAt"}"""
    ).substringAfter("\"id\":\"").substringBefore("\"")

    /**
     * Drains Robolectric's record of started services. Each nextStartedService call removes one
     * intent and the sequence stops at null, so a later call sees only services started since the
     * previous one.
     */
    private fun startedServices(): List<Intent> {
        val application = compose.activity.application
        return generateSequence { shadowOf(application).nextStartedService }.toList()
    }

    @Test
    fun offersAreBrowsedBySwipeAndButtonsAndOneIsChosen() {
        // Two offers are posted with offered_at one minute apart, and the card counter shows the
        // earlier one as offer 1 of 2.
        offer("Thandi First", "thandi-$tag@example.com", 210, "2026-01-01T10:00:00Z")
        val chosen = offer("Sipho Driver", sipho, 190, "2026-01-01T10:01:00Z")
        compose.waitForText("Driver offer 1 of 2")
        compose.onNodeWithText("Thandi First").assertExists()
        tap("Next")
        compose.waitForText("Driver offer 2 of 2")
        compose.onNodeWithText("R190.00").assertExists()
        compose.waitForText("verified", substring = true)
        tap("Previous")
        compose.waitForText("Driver offer 1 of 2")
        // The swipe starts 150 px past the node's right edge and ends 150 px past its left edge,
        // so it spans the whole card; like Next, it moves from offer 1 to offer 2.
        compose.onNodeWithText("Driver offer 1 of 2").performTouchInput { swipeLeft(startX = right + 150f, endX = left - 150f) }
        compose.waitForText("Driver offer 2 of 2")

        // Choosing the second offer must store its id as selected_offer_id, which is checked
        // against the id that offer() parsed.
        tap("Choose")
        compose.waitForText("Driver: Sipho Driver")
        compose.waitForText("Accepted")
        assertTrue(tripRow().contains("\"selected_offer_id\":\"$chosen\""))
    }

    @Test
    fun theActiveTripShowsStatusDriverRouteAndEtaWhileThePassengerLocationIsSent() {
        compose.waitForText("Waiting for a driver")
        // Moving the trip to on_the_way with a driver position should bring up a driver marker, a
        // route polyline and an ETA line.
        driverComes("on_the_way")
        compose.waitForText("On the way")
        // The marker is matched by its title, which is the driver's full name from the PATCH,
        // polling for up to 15 seconds.
        compose.waitUntil(15_000) { compose.mapView.overlays.filterIsInstance<Marker>().any { it.title == "Sipho Driver" } }
        assertTrue(compose.mapView.overlays.filterIsInstance<Polyline>().isNotEmpty())
        compose.waitUntil(15_000) {
            // Any text node matching "ETA <digits> min" passes; the node's text list is joined
            // before the regex runs.
            compose.onAllNodes(hasText("ETA ", substring = true)).fetchSemanticsNodes()
                .any { Regex("""ETA \d+ min""").containsMatchIn(it.config[SemanticsProperties.Text].joinToString()) }
        }
        // The last started service must be the passenger location service, and it must carry the
        // trip id as extra_trip_id.
        val started = startedServices().last()
        assertEquals(PassengerLocationService::class.java.name, started.component!!.className)
        assertEquals(trip.id, started.getStringExtra("extra_trip_id"))

        // Completing the trip from the backend should stop location sending, reset the form and
        // clear the trip overlays.
        TestBackend.service("PATCH", "trips?id=eq.${trip.id}", """{"status":"completed"}""")
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("On the way")).fetchSemanticsNodes().isEmpty() }
        // startedServices() was drained at the earlier check, so last() here is a service start
        // made after completion, and it must carry the stop action.
        assertEquals("com.example.dialatrip.notifications.STOP_PASSENGER_LOCATION", startedServices().last().action)
        compose.waitForText("Trip ended")
        val pickup = compose.onNode(hasSetTextAction() and hasText("Pickup")).fetchSemanticsNode()
        assertEquals("", pickup.config[SemanticsProperties.EditableText].text)
        // The route and the pickup, destination and driver markers must all be gone; markers with
        // other titles may remain.
        assertTrue(compose.mapView.overlays.none { it is Polyline || it is Marker && it.title in listOf("Pickup", "Destination", "Sipho Driver") })
        compose.onNodeWithText("Estimate").assertExists()
    }

    @Test
    fun theDriverProfilePanelShowsTheDriverAndEnlargesThePhotos() {
        driverComes("accepted")
        compose.waitForText("Driver: Sipho Driver")
        tap("Driver: Sipho Driver")
        compose.waitForText("Driver Profile")
        compose.waitForText("Toyota • Corolla • GP 123-456")

        // Each photo opens an enlarged view that Back closes, and the driver photo's view is
        // checked gone before the vehicle photo is opened.
        compose.onNodeWithContentDescription("Driver photo").performClick()
        compose.onNodeWithContentDescription("Driver Profile Pic").assertExists()
        Espresso.pressBack()
        compose.onNodeWithContentDescription("Driver Profile Pic").assertDoesNotExist()
        compose.onNodeWithContentDescription("Vehicle photo").performClick()
        compose.onNodeWithContentDescription("Vehicle Pic").assertExists()
        Espresso.pressBack()

        tap("Close")
        compose.onNodeWithText("Driver Profile").assertDoesNotExist()
    }

    @Test
    fun anAcceptedTripIsCancelledOnlyAfterConfirmationAndTheFormIsReset() {
        driverComes("accepted")
        compose.waitForText("Accepted")
        // The first Cancel is declined with No, so the dialog closes and the row stays accepted;
        // the second Cancel goes through with Yes, Cancel.
        tap("Cancel")
        compose.waitForText("Cancel Trip?")
        tap("No")
        compose.onNodeWithText("Cancel Trip?").assertDoesNotExist()
        assertTrue(tripRow().contains("\"status\":\"accepted\""))

        tap("Cancel")
        tap("Yes, Cancel")
        compose.waitForText("Trip cancelled")
        assertTrue(tripRow().contains("\"status\":\"cancelled\""))
        compose.onNodeWithText("Accepted").assertDoesNotExist()
        // After cancelling, the Pickup field is found by its label and must hold empty editable
        // text.
        val pickup = compose.onNode(hasSetTextAction() and hasText("Pickup")).fetchSemanticsNode()
        assertEquals("", pickup.config[SemanticsProperties.EditableText].text)
    }
}
