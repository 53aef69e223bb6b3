/*
 * Upserts a profiles row with a single POST authenticated by the token passed in, without
 * SafetyApi's refresh-and-retry or any stored session. on_conflict=id with merge-duplicates makes
 * a repeat call update the same row. The body is read only on failure, where toAppError makes it
 * an exception, and any exception thrown is returned as a failure.
 */
package com.example.dialatrip

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Writes the profile row at registration, with the token of the account just created.
 */
object ProfilesApi {
    private val client = HttpClient(Android)
    private val json = Json { encodeDefaults = true }

    /**
     * The two URL fields have no default and are always encoded, a null one as JSON null.
     */
    @Serializable
    data class ProfileUpsertRequest(
        val id: String,
        val email: String,
        val phone: String,
        val surname: String,
        @SerialName("first_name") val firstName: String,
        @SerialName("id_number") val idNumber: String,
        @SerialName("has_accepted_terms") val hasAcceptedTerms: Boolean,
        @SerialName("profile_photo_url") val profilePhotoUrl: String?,
        @SerialName("id_document_url") val idDocumentUrl: String?,
        @SerialName("verification_status") val verificationStatus: String,
    )

    /**
     * Inserts the row, or merges into the one with the same id, so it can be called again once
     * the photos are uploaded.
     */
    suspend fun upsertProfile(profile: ProfileUpsertRequest, userAccessToken: String): Result<Unit> {
        return try {
            val response = client.post("${SupabaseConfig.SUPABASE_URL}/rest/v1/profiles?on_conflict=id") {
                addSupabaseHeaders(userAccessToken)
                // return=minimal asks for no body, so success is judged by the status alone.
                header("Prefer", "resolution=merge-duplicates,return=minimal")
                setBody(json.encodeToString(profile))
            }
            if (response.status.isSuccess()) {
                Result.success(Unit)
            } else {
                Result.failure(response.toAppError("upsertProfile", response.bodyAsText()))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
