/*
 * Runs PassengerLocationService under Robolectric with simulated GPS fixes and checks, through the
 * test backend, where each position is stored and when the service stops itself. Each test signs
 * in a passenger and creates a trip or an emergency through the API. It then starts the service
 * with startService, moves with moveTo and polls with eventually until the backend or the service
 * shows the result.
 */
package com.example.dialatrip

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import com.example.dialatrip.notifications.PassengerLocationService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * J31: the service sends the passenger's position for the trip or the emergency, and stops when
 * either is over.
 */
@RunWith(RobolectricTestRunner::class)
class PassengerLocationServiceTest {
    private lateinit var context: Application

    @Before
    fun setUp() {
        TestBackend.server
        context = ApplicationProvider.getApplicationContext()
        // Granted before any service starts, so the service runs with location access as on a
        // device where the passenger allowed it.
        shadowOf(context).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.FOREGROUND_SERVICE_LOCATION,
        )
    }

    private fun startService(tripId: String?, emergencyId: String?, emergencyUntilMs: Long): ServiceController<PassengerLocationService> {
        // Robolectric records the intent that PassengerLocationService.start sends instead of
        // starting the service. That intent is then replayed into a service that is built, created
        // and sent one start command with flags 0 and start id 1.
        PassengerLocationService.start(context, tripId, emergencyId, emergencyUntilMs)
        val intent: Intent = shadowOf(context).nextStartedService
        return Robolectric.buildService(PassengerLocationService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Pushes one GPS fix, 6 m accurate and stamped with the current time, through the shadow
     * LocationManager.
     */
    private fun moveTo(lat: Double, lng: Double) {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 6f
            time = System.currentTimeMillis()
        })
    }

    /**
     * Polls for up to 10 seconds, draining the main looper and sleeping 100 ms between checks;
     * when time runs out, the assertion fails with what as its message.
     */
    private fun eventually(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue(what, System.currentTimeMillis() < deadline)
            shadowOf(android.os.Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }

    @Test
    fun theTripPositionIsSentUntilTheTripIsOver() {
        TestBackend.signInNewPassenger(context)
        val trip = runBlocking { TripsApi.createTrip(TestTrips.request()).getOrThrow() }
        val service = startService(trip.id, null, 0L)

        moveTo(-26.111, 28.05)
        eventually("position stored") { TestBackend.service("GET", "trips?id=eq.${trip.id}").contains("-26.111") }

        // Once the trip is cancelled, the next fix must make the service stop itself.
        runBlocking { TripsApi.cancelTrip(trip.id).getOrThrow() }
        moveTo(-26.112, 28.05)
        eventually("service stopped") { shadowOf(service.get()).isStoppedBySelf }
    }

    @Test
    fun anEmergencyIsTrackedUntilItsEndTime() {
        TestBackend.signInNewPassenger(context)
        val event = runBlocking {
            SafetyApi.createEmergencyEvent(
                activatedRole = "passenger", tripId = null, initiatorName = null, initiatorPhone = null,
                passengerName = null, passengerPhone = null, passengerLat = null, passengerLng = null,
                passengerAccuracyM = null, driverName = null, driverPhone = null, driverLat = null, driverLng = null,
                driverAccuracyM = null, vehicleMake = null, vehicleModel = null, vehicleColor = null,
                vehicleRegistration = null, emergencyContactName = null, emergencyContactPhone = null,
            ).getOrThrow()
        }
        // The emergency ends 3 seconds from now, so the service must still be running right after
        // the first stored fix and stop on its own later.
        val service = startService(null, event.emergencyId, System.currentTimeMillis() + 3_000)

        moveTo(-33.921, 18.42)
        eventually("emergency position stored") {
            TestBackend.service("GET", "emergency_locations?emergency_id=eq.${event.emergencyId}").contains("-33.921")
        }
        assertTrue(!shadowOf(service.get()).isStoppedBySelf)
        eventually("service stopped after the end time") { shadowOf(service.get()).isStoppedBySelf }

        // Started again for the ended emergency, it is told to stop, not started in the foreground.
        PassengerLocationService.start(context, null, event.emergencyId, System.currentTimeMillis() - 1)
        assertEquals("com.example.dialatrip.notifications.STOP_PASSENGER_LOCATION", shadowOf(context).nextStartedService.action)
    }
}
