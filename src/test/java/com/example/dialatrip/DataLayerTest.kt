/*
 * Exercises the API objects directly against the test backend, with no screen involved. Each test
 * signs in a new passenger first, then drives one flow through the API and checks what the backend
 * returns. Where a step belongs to a driver or another party, the test writes those rows itself
 * through TestBackend.service. Examples are posting offers, moving a trip to dropoff or rating the
 * passenger. setUp starts the backend and fetches the application context before each test.
 */
package com.example.dialatrip

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The API objects the screens call, against the stand-in backend.
 */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        // Read only for its side effect of starting the backend, the same way the launch rules in
        // MainActivityLaunch start it.
        TestBackend.server
        context = ApplicationProvider.getApplicationContext()
    }

    /**
     * Inserts a pending offer for the trip from driver drv-<name> through the service endpoint,
     * then pulls the new row's id out of the returned JSON with a regex; the !! fails the test if
     * no id comes back.
     */
    private fun offer(tripId: String, name: String, fare: Double, at: String): String =
        Regex("\"id\":\"([^\"]+)\"").find(
            TestBackend.service(
                "POST", "trip_offers",
                """{"trip_id":"$tripId","driver_id":"drv-$name","driver_full_name":"$name","offered_fare":$fare,"offered_at":"$at","status":"pending"}""",
            )
        )!!.groupValues[1]

    @Test
    fun aChosenOfferRejectsTheOthersAndThePaidTripIsRatedOnce() = runBlocking {
        val userId = TestBackend.signInNewPassenger(context).user!!.id!!
        val trip = TripsApi.createTrip(TestTrips.request()).getOrThrow()
        assertEquals("requested", trip.status)
        assertTrue(trip.hasPitStop)
        // A second trip request while this one is still open is refused.
        assertTrue(TripsApi.createTrip(TestTrips.request()).isFailure)

        val late = offer(trip.id, "Late", 250.0, "2026-01-01T10:05:00+00:00")
        val early = offer(trip.id, "Early", 240.0, "2026-01-01T10:01:00+00:00")
        // Offers come back ordered by offered_at, not by insertion, so the Early offer is listed
        // first although it was posted second.
        assertEquals(listOf(early, late), TripsApi.getTripOffers(trip.id).getOrThrow().map { it.offerId })

        TripsApi.selectTripOffer(trip.id, late, userId).getOrThrow()
        // Choosing one offer leaves no pending offers, and choosing another one afterwards fails.
        assertTrue(TripsApi.getTripOffers(trip.id).getOrThrow().isEmpty())
        assertTrue(TripsApi.selectTripOffer(trip.id, early, userId).isFailure)
        val accepted = TripsApi.getActiveTrip(userId).getOrThrow()!!
        assertEquals("accepted" to "Late", accepted.status to accepted.driverFullName)
        // The accepted trip takes the chosen offer's fare of 250 as its estimate, not the other
        // offer's 240.
        assertEquals(250.0, accepted.estimatedFare, 0.0)

        assertTrue(TripsApi.enableTripSharing(trip.id).getOrThrow().shareUrl!!.isNotBlank())
        TripsApi.disableTripSharing(trip.id).getOrThrow()
        // Sharing returns a non-blank link, and after disabling it the active trip reports
        // shareEnabled as false.
        assertFalse(TripsApi.getActiveTrip(userId).getOrThrow()!!.shareEnabled)

        // A direct payment attempted while the trip is only accepted fails.
        assertTrue(TripsApi.recordTripDirectPayment(trip.id, 250.0).isFailure)
        // Plays the driver's part by patching the trip row straight to dropoff_reached with 3
        // waiting minutes.
        TestBackend.service("PATCH", "trips?id=eq.${trip.id}", """{"status":"dropoff_reached","total_waiting_minutes":3}""")
        // With those 3 waiting minutes the amount due rises from the 250 fare to 256, and that is
        // the amount paid next.
        assertEquals(256.0, TripsApi.getDriverPaymentDetails(trip.id).getOrThrow()!!.amount!!, 0.001)
        TripsApi.recordTripDirectPayment(trip.id, 256.0).getOrThrow()
        // Once paid, the trip is no longer active.
        assertNull(TripsApi.getActiveTrip(userId).getOrThrow())

        TripsApi.submitTripRating(trip.id, 1).getOrThrow()
        // A trip can be rated only once, so this second rating is refused.
        assertTrue(TripsApi.submitTripRating(trip.id, -1).isFailure)
        // History looked up by user id with an empty email holds just this trip, now completed.
        assertEquals(listOf("completed"), TripsApi.getTripsForPassenger(userId, "").getOrThrow().map { it.status })

        // Writes two ratings of the passenger directly, one of 1 and one of -1, as drivers would.
        TestBackend.service("POST", "trip_ratings", """{"trip_id":"${trip.id}","rated_role":"passenger","rated_id":"$userId","rating":1}""")
        TestBackend.service("POST", "trip_ratings", """{"trip_id":"${trip.id}","rated_role":"passenger","rated_id":"$userId","rating":-1}""")
        val trust = TripsApi.getPassengerTrustSummary(userId).getOrThrow()!!
        // From those rows, the summary shows 1 completed trip and 2 ratings, and 1 positive out of
        // 2 gives 50 percent.
        assertEquals(listOf(1, 2, 50), listOf(trust.completedTrips, trust.totalRatings, trust.positivePercent))
    }

    @Test
    fun aCancelledTripIsRecordedAsThePassengersAndFoundByEmail() = runBlocking {
        val email = TestBackend.uniqueEmail()
        TestBackend.signInNewPassenger(context, email)
        val trip = TripsApi.createTrip(TestTrips.request()).getOrThrow()

        TripsApi.cancelTrip(trip.id).getOrThrow()
        // A trip that is already cancelled can't be cancelled again.
        assertTrue(TripsApi.cancelTrip(trip.id).isFailure)

        // Looked up by email alone, with an empty user id, the history holds this single trip,
        // marked as cancelled by the passenger.
        val history = TripsApi.getTripsForPassenger("", email).getOrThrow().single()
        assertEquals("cancelled" to "passenger", history.status to history.cancelledBy)
    }

    @Test
    fun theProfileIsUpsertedTwiceAndReadBackByIdOrEmail() = runBlocking {
        val email = TestBackend.uniqueEmail()
        val session = TestBackend.signInNewPassenger(context, email)
        val userId = session.user!!.id!!
        val first = ProfilesApi.ProfileUpsertRequest(
            id = userId, email = email, phone = "0820000000", surname = "Dlamini", firstName = "Thandi",
            idNumber = "9001015000080", hasAcceptedTerms = true, profilePhotoUrl = null, idDocumentUrl = null,
            verificationStatus = "pending",
        )
        // The first upsert creates the row; the second, with the same id, updates it with a photo
        // URL.
        ProfilesApi.upsertProfile(first, session.accessToken!!).getOrThrow()
        ProfilesApi.upsertProfile(first.copy(profilePhotoUrl = "https://photos/p.jpg"), session.accessToken!!).getOrThrow()
        // Upserting a row whose id is not the signed-in user's fails under this session's token.
        assertTrue(ProfilesApi.upsertProfile(first.copy(id = "someone-else"), session.accessToken!!).isFailure)

        val byId = PassengerProfileApi.getPassengerProfile(userId, email).getOrThrow()!!
        assertEquals(listOf("Thandi", "0820000000", "https://photos/p.jpg"), listOf(byId.firstName, byId.phoneNumber, byId.profilePhotoUrl))
        // With an empty id the profile is found by email, and an unknown email yields null rather
        // than an error.
        assertEquals("Dlamini", PassengerProfileApi.getPassengerProfile("", email).getOrThrow()!!.surname)
        assertNull(PassengerProfileApi.getPassengerProfile("", "nobody@example.com").getOrThrow())

        // No emergency contact is set at first; once set it reads back, and the profile read
        // afterwards is unchanged.
        assertNull(EmergencyContactApi.getEmergencyContact().getOrThrow())
        EmergencyContactApi.updateEmergencyContact("+27821234567").getOrThrow()
        assertEquals("+27821234567", EmergencyContactApi.getEmergencyContact().getOrThrow())
        assertEquals("Thandi", PassengerProfileApi.getPassengerProfile(userId, email).getOrThrow()!!.firstName)
    }

    @Test
    fun theCancelPinIsSetThenChangedOnlyWithTheCurrentOne() = runBlocking {
        TestBackend.signInNewPassenger(context)
        assertFalse(EmergencySafetyPinSetupApi.getStatus().getOrThrow().hasCancelPin)

        // The new PIN and its confirmation differ, so this fails.
        assertTrue(EmergencyPinApi.updatePinSettings("", "2468", "2469").isFailure)
        // While no PIN is set yet, an empty current PIN is accepted.
        EmergencyPinApi.updatePinSettings("", "2468", "2468").getOrThrow()
        // Changing the PIN needs the current one, so a wrong current PIN fails and the right one
        // succeeds.
        assertTrue(EmergencyPinApi.updatePinSettings("1111", "1357", "1357").isFailure)
        EmergencyPinApi.updatePinSettings("2468", "1357", "1357").getOrThrow()

        assertTrue(EmergencySafetyPinSetupApi.getStatus().getOrThrow().hasCancelPin)
    }

    @Test
    fun anUploadedPhotoIsServedAtTheReturnedUrl() = runBlocking {
        val session = TestBackend.signInNewPassenger(context)
        // A few bytes are enough, because the test only compares the file's bytes with what is
        // served back.
        val photo = File(context.cacheDir, "photo.jpg").apply { writeBytes(byteArrayOf(-1, -40, 1, 2, 3, -1, -39)) }

        val url = VerificationUploadApi.uploadProfilePhoto(
            context.contentResolver, Uri.fromFile(photo), session.user!!.id!!, session.accessToken!!,
        ).getOrThrow()

        // The returned URL points at the backend's public storage path, and fetching it yields
        // exactly the uploaded bytes.
        assertTrue(url.startsWith("${TestBackend.server.baseUrl()}/storage/v1/object/public/"))
        assertArrayEquals(photo.readBytes(), URL(url).readBytes())
    }

    @Test
    fun tripLocationIsStoredUntilTheTripEnds() = runBlocking {
        TestBackend.signInNewPassenger(context)
        val trip = TripsApi.createTrip(TestTrips.request()).getOrThrow()

        PassengerLocationApi.updatePassengerTripLocation(trip.id, -26.19, 28.04, 8.0).getOrThrow()
        // The fix is stored on the trip row itself as passenger_live_lat.
        assertTrue(TestBackend.service("GET", "trips?id=eq.${trip.id}").contains("\"passenger_live_lat\":-26.19"))

        TripsApi.cancelTrip(trip.id).getOrThrow()
        // After cancelling, a further update fails, and the exception is kept so it can be
        // classified.
        val ended = PassengerLocationApi.updatePassengerTripLocation(trip.id, -26.18, 28.04, null).exceptionOrNull()!!
        // shouldStopTripLocationUpdates treats that failure as a reason to stop, but not a plain
        // IOException.
        assertTrue(PassengerLocationApi.shouldStopTripLocationUpdates(ended))
        assertFalse(PassengerLocationApi.shouldStopTripLocationUpdates(IOException("timeout")))
    }
}
