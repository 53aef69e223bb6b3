/*
 * Performs the auth calls over plain HTTP. register, login and refreshSession each serialize their
 * own JSON body and pass it, with an endpoint path, to the private post, which sends it with only
 * the anon key as the apikey header. A 2xx reply is decoded into an AuthSession. Any other status
 * becomes a failure built by toAppError. An exception while sending or decoding is also returned
 * as a failure, so none of these methods throws.
 */
package com.example.dialatrip

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Sign-up, password log-in and session refresh against the backend's auth service.
 */
object AuthApi {
    private val client = HttpClient(Android)
    /**
     * Extra fields in the auth service's reply are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    @Serializable
    data class AuthUser(
        val id: String? = null,
        val email: String? = null,
    )

    /**
     * Every field defaults to null, so a reply lacking tokens or a user still decodes, and callers
     * must check each one before use.
     */
    @Serializable
    data class AuthSession(
        @SerialName("access_token") val accessToken: String? = null,
        @SerialName("refresh_token") val refreshToken: String? = null,
        val user: AuthUser? = null,
    )

    @Serializable
    private data class Credentials(val email: String, val password: String)

    @Serializable
    private data class RefreshRequest(@SerialName("refresh_token") val refreshToken: String)

    suspend fun register(email: String, password: String): Result<AuthSession> =
        post("register", "signup", json.encodeToString(Credentials(email, password)))

    suspend fun login(email: String, password: String): Result<AuthSession> =
        post("login", "token?grant_type=password", json.encodeToString(Credentials(email, password)))

    /**
     * The server rotates the refresh token: a reused one fails with a message containing
     * "Already Used", which SessionManager looks for.
     */
    suspend fun refreshSession(refreshToken: String): Result<AuthSession> =
        post("refreshSession", "token?grant_type=refresh_token", json.encodeToString(RefreshRequest(refreshToken)))

    /**
     * actionName only shows up in the error text when the reply carries no message of its own.
     */
    private suspend fun post(actionName: String, path: String, body: String): Result<AuthSession> {
        return try {
            val response = client.post("${SupabaseConfig.SUPABASE_URL}/auth/v1/$path") {
                header("apikey", SupabaseConfig.SUPABASE_KEY)
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            // The body is read before the status check because both branches need it.
            val rawBody = response.bodyAsText()
            if (response.status.isSuccess()) {
                Result.success(json.decodeFromString<AuthSession>(rawBody))
            } else {
                Result.failure(response.toAppError(actionName, rawBody))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
