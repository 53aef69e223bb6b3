/*
 * Holds the passenger's trip calls, each going through authenticatedGet or authenticatedRpc, so
 * each carries the session's token and returns a Result. Reads build PostgREST query strings from
 * URL-encoded values and decode JSON arrays, taking firstOrNull where one row is wanted. RPCs send
 * a JSON object of p_-prefixed arguments, built inline, by tripArguments, or by encoding
 * CreateTripRequest. One Json instance decodes every reply and also encodes CreateTripRequest, so
 * its settings govern both directions. RPCs whose reply is not needed pass an empty decode lambda,
 * and only the call's success or failure matters.
 */
package com.example.dialatrip

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import java.net.URLEncoder
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The passenger's trips, the drivers' offers on them, sharing, payment, rating and pricing.
 */
object TripsApi {
    private val client = HttpClient(Android)

    /**
     * A null in a non-null field becomes its default, and unknown columns are skipped.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        // When encoding, explicitNulls off drops null fields. A CreateTripRequest with no pit
        // stops sends no p_pit_stop_address, p_pit_stop_lat or p_pit_stop_lng keys at all, and a
        // null passenger count sends no p_passenger_count.
        explicitNulls = false
    }

    /**
     * Every field has a default, so cached JSON from another version still decodes.
     */
    @Serializable
    data class TripItem(
        val id: String = "",
        val status: String = "",
        @SerialName("request_type") val requestType: String = "passenger",
        @SerialName("passenger_count") val passengerCount: Int? = null,
        @SerialName("passenger_id") val passengerId: String? = null,
        @SerialName("passenger_email") val passengerEmail: String? = null,
        @SerialName("pickup_address") val pickupAddress: String? = null,
        @SerialName("pickup_lat") val pickupLat: Double? = null,
        @SerialName("pickup_lng") val pickupLng: Double? = null,
        @SerialName("dropoff_address") val dropoffAddress: String? = null,
        @SerialName("dropoff_lat") val dropoffLat: Double? = null,
        @SerialName("dropoff_lng") val dropoffLng: Double? = null,
        @SerialName("has_pit_stop") val hasPitStop: Boolean = false,
        @SerialName("pit_stop_count") val pitStopCount: Int = 0,
        @SerialName("pit_stop_address") val pitStopAddress: String? = null,
        @SerialName("pit_stop_lat") val pitStopLat: Double? = null,
        @SerialName("pit_stop_lng") val pitStopLng: Double? = null,
        @SerialName("pit_stop_2_address") val pitStop2Address: String? = null,
        @SerialName("pit_stop_2_lat") val pitStop2Lat: Double? = null,
        @SerialName("pit_stop_2_lng") val pitStop2Lng: Double? = null,
        @SerialName("pit_stop_3_address") val pitStop3Address: String? = null,
        @SerialName("pit_stop_3_lat") val pitStop3Lat: Double? = null,
        @SerialName("pit_stop_3_lng") val pitStop3Lng: Double? = null,
        @SerialName("is_return_trip") val isReturnTrip: Boolean = false,
        @SerialName("estimated_distance_km") val estimatedDistanceKm: Double = 0.0,
        @SerialName("estimated_duration_min") val estimatedDurationMin: Double = 0.0,
        @SerialName("estimated_fare") val estimatedFare: Double = 0.0,
        @SerialName("rate_per_km") val ratePerKm: Double? = null,
        @SerialName("fare_before_waiting") val fareBeforeWaiting: Double? = null,
        @SerialName("pit_stop_waiting_minutes") val pitStopWaitingMinutes: Double = 0.0,
        @SerialName("destination_waiting_minutes") val destinationWaitingMinutes: Double = 0.0,
        @SerialName("total_waiting_minutes") val totalWaitingMinutes: Double = 0.0,
        @SerialName("driver_id") val driverId: String? = null,
        @SerialName("driver_full_name") val driverFullName: String? = null,
        @SerialName("driver_email") val driverEmail: String? = null,
        @SerialName("driver_lat") val driverLat: Double? = null,
        @SerialName("driver_lng") val driverLng: Double? = null,
        @SerialName("driver_live_lat") val driverLiveLat: Double? = null,
        @SerialName("driver_live_lng") val driverLiveLng: Double? = null,
        @SerialName("selected_offer_id") val selectedOfferId: String? = null,
        @SerialName("share_enabled") val shareEnabled: Boolean = false,
        @SerialName("share_url") val shareUrl: String? = null,
        @SerialName("cancelled_by") val cancelledBy: String? = null,
        @SerialName("created_at") val createdAt: String? = null,
        @SerialName("accepted_at") val acceptedAt: String? = null,
        @SerialName("pickup_reached_at") val pickupReachedAt: String? = null,
        @SerialName("dropoff_reached_at") val dropoffReachedAt: String? = null,
        @SerialName("completed_at") val completedAt: String? = null,
        @SerialName("paid_at") val paidAt: String? = null,
        val rating: Int? = null,
        @SerialName("driver_ban_safety_alert") val driverBanSafetyAlert: String? = null,
    )

    /**
     * The offer row's id column lands in offerId. A row lacking id or trip_id decodes with empty
     * strings rather than an error.
     */
    @Serializable
    data class TripOfferItem(
        @SerialName("id") val offerId: String = "",
        @SerialName("trip_id") val tripId: String = "",
        @SerialName("driver_id") val driverId: String? = null,
        @SerialName("driver_email") val driverEmail: String? = null,
        @SerialName("driver_full_name") val driverFullName: String? = null,
        @SerialName("offered_fare") val offeredFare: Double? = null,
        @SerialName("eta_minutes") val etaMinutes: Int? = null,
        @SerialName("vehicle_make") val vehicleMake: String? = null,
        @SerialName("vehicle_model") val vehicleModel: String? = null,
        @SerialName("vehicle_color") val vehicleColor: String? = null,
        @SerialName("vehicle_registration") val vehicleRegistration: String? = null,
        @SerialName("offered_at") val offeredAt: String? = null,
    )

    /**
     * Every field may be null, so a reply giving only PayShap details or only bank details still
     * decodes, with the other fields null.
     */
    @Serializable
    data class DriverPaymentDetails(
        val amount: Double? = null,
        @SerialName("payshap_reference") val payshapReference: String? = null,
        @SerialName("payshap_phone") val payshapPhone: String? = null,
        @SerialName("bank_name") val bankName: String? = null,
        @SerialName("account_holder") val accountHolder: String? = null,
        @SerialName("account_number") val accountNumber: String? = null,
    )

    /**
     * The defaults describe a passenger with no history and are used for any column the reply
     * leaves out or sets to null: 0 trips, 0 ratings, 0 percent and the label New Passenger.
     */
    @Serializable
    data class PassengerTrustSummary(
        @SerialName("completed_trips") val completedTrips: Int = 0,
        @SerialName("total_ratings") val totalRatings: Int = 0,
        @SerialName("positive_percent") val positivePercent: Int = 0,
        @SerialName("trust_label") val trustLabel: String = "New Passenger",
    )

    /**
     * The fare is license plus base plus the distance times a per-km rate; the rate depends on the
     * request type and the passenger count.
     */
    @Serializable
    data class PricingSettings(
        @SerialName("license_payment_fare") val licensePaymentFare: Double = 0.0,
        @SerialName("base_fare") val baseFare: Double = 0.0,
        @SerialName("rate_per_km_passenger") val ratePerKmPassenger: Double = 0.0,
        @SerialName("rate_per_km_extra_passenger") val ratePerKmExtraPassenger: Double = 0.0,
        @SerialName("rate_per_km_small_parcel") val ratePerKmSmallParcel: Double = 0.0,
    )

    /**
     * A reply without share_enabled reads as not shared, with no URL.
     */
    @Serializable
    data class TripShareResult(
        @SerialName("share_enabled") val shareEnabled: Boolean = false,
        @SerialName("share_url") val shareUrl: String? = null,
    )

    /**
     * The arguments of the create_trip RPC, one key each.
     */
    @Serializable
    data class CreateTripRequest(
        @SerialName("p_request_type") val requestType: String,
        @SerialName("p_passenger_count") val passengerCount: Int?,
        @SerialName("p_pickup_address") val pickupAddress: String,
        @SerialName("p_pickup_lat") val pickupLat: Double,
        @SerialName("p_pickup_lng") val pickupLng: Double,
        @SerialName("p_dropoff_address") val dropoffAddress: String,
        @SerialName("p_dropoff_lat") val dropoffLat: Double,
        @SerialName("p_dropoff_lng") val dropoffLng: Double,
        @SerialName("p_pit_stop_count") val pitStopCount: Int,
        @SerialName("p_pit_stop_address") val pitStopAddress: String?,
        @SerialName("p_pit_stop_lat") val pitStopLat: Double?,
        @SerialName("p_pit_stop_lng") val pitStopLng: Double?,
        @SerialName("p_pit_stop_2_address") val pitStop2Address: String?,
        @SerialName("p_pit_stop_2_lat") val pitStop2Lat: Double?,
        @SerialName("p_pit_stop_2_lng") val pitStop2Lng: Double?,
        @SerialName("p_pit_stop_3_address") val pitStop3Address: String?,
        @SerialName("p_pit_stop_3_lat") val pitStop3Lat: Double?,
        @SerialName("p_pit_stop_3_lng") val pitStop3Lng: Double?,
        @SerialName("p_is_return_trip") val isReturnTrip: Boolean,
        @SerialName("p_estimated_distance_km") val estimatedDistanceKm: Double,
        @SerialName("p_estimated_duration_min") val estimatedDurationMin: Double,
        @SerialName("p_estimated_fare") val estimatedFare: Double,
        @SerialName("p_rate_per_km") val ratePerKm: Double,
    )

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Builds {"p_trip_id": tripId}, the only argument sent by the cancel, sharing and
     * payment-details RPCs.
     */
    private fun tripArguments(tripId: String): JsonObject = buildJsonObject { put("p_trip_id", tripId) }

    /**
     * The trip history: completed, unpaid and cancelled trips, newest first. Either the id or the
     * email is enough.
     */
    suspend fun getTripsForPassenger(userId: String, email: String): Result<List<TripItem>> {
        val owner = listOfNotNull(
            userId.takeIf { it.isNotBlank() }?.let { "passenger_id.eq.${encode(it)}" },
            email.takeIf { it.isNotBlank() }?.let { "passenger_email.eq.${encode(it)}" },
        ).joinToString(",")
        // Open trips are left out by the status filter, and at most 100 rows come back, newest
        // first by created_at, so older history beyond that is not returned.
        return client.authenticatedGet(
            "getTripsForPassenger",
            "trips?select=*&or=($owner)&status=in.(completed,unpaid,cancelled)&order=created_at.desc&limit=100",
        ) { json.decodeFromString<List<TripItem>>(it) }
    }

    /**
     * The passenger's newest trip that is neither completed nor cancelled, or null.
     */
    suspend fun getActiveTrip(userId: String): Result<TripItem?> =
        client.authenticatedGet(
            "getActiveTrip",
            "trips?select=*&passenger_id=eq.${encode(userId)}&status=not.in.(completed,cancelled)&order=created_at.desc&limit=1",
        ) { json.decodeFromString<List<TripItem>>(it).firstOrNull() }

    /**
     * The RPC's reply is decoded as a single TripItem object, not as an array like the table
     * reads.
     */
    suspend fun createTrip(request: CreateTripRequest): Result<TripItem> =
        client.authenticatedRpc("create_trip", json.encodeToJsonElement(CreateTripRequest.serializer(), request) as JsonObject) {
            json.decodeFromString<TripItem>(it)
        }

    /**
     * Only pending offers are listed, oldest first by offered_at, so the first element is the
     * earliest offer still open.
     */
    suspend fun getTripOffers(tripId: String): Result<List<TripOfferItem>> =
        client.authenticatedGet(
            "getTripOffers",
            "trip_offers?select=*&trip_id=eq.${encode(tripId)}&status=eq.pending&order=offered_at.asc",
        ) { json.decodeFromString<List<TripOfferItem>>(it) }

    /**
     * The passenger id is sent as the caller passes it, not taken from SessionManager.
     */
    suspend fun selectTripOffer(tripId: String, offerId: String, passengerUserId: String): Result<Unit> =
        client.authenticatedRpc(
            "select_trip_offer",
            buildJsonObject {
                put("p_trip_id", tripId)
                put("p_offer_id", offerId)
                put("p_passenger_id", passengerUserId)
            },
        ) { }

    /**
     * Only the trip id is sent, and the reply body is ignored.
     */
    suspend fun cancelTrip(tripId: String): Result<Unit> =
        client.authenticatedRpc("cancel_trip", tripArguments(tripId)) { }

    /**
     * The reply is decoded as a TripShareResult, giving the share state and URL.
     */
    suspend fun enableTripSharing(tripId: String): Result<TripShareResult> =
        client.authenticatedRpc("enable_trip_sharing", tripArguments(tripId)) { json.decodeFromString<TripShareResult>(it) }

    suspend fun disableTripSharing(tripId: String): Result<Unit> =
        client.authenticatedRpc("disable_trip_sharing", tripArguments(tripId)) { }

    suspend fun getDriverPaymentDetails(tripId: String): Result<DriverPaymentDetails?> =
        client.authenticatedRpc("get_trip_driver_payment_details", tripArguments(tripId)) {
            // A blank body or the JSON literal null decodes to null instead of failing. Anything
            // else is parsed as one object.
            if (it.isBlank() || it == "null") null else json.decodeFromString<DriverPaymentDetails>(it)
        }

    /**
     * Cash and PayShap are recorded alike: the trip and the amount paid.
     */
    suspend fun recordTripDirectPayment(tripId: String, amount: Double): Result<Unit> =
        client.authenticatedRpc(
            "record_trip_direct_payment",
            buildJsonObject {
                // The amount goes out as a JSON number, for example
                // {"p_trip_id":"t1","p_amount":150.0}.
                put("p_trip_id", tripId)
                put("p_amount", amount)
            },
        ) { }

    /**
     * The rating is 1 (good), 0 (neutral) or -1 (bad).
     */
    suspend fun submitTripRating(tripId: String, rating: Int): Result<Unit> =
        client.authenticatedRpc(
            "submit_trip_rating",
            buildJsonObject {
                // put with an Int writes a JSON number, so a bad rating goes out as
                // {"p_trip_id":"t1","p_rating":-1}.
                put("p_trip_id", tripId)
                put("p_rating", rating)
            },
        ) { }

    /**
     * Pricing is read from one row of pricing_settings; limit=1 takes the first the server
     * returns.
     */
    suspend fun getCurrentPricing(): Result<PricingSettings> =
        client.authenticatedGet("getCurrentPricing", "pricing_settings?select=*&limit=1") {
            // An empty table throws here rather than yielding a PricingSettings of zero defaults.
            json.decodeFromString<List<PricingSettings>>(it).firstOrNull()
                ?: throw IllegalStateException("No pricing is set")
        }

    suspend fun getPassengerTrustSummary(userId: String): Result<PassengerTrustSummary?> =
        client.authenticatedRpc("get_passenger_trust_summary", buildJsonObject { put("p_passenger_id", userId) }) {
            // Same rule as getDriverPaymentDetails: a blank body or the literal null decodes to
            // null, and only an object is parsed.
            if (it.isBlank() || it == "null") null else json.decodeFromString<PassengerTrustSummary>(it)
        }
}
