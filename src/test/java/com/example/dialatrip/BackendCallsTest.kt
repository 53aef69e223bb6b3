/*
 * Checks the session's token refresh rules and several API objects against TestBackend's local
 * server under Robolectric. Each test runs its suspending calls inside runBlocking and asserts on
 * the Result objects they return, reading failure text through exceptionOrNull. SessionManager
 * holds the saved tokens for every test, so each test that needs a session signs in a new
 * passenger first and does not rely on test order. The route test needs no session.
 */
package com.example.dialatrip

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The session's refresh rules and the first commit's API objects against the stand-in backend.
 */
@RunWith(RobolectricTestRunner::class)
class BackendCallsTest {
    /**
     * Application context that sign-in and saveLoginSession use to store the session.
     */
    private lateinit var context: Context

    @Before
    fun setUp() {
        // This bare read of TestBackend.server is kept only for its side effect, so the server
        // object is set up before any test body uses it.
        TestBackend.server
        context = ApplicationProvider.getApplicationContext()
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedOnceAndTheCallRetried() = runBlocking {
        val login = TestBackend.signInNewPassenger(context)
        // Invalidates the saved access token, so the next call can only succeed by refreshing it.
        TestBackend.server.expireAccessTokens()

        val status = SafetyApi.getEmergencySafetyPinStatus("passenger")

        // The error message is passed as the assertion message, so a failure shows why the call
        // failed.
        assertTrue(status.exceptionOrNull()?.message, status.isSuccess)
        // A successful refresh must have replaced both the access token and the refresh token.
        assertNotEquals(login.accessToken, SessionManager.accessToken)
        assertNotEquals(login.refreshToken, SessionManager.refreshToken)
    }

    @Test
    fun aRefreshWithinThirtySecondsReusesTheNewTokenAndAReusedTokenAfterLoginFails() = runBlocking {
        val login = TestBackend.signInNewPassenger(context)

        // force = true refreshes even though the access token is still valid.
        val refreshed = SessionManager.refreshAccessToken(force = true).getOrThrow()
        val rotatedRefreshToken = SessionManager.refreshToken
        // A second forced refresh right after the first must return the same access token.
        assertEquals(refreshed, SessionManager.refreshAccessToken(force = true).getOrThrow())
        // The second forced refresh did not spend the rotated token.
        assertTrue(AuthApi.refreshSession(rotatedRefreshToken).isSuccess)

        // A login closes the window: a refresh token already used elsewhere is refused.
        SessionManager.saveLoginSession(context, login.user!!.id!!, login.user!!.email!!, login.accessToken!!, login.refreshToken!!)
        // The restored login refresh token was already spent by the first refresh, so the server
        // refuses it.
        val reused = SessionManager.refreshAccessToken(force = true)
        assertTrue(reused.exceptionOrNull()?.message.orEmpty().contains("Already Used"))
        // A refused refresh leaves the stored refresh token as it was.
        assertEquals(login.refreshToken, SessionManager.refreshToken)
    }

    @Test
    fun withoutTokensNoRequestIsMade() = runBlocking {
        val login = TestBackend.signInNewPassenger(context)
        // With both tokens empty, the call fails locally with this message.
        SessionManager.saveLoginSession(context, login.user!!.id!!, login.user!!.email!!, "", "")
        assertEquals("No active session found", SafetyApi.getEmergencySafetyPinStatus("passenger").exceptionOrNull()?.message)

        // A valid access token with an empty refresh token only fails once the access token
        // expires and a refresh is needed.
        SessionManager.saveLoginSession(context, login.user!!.id!!, login.user!!.email!!, login.accessToken!!, "")
        TestBackend.server.expireAccessTokens()
        assertEquals("No refresh token available", SafetyApi.getEmergencySafetyPinStatus("passenger").exceptionOrNull()?.message)
    }

    @Test
    fun safetyCallsCheckLocallyThenCarryTheServersMessages() = runBlocking {
        TestBackend.signInNewPassenger(context)
        // A description of only spaces is rejected, while the same call succeeds when the text
        // around it is padded with spaces.
        assertEquals("Please enter a description", SafetyApi.createReport("passenger", null, "   ").exceptionOrNull()?.message)
        assertTrue(SafetyApi.createReport("passenger", null, " Driver was rude ").isSuccess)

        val event = SafetyApi.createEmergencyEvent(
            activatedRole = "passenger", tripId = null, initiatorName = "Ann", initiatorPhone = null,
            passengerName = "Ann", passengerPhone = null, passengerLat = -26.2, passengerLng = 28.0,
            passengerAccuracyM = 5.0, driverName = null, driverPhone = null, driverLat = null, driverLng = null,
            driverAccuracyM = null, vehicleMake = null, vehicleModel = null, vehicleColor = null,
            vehicleRegistration = null, emergencyContactName = null, emergencyContactPhone = "+27820000000",
        ).getOrThrow()
        // The public emergency link carries the event's token.
        assertTrue(event.emergencyUrl.contains(event.emergencyToken))
        assertTrue(SafetyApi.updateEmergencyLocation(event.emergencyId, "passenger", -26.21, 28.01, null).isSuccess)

        // Cancelling before any PIN is set fails, and a blank reason is rejected with its own
        // message.
        val noPin = SafetyApi.cancelEmergencyEvent(event.emergencyId, "passenger", "Safe now", null, "1234")
        assertTrue(noPin.exceptionOrNull()?.message.orEmpty().contains("PIN not set"))
        assertEquals("Please select a reason", SafetyApi.cancelEmergencyEvent(event.emergencyId, "passenger", " ", null, "1234").exceptionOrNull()?.message)

        assertTrue(SafetyApi.setEmergencySafetyPins("passenger", "1357", null).getOrThrow().hasCancelPin)
        assertTrue(SafetyApi.cancelEmergencyEvent(event.emergencyId, "passenger", "Safe now", null, "9999").isFailure)
        // 7531, the cancel PIN's digits in reverse, still cancels locally but leaves public
        // tracking active. Only the real PIN below also stops tracking.
        val duress = SafetyApi.cancelEmergencyEvent(event.emergencyId, "passenger", "Safe now", null, "7531").getOrThrow()
        assertTrue(duress.localCancelled && duress.publicTrackingActive)
        val cancelled = SafetyApi.cancelEmergencyEvent(event.emergencyId, "passenger", "Safe now", null, "1357").getOrThrow()
        assertTrue(cancelled.localCancelled && !cancelled.publicTrackingActive)
    }

    @Test
    fun driverProfilesTheirPhotosAndNearbyAvailableDrivers() = runBlocking {
        TestBackend.signInNewPassenger(context)
        val email = TestBackend.uniqueEmail()
        TestBackend.service(
            "POST", "driver_safety_profiles",
            """{"email":"$email","full_name":"Sam Driver","vehicle_photo_url":"cars/sam.jpg","profile_photo_url":""}""",
        )
        val profile = DriverProfileApi.getDriverSafetyProfile(email).getOrThrow()!!
        // A relative photo path becomes a public storage URL under the server's base URL, and an
        // empty photo path becomes null.
        assertEquals("${TestBackend.server.baseUrl()}/storage/v1/object/public/driver-public/cars/sam.jpg", profile.vehiclePhotoUrl)
        assertNull(profile.profilePhotoUrl)
        // An unknown email returns success with a null profile, not a failure.
        assertNull(DriverProfileApi.getDriverSafetyProfile("nobody@example.com").getOrThrow())

        val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val fresh = iso.format(Date())
        // The stale timestamp is nine hours old.
        val stale = iso.format(Date(System.currentTimeMillis() - 9 * 60 * 60 * 1000L))
        // The random latitude keeps this test's drivers apart from rows that other runs left on
        // the same server.
        val lat = -33.9 + Math.random() // a place of this test's own
        fun driver(id: String, dLat: Double, available: Boolean, at: String) = TestBackend.service(
            "POST", "driver_profiles",
            """{"id":"$id","is_available":$available,"availability_lat":$dLat,"availability_lng":18.4,"availability_updated_at":"$at"}""",
        )
        val near = "near-${System.nanoTime()}"
        // Only the first driver should match the 5 km search. It sits 0.01 degrees north, about
        // 1.1 km, while the next is about 55 km away, one has a stale timestamp and one is
        // unavailable.
        driver(near, lat + 0.01, true, fresh)
        driver("far-${System.nanoTime()}", lat + 0.5, true, fresh)
        driver("stale-${System.nanoTime()}", lat, true, stale)
        driver("off-${System.nanoTime()}", lat, false, fresh)

        val nearby = NearbyDriversApi.getNearbyAvailableDrivers(lat, 18.4, 5.0).getOrThrow()
        assertEquals(listOf(near), nearby.map { it.id })
    }

    @Test
    fun aRouteIsReadIntoPointsAndSpokenSteps() = runBlocking {
        val route = OsrmApi.getDrivingRoute(-26.20, 28.04, -26.10, 28.05).getOrThrow()

        // The two points are 0.1 degrees of latitude apart, about 11 km, so the road distance must
        // fall between 10 and 13 km.
        assertTrue(route.distanceMeters in 10_000.0..13_000.0)
        // The duration must match 40 km/h within one second. For example, 12,000 m gives 12 / 40 *
        // 3600 = 1080 s.
        assertEquals(route.distanceMeters / 1000.0 / 40.0 * 3600.0, route.durationSeconds, 1.0)
        assertEquals(-26.20 to 28.04, route.routePoints.first())
        assertEquals("depart", route.steps.first().maneuverType)
        assertEquals("Arrive at destination", route.steps.last().instruction)
        assertFalse(route.steps.any { it.instruction.isBlank() })
    }
}
