/*
 * Asks the get_emergency_safety_pin_status RPC, for the passenger role, whether a cancel PIN is
 * set, and turns the reply into an EmergencySafetyPinStatus with toStatus.
 */
package com.example.dialatrip

import com.example.dialatrip.screens.EmergencySafetyPinStatus
import com.example.dialatrip.screens.EmergencySafetyPinStatusRequest
import com.example.dialatrip.screens.EmergencySafetyPinStatusResponse
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Whether the passenger has set an emergency cancel PIN.
 */
object EmergencySafetyPinSetupApi {
    private val client = HttpClient(Android)
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The request is encoded to a JsonObject because authenticatedRpc takes its arguments in that
     * form and sends them as the RPC body.
     */
    internal suspend fun getStatus(): Result<EmergencySafetyPinStatus> =
        client.authenticatedRpc(
            "get_emergency_safety_pin_status",
            json.encodeToJsonElement(EmergencySafetyPinStatusRequest.serializer(), EmergencySafetyPinStatusRequest("passenger")) as JsonObject,
        ) { json.decodeFromString(EmergencySafetyPinStatusResponse.serializer(), it).toStatus() }
}
