package com.example.dialatrip

import android.content.Context
import com.example.dialatrip.stubs.StubBackend
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue

/**
 * The stand-in backend for tests: passenger accounts through the app's own AuthApi, and the
 * drivers' and admins' side through the REST tables with the service key.
 */
object TestBackend {
    /** Started before any app class reads its settings. */
    val server: StubBackend = StubBackend.shared()
    private val http = HttpClient.newHttpClient()

    fun uniqueEmail(): String = "passenger-${UUID.randomUUID().toString().take(8)}@example.com"

    /** A new account, logged in and saved as the app's session. */
    fun signInNewPassenger(context: Context, email: String = uniqueEmail(), password: String = "secret123"): AuthApi.AuthSession =
        runBlocking {
            AuthApi.register(email, password).getOrThrow()
            val session = AuthApi.login(email, password).getOrThrow()
            SessionManager.saveLoginSession(
                context,
                session.user!!.id!!,
                email,
                session.accessToken!!,
                session.refreshToken!!
            )
            session
        }

    /** A service-role REST call; returns the body. */
    fun service(method: String, pathAndQuery: String, body: String? = null): String {
        val request = HttpRequest.newBuilder(URI.create("${server.baseUrl()}/rest/v1/$pathAndQuery"))
            .header("apikey", StubBackend.SERVICE_KEY)
            .header("Authorization", "Bearer ${StubBackend.SERVICE_KEY}")
            .header("Content-Type", "application/json")
            .header("Prefer", "return=representation")
            .method(method, body?.let { HttpRequest.BodyPublishers.ofString(it) } ?: HttpRequest.BodyPublishers.noBody())
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        assertTrue("$method $pathAndQuery: ${response.statusCode()} ${response.body()}", response.statusCode() in 200..299)
        return response.body()
    }
}

/** A trip request from Johannesburg's centre northwards with one pit stop. */
object TestTrips {
    fun request() = TripsApi.CreateTripRequest(
        requestType = "passenger", passengerCount = 2,
        pickupAddress = "1 Main Rd", pickupLat = -26.20, pickupLng = 28.04,
        dropoffAddress = "9 High St", dropoffLat = -26.10, dropoffLng = 28.05,
        pitStopCount = 1, pitStopAddress = "Shop", pitStopLat = -26.15, pitStopLng = 28.04,
        pitStop2Address = null, pitStop2Lat = null, pitStop2Lng = null,
        pitStop3Address = null, pitStop3Lat = null, pitStop3Lng = null,
        isReturnTrip = false, estimatedDistanceKm = 12.0, estimatedDurationMin = 18.0,
        estimatedFare = 230.0, ratePerKm = 15.0,
    )

}
