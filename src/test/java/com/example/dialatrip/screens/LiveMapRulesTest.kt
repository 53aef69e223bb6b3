package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.dialatrip.OsrmApi
import com.example.dialatrip.TestBackend
import com.example.dialatrip.stubs.ShadowGeocoderStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveMapRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var mapView: MapView

    private val pickup = mutableStateOf("Rosebank Mall")
    private val pitStop = mutableStateOf("")
    private val pitStop2 = mutableStateOf("")
    private val destination = mutableStateOf("Sandton City")
    /**
     * The slots come in latitude/longitude pairs: 0–1 pickup, 2–7 the three pit stops, 8–9
     * destination. They start null, so the estimate geocodes the text, and any point it fills
     * stays for the next call.
     */
    private val coordinates = List(10) { mutableStateOf<Double?>(null) }
    private val pitStopCount = mutableStateOf(0)
    private val isReturnTrip = mutableStateOf(false)
    private val requestType = mutableStateOf("passenger")
    private val passengerCount = mutableStateOf(1)
    private val isEstimating = mutableStateOf(false)
    private val isEstimated = mutableStateOf(false)
    private val status = mutableStateOf("")
    private val distanceKm = mutableDoubleStateOf(0.0)
    private val durationMinutes = mutableDoubleStateOf(0.0)
    private val fare = mutableDoubleStateOf(0.0)
    private val ratePerKm = mutableDoubleStateOf(0.0)
    /**
     * The route refresh key, driver point and timestamp are set by hand below to check that every
     * change handler clears them.
     */
    private val routeRefreshKey = mutableStateOf("")
    private val routeDriverLat = mutableDoubleStateOf(0.0)
    private val routeDriverLng = mutableDoubleStateOf(0.0)
    private val routeRefreshAtMs = mutableStateOf(0L)

    @Before
    fun setUp() {
        // Reading server first starts the stub before any app class reads its settings.
        TestBackend.server
        TestBackend.signInNewPassenger(context)
        TestBackend.service("DELETE", "pricing_settings")
        // One pricing row with known rates (license 10, base 40, per-km rates 15, 5 and 8) makes
        // the fare checks exact.
        TestBackend.service(
            "POST", "pricing_settings",
            """{"license_payment_fare":10,"base_fare":40,"rate_per_km_passenger":15,"rate_per_km_extra_passenger":5,"rate_per_km_small_parcel":8}"""
        )
        ShadowGeocoderStandIn.addPlace("Rosebank Mall", -26.1458, 28.0436)
        ShadowGeocoderStandIn.addPlace("Melrose Arch", -26.1319, 28.0683)
        ShadowGeocoderStandIn.addPlace("Wanderers Stadium", -26.1290, 28.0565)
        ShadowGeocoderStandIn.addPlace("Sandton City", -26.1076, 28.0567)
        mapView = MapView(context)
    }

    /**
     * isEstimating is set first, as the screen would before calling, so the tests can check that a
     * refused estimate clears it again.
     */
    private fun estimate() = runBlocking {
        isEstimating.value = true
        estimateRoute(
            myLocationLat = coordinates[0], myLocationLng = coordinates[1],
            pitStopLat = coordinates[2], pitStopLng = coordinates[3],
            pitStop2Lat = coordinates[4], pitStop2Lng = coordinates[5],
            pitStop3Lat = coordinates[6], pitStop3Lng = coordinates[7],
            destinationLat = coordinates[8], destinationLng = coordinates[9],
            context = context, myLocation = pickup, isEstimatingRoute = isEstimating, statusMessage = status,
            selectedPitStopCount = pitStopCount, pitStop = pitStop, pitStop2 = pitStop2, pitStop3 = mutableStateOf(""),
            myDestination = destination, isReturnTrip = isReturnTrip, estimatedDistanceKm = distanceKm,
            estimatedDurationMinutes = durationMinutes, selectedRequestType = requestType,
            selectedPassengerCount = passengerCount, ratePerKmUsed = ratePerKm, estimatedFare = fare,
            mapView = mapView, nearbyDriverMarkers = emptyList(), isRouteEstimated = isEstimated
        )
    }

    /**
     * This sums the router's distance over consecutive pairs; three points give two legs. Using
     * the same router as the estimate makes the expected distance match to the metre.
     */
    private fun legMeters(vararg places: Pair<Double, Double>): Double = runBlocking {
        places.toList().zipWithNext().sumOf { (from, to) ->
            OsrmApi.getDrivingRoute(from.first, from.second, to.first, to.second).getOrThrow().distanceMeters
        }
    }

    @Test
    fun fareIsLicensePlusBasePlusKmAtTheRateOfTheRequestTypeAndPassengers() {
        // The distance is a single leg, pickup straight to destination, since no stops are set
        // here.
        val km = legMeters(-26.1458 to 28.0436, -26.1076 to 28.0567) / 1000.0
        // The rate depends on the request type: 15 for one passenger; 25 for three passengers (15
        // + 2 × 5 extra); "Single and Pickup" is priced like a passenger at 15; a small parcel is
        // 8 whatever the passenger count.
        for ((type, passengers, rate) in listOf(
            Triple("passenger", 1, 15.0), Triple("passenger", 3, 25.0),
            Triple("Single and Pickup", 1, 15.0), Triple("small_parcel", 3, 8.0)
        )) {
            requestType.value = type
            passengerCount.value = passengers
            estimate()
            assertTrue(status.value, isEstimated.value)
            assertEquals(type, rate, ratePerKm.doubleValue, 1e-9)
            // For example, 5 km at rate 25 gives 10 + 40 + 125 = 175.
            assertEquals(type, 10 + 40 + km * rate, fare.doubleValue, 1e-6)
        }
    }

    @Test
    fun estimateCoversEveryStopAndTheReturnLegAndStopsAtAStopItCannotPlace() {
        pitStopCount.value = 2
        pitStop.value = "Melrose Arch"
        estimate()
        // Two stops are selected but the second is blank, so the estimate refuses to start.
        assertEquals("Fill in all selected Pit Stops before estimating.", status.value)
        // Neither an estimate nor the busy flag is left behind.
        assertFalse(isEstimating.value || isEstimated.value)

        pitStop2.value = "Nowhere Known"
        estimate()
        // An unknown second stop stops the estimate, and the message names that stop.
        assertEquals("Could not find Pit Stop 2. Try a fuller address or use the map pin.", status.value)
        // Stop 1 was geocoded before the failure, and its point is kept in its slot.
        assertEquals(-26.1319, coordinates[2].value!!, 1e-9)

        pitStop2.value = "Wanderers Stadium"
        isReturnTrip.value = true
        estimate()
        // The expected distance covers pickup, both stops, the destination and back to pickup:
        // four legs.
        val meters = legMeters(
            -26.1458 to 28.0436, -26.1319 to 28.0683, -26.1290 to 28.0565, -26.1076 to 28.0567, -26.1458 to 28.0436
        )
        assertTrue(isEstimated.value)
        assertEquals("Estimate ready: pickup → 2 stop(s) → destination → return", status.value)
        assertEquals(meters / 1000.0, distanceKm.doubleValue, 1e-6)
        // Four pins: pickup, two stops and the destination, with one route line.
        assertEquals(4, mapView.overlays.count { it is Marker })
        assertEquals(1, mapView.overlays.count { it is Polyline })
    }

    @Test
    fun changingTheRouteOrTheRequestDropsTheEstimateButKeepsThePins() {
        // Each lambda is one change handler: retyping the same destination text, flipping the
        // return trip, and choosing the last request option.
        val resets = listOf<() -> Unit>(
            {
                DestinationTextChange(
                    destination, coordinates[8], coordinates[9], mutableStateOf<String?>(null), isEstimated, distanceKm,
                    durationMinutes, fare, ratePerKm, routeRefreshKey, routeDriverLat, routeDriverLng, routeRefreshAtMs,
                    mapView
                )("Sandton City")
            },
            {
                ReturnTripToggle(
                    isReturnTrip, isEstimated, distanceKm, durationMinutes, fare, ratePerKm, routeRefreshKey,
                    routeDriverLat, routeDriverLng, routeRefreshAtMs, mapView, status
                )()
            },
            {
                PassengerRequestOptionSelected(
                    PassengerRequestOptions.last(), mutableStateOf(true), requestType, passengerCount, isEstimated,
                    distanceKm, durationMinutes, fare, ratePerKm, routeRefreshKey, routeDriverLat, routeDriverLng,
                    routeRefreshAtMs, mapView, status
                )()
            },
        )
        // Two passengers are set here so the last check can show that choosing the last option
        // keeps this count.
        passengerCount.value = 2
        for (reset in resets) {
            estimate()
            routeRefreshKey.value = "trip|accepted"
            routeRefreshAtMs.value = 5L
            // Each round begins from a complete estimate with a drawn route.
            assertTrue(isEstimated.value && mapView.overlays.any { it is Polyline })
            reset()
            assertFalse(isEstimated.value)
            // The sum is 0, so fare, distance and rate are all back to zero.
            assertEquals(0.0, fare.doubleValue + distanceKm.doubleValue + ratePerKm.doubleValue, 0.0)
            assertEquals("" to 0L, routeRefreshKey.value to routeRefreshAtMs.value)
            assertFalse(mapView.overlays.any { it is Polyline })
            // The pickup and destination pins stay; only the route line goes.
            assertEquals(2, mapView.overlays.count { it is Marker })
        }
        // The last option sets the small_parcel type and leaves the passenger count at 2.
        assertEquals("small_parcel" to 2, requestType.value to passengerCount.value)
    }

    @Test
    fun onlyATripStillWaitingForOffersIsCancelledWithoutConfirmation() {
        // Only a trip in the "requested" state is cancelled without asking; every later state
        // shown here needs confirmation.
        assertFalse(cancelNeedsConfirmation("requested"))
        for (status in listOf("accepted", "on_the_way", "pickup_reached", "in_progress")) {
            assertTrue(status, cancelNeedsConfirmation(status))
        }
    }
}
