package com.example.dialatrip

import com.example.dialatrip.screens.EmergencyCancelPinSetupRequest
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Changes the passenger's emergency cancel PIN.
 */
object EmergencyPinApi {
    private val client = HttpClient(Android)
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The server checks the current PIN when one is set; a blank current PIN is left out.
     */
    suspend fun updatePinSettings(currentPin: String, newPin: String, confirmPin: String): Result<Unit> {
        if (newPin != confirmPin) return Result.failure(IllegalStateException("The new PINs do not match"))
        val request = EmergencyCancelPinSetupRequest(
            userRole = "passenger",
            newCancelPin = newPin,
            currentCancelPin = currentPin.ifBlank { null },
        )
        return client.authenticatedRpc(
            "set_emergency_cancel_pin",
            json.encodeToJsonElement(EmergencyCancelPinSetupRequest.serializer(), request) as JsonObject,
        ) { }
    }
}
