/*
 * Fetches at most one profiles row for the passenger through authenticatedGet, so the request
 * carries the session's token. The row is decoded with a lenient Json, so missing, null or extra
 * columns do not fail the decode.
 */
package com.example.dialatrip

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import java.net.URLEncoder
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The signed-in passenger's own profile row.
 */
object PassengerProfileApi {
    private val client = HttpClient(Android)
    /**
     * coerceInputValues turns a null is_suspended into false instead of a decode error.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false }

    @Serializable
    data class PassengerProfile(
        val id: String? = null,
        @SerialName("first_name") val firstName: String? = null,
        val surname: String? = null,
        val email: String? = null,
        @SerialName("phone") val phoneNumber: String? = null,
        @SerialName("id_number") val idNumber: String? = null,
        @SerialName("verification_status") val verificationStatus: String? = null,
        @SerialName("profile_photo_url") val profilePhotoUrl: String? = null,
        @SerialName("is_suspended") val isSuspended: Boolean = false,
    )

    /**
     * Looked up by id, or by email when the id is blank. No row gives success(null).
     */
    suspend fun getPassengerProfile(userId: String, email: String): Result<PassengerProfile?> {
        val filter = if (userId.isNotBlank()) {
            "id=eq.${URLEncoder.encode(userId, "UTF-8")}"
        } else {
            "email=eq.${URLEncoder.encode(email, "UTF-8")}"
        }
        return client.authenticatedGet("getPassengerProfile", "profiles?select=*&$filter&limit=1") {
            // PostgREST replies with an array even under limit=1, hence the list decode.
            json.decodeFromString<List<PassengerProfile>>(it).firstOrNull()
        }
    }
}
