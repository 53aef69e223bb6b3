/*
 * Reads and writes the emergency_contact_phone column of the profiles row whose id is
 * SessionManager.userId. Both paths end in SafetyApi.executeAuthenticated, the read by way of
 * authenticatedGet, so each request carries the session's token. The write builds its own POST
 * because it needs the upsert headers.
 */
package com.example.dialatrip

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import java.net.URLEncoder
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The WhatsApp number alerted when the passenger activates an emergency, kept on their profile.
 */
object EmergencyContactApi {
    private val client = HttpClient(Android)
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    private data class EmergencyContactRow(
        @SerialName("emergency_contact_phone") val emergencyContactPhone: String? = null,
    )

    /**
     * The id is URL-encoded so characters such as & or + cannot end or alter the query value.
     */
    private fun ownProfileFilter(): String = "id=eq.${URLEncoder.encode(SessionManager.userId, "UTF-8")}"

    suspend fun getEmergencyContact(): Result<String?> =
        client.authenticatedGet("getEmergencyContact", "profiles?select=emergency_contact_phone&${ownProfileFilter()}&limit=1") {
            // An empty array, meaning no row, gives null, the same as a row whose column is null.
            json.decodeFromString<List<EmergencyContactRow>>(it).firstOrNull()?.emergencyContactPhone
        }

    /**
     * Merged into the passenger's own profile row by its id (an upsert, since the engine sends no
     * PATCH on every platform).
     */
    suspend fun updateEmergencyContact(phone: String): Result<Unit> =
        SafetyApi.executeAuthenticated(
            request = { accessToken ->
                client.post("${SupabaseConfig.SUPABASE_URL}/rest/v1/profiles?on_conflict=id") {
                    addSupabaseHeaders(accessToken)
                    // merge-duplicates turns a clash on id into an update of that row, and
                    // return=minimal asks for no body, which is why decodeSuccess ignores it.
                    header("Prefer", "resolution=merge-duplicates,return=minimal")
                    setBody(
                        buildJsonObject {
                            // The id must be in the body, since it is the on_conflict column.
                            put("id", SessionManager.userId)
                            put("emergency_contact_phone", phone)
                        }.toString()
                    )
                }
            },
            decodeSuccess = { },
            actionName = "updateEmergencyContact",
        )
}
