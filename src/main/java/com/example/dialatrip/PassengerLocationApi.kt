package com.example.dialatrip

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The passenger's live position on their trip, sent while the trip is on.
 */
object PassengerLocationApi {
    private val client = HttpClient(Android)

    suspend fun updatePassengerTripLocation(
        tripId: String,
        latitude: Double,
        longitude: Double,
        accuracyM: Double?,
    ): Result<Unit> =
        client.authenticatedRpc(
            "update_passenger_trip_location",
            buildJsonObject {
                put("p_trip_id", tripId)
                put("p_lat", latitude)
                put("p_lng", longitude)
                put("p_accuracy_m", accuracyM)
            },
        ) { }

    /**
     * True when the server says the trip is over, unknown or not this passenger's; a network or
     * server fault is worth retrying instead.
     */
    fun shouldStopTripLocationUpdates(throwable: Throwable): Boolean {
        val message = throwable.message.orEmpty()
        return listOf("no longer active", "not found", "does not belong").any { message.contains(it, ignoreCase = true) }
    }
}
