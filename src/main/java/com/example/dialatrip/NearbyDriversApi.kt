/*
 * Fetches drivers who are marked available and have a recent location from the driver_profiles
 * REST endpoint, then keeps those within a radius of a given point. getNearbyAvailableDrivers
 * calls getAvailableDrivers, which builds a filtered query URL, runs it through
 * SessionManager.runAuthenticatedRequest with a bearer token and decodes the JSON into
 * NearbyDriver rows. The caller then drops rows without an id or coordinates and keeps those whose
 * haversine distance is within radiusKm. Failures go to ErrorLoggerApi through a throttle whose
 * timestamp is shared by every call on this object.
 */
package com.example.dialatrip

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object NearbyDriversApi {
    // Log at most once per 60s to reduce noise
    private var lastNearbyDriversLogAtMs: Long = 0L

    /**
     * One Android-engine client is shared by every request made through this object.
     */
    internal val client = HttpClient(Android)

    /**
     * Every NearbyDriver field is nullable with a default, so rows with extra columns or missing
     * keys still decode.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
    }

    /**
     * Returns true at most once per 60,000 ms and records that moment. For example, if the last
     * log was at 100,000, a call at 130,000 returns false and one at 160,000 returns true. The
     * initial 0 lets the first failure through.
     */
    private fun shouldLogNearbyDriversFailure(): Boolean {
        val now = System.currentTimeMillis()
        if (now - lastNearbyDriversLogAtMs < 60_000L) return false
        lastNearbyDriversLogAtMs = now
        return true
    }

    private suspend fun logNearbyDriversFailure(
        actionName: String,
        message: String,
        httpStatus: Int? = null,
        responseBody: String? = null,
        throwable: Throwable? = null
    ) {
        // Failures inside the quiet window are dropped, not queued.
        if (!shouldLogNearbyDriversFailure()) return
        val details = ErrorLoggerApi.buildDetails(
            "http_status" to httpStatus,
            "response_body" to responseBody,
            "exception_type" to throwable?.javaClass?.simpleName,
            "exception_message" to throwable?.message
        )
        ErrorLoggerApi.logError("NearbyDriversApi", actionName, message, details)
    }

    /**
     * Fetch available drivers from Supabase driver_profiles table
     * Filters by is_available=true and location is set
     * Queries directly from Supabase REST API
     *
     * Uses 8-hour location window to include drivers with recent location updates
     */
    suspend fun getAvailableDrivers(): Result<List<NearbyDriver>> {
        return try {
            // 8 * 60 * 60 * 1000 = 28,800,000 ms, which fits in Int before it is subtracted from
            // the Long clock.
            val eightHoursAgo = System.currentTimeMillis() - (8 * 60 * 60 * 1000)  // 8 hours ago
            // The zone is set to UTC so that the literal 'Z' suffix is accurate. A new formatter
            // is built on each call because SimpleDateFormat is not thread-safe.
            val cutoff = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date(eightHoursAgo))
            // Encoding keeps the colons and other characters of the timestamp intact inside the
            // query string.
            val encodedCutoff = withContext(Dispatchers.IO) {
                URLEncoder.encode(cutoff, "UTF-8")
            }
            // PostgREST filters keep only available rows with both coordinates and an update at or
            // after the cutoff. Rows are sorted newest first and capped at 100, so the radius
            // filter never sees older drivers beyond that cap.
            val url = "${SupabaseConfig.SUPABASE_URL}/rest/v1/driver_profiles" +
                "?select=id,email,full_name,availability_lat,availability_lng,availability_updated_at" +
                "&is_available=eq.true" +
                "&availability_lat=not.is.null" +
                "&availability_lng=not.is.null" +
                "&availability_updated_at=gte.$encodedCutoff" +
                "&order=availability_updated_at.desc" +
                "&limit=100"

            // The lambda receives an access token and reports status and body, plus either the
            // decoded list or an IOException naming the HTTP status.
            val result = SessionManager.runAuthenticatedRequest<List<NearbyDriver>> { accessToken ->
                val response = client.get(url) {
                    header("Authorization", "Bearer $accessToken")
                }
                val body = response.bodyAsText()
                if (response.status.isSuccess()) {
                    SessionManager.AuthenticatedCallResult(
                        statusCode = response.status.value,
                        responseBody = body,
                        value = json.decodeFromString<List<NearbyDriver>>(body)
                    )
                } else {
                    SessionManager.AuthenticatedCallResult(
                        statusCode = response.status.value,
                        responseBody = body,
                        throwable = IOException("HTTP ${response.status.value}")
                    )
                }
            }

            // A failed result is logged and then returned unchanged to the caller.
            if (result.isFailure) {
                val throwable = result.exceptionOrNull()
                logNearbyDriversFailure(
                    actionName = "getAvailableDrivers",
                    message = throwable?.message ?: "Nearby drivers fetch failed",
                    throwable = throwable
                )
            }
            result
        } catch (e: Exception) {
            logNearbyDriversFailure(
                actionName = "getAvailableDrivers",
                message = e.message ?: "Nearby drivers fetch crashed",
                throwable = e
            )
            Result.failure(e)
        }
    }

    suspend fun getNearbyAvailableDrivers(
        lat: Double,
        lng: Double,
        radiusKm: Double
    ): Result<List<NearbyDriverMapItem>> {
        val response = getAvailableDrivers()
        if (!response.isSuccess) {
            // The !! holds because a failed Result always carries its exception, which is passed
            // on as is.
            return Result.failure(response.exceptionOrNull()!!)
        }

        val filtered = response.getOrThrow().mapNotNull { driver ->
            val id = driver.id?.trim().orEmpty()
            val driverLat = driver.availabilityLat
            val driverLng = driver.availabilityLng
            if (id.isBlank() || driverLat == null || driverLng == null) return@mapNotNull null
            val distanceKm = distanceKmBetween(lat, lng, driverLat, driverLng)
            // The boundary is inclusive, so a driver exactly radiusKm away is kept.
            if (distanceKm <= radiusKm) {
                NearbyDriverMapItem(
                    id = id,
                    fullName = driver.fullName,
                    lat = driverLat,
                    lng = driverLng,
                    updatedAt = driver.availabilityUpdatedAt
                )
            } else {
                null
            }
        }

        return Result.success(filtered)
    }

    // Haversine great-circle distance
    private fun distanceKmBetween(
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double
    ): Double {
        // For two points one degree of latitude apart on the same longitude, dLat is about
        // 0.017453 rad, c equals dLat, and the result is about 111.19 km.
        val earthRadiusKm = 6371.0
        val dLat = Math.toRadians(endLat - startLat)
        val dLng = Math.toRadians(endLng - startLng)

        val lat1 = Math.toRadians(startLat)
        val lat2 = Math.toRadians(endLat)

        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
        // a is the squared half-chord between the points, and c is the central angle in radians.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return earthRadiusKm * c
    }

    /**
     * Mirrors the selected driver_profiles columns, with JSON snake_case keys mapped to camelCase
     * properties.
     */
    @Serializable
    data class NearbyDriver(
        val id: String? = null,
        val email: String? = null,
        @SerialName("full_name")
        val fullName: String? = null,
        @SerialName("availability_lat")
        val availabilityLat: Double? = null,
        @SerialName("availability_lng")
        val availabilityLng: Double? = null,
        @SerialName("availability_updated_at")
        val availabilityUpdatedAt: String? = null  // ISO timestamp when location was updated
    )

    /**
     * id, lat and lng are non-null here because getNearbyAvailableDrivers builds items only after
     * those checks pass.
     */
    data class NearbyDriverMapItem(
        val id: String,
        val fullName: String?,
        val lat: Double,
        val lng: Double,
        val updatedAt: String?
    )
}
