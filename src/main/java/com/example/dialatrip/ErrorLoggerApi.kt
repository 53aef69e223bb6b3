/*
 * Records app failures as rows in app_error_logs with a POST whose outcome is never reported back.
 * Callers may first pack loose values into JSON text with buildDetails and pass it as
 * errorDetails. logError then adds the app version and whatever user id and email SessionManager
 * holds at that moment. Any exception while sending is swallowed, and the response is not read.
 */
package com.example.dialatrip

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Sends app failures to the app_error_logs table. It uses the anon key only and never goes through
 * SessionManager's refresh, because SessionManager logs from inside its refresh lock.
 */
object ErrorLoggerApi {
    private val client = HttpClient(Android)
    /**
     * With explicitNulls off, null fields of ErrorLogRow are left out of the body instead of being
     * sent as null.
     */
    private val json = Json { explicitNulls = false }

    /**
     * A JSON object of the pairs whose value is not null, or null when none is left.
     */
    fun buildDetails(vararg pairs: Pair<String, Any?>): String? {
        // For example ("trip" to "t1", "tries" to 2, "note" to null) gives
        // {"trip":"t1","tries":2}. Numbers and booleans keep their JSON type, and anything else is
        // written as its toString().
        val fields = pairs.mapNotNull { (key, value) ->
            when (value) {
                null -> null
                is Number -> key to JsonPrimitive(value)
                is Boolean -> key to JsonPrimitive(value)
                else -> key to JsonPrimitive(value.toString())
            }
        }
        // A repeated key keeps its last value, since toMap overwrites earlier ones.
        return if (fields.isEmpty()) null else JsonObject(fields.toMap()).toString()
    }

    suspend fun logError(
        screenName: String,
        actionName: String,
        errorMessage: String?,
        errorDetails: String? = null
    ) {
        try {
            client.post("${SupabaseConfig.SUPABASE_URL}/rest/v1/app_error_logs") {
                // The anon key also serves as the bearer token, so a log can be written while
                // signed out.
                addSupabaseHeaders(SupabaseConfig.SUPABASE_KEY)
                header("Prefer", "return=minimal")
                setBody(
                    json.encodeToString(
                        ErrorLogRow(
                            appVersion = BuildConfig.VERSION_NAME,
                            screenName = screenName,
                            actionName = actionName,
                            errorMessage = errorMessage,
                            errorDetails = errorDetails,
                            userId = SessionManager.userId.ifBlank { null },
                            userEmail = SessionManager.userEmail.ifBlank { null },
                        )
                    )
                )
            }
        } catch (_: Exception) {
            // Logging never fails its caller.
        }
    }

    @Serializable
    private data class ErrorLogRow(
        val app: String = "passenger",
        @SerialName("app_version") val appVersion: String,
        @SerialName("screen_name") val screenName: String,
        @SerialName("action_name") val actionName: String,
        @SerialName("error_message") val errorMessage: String?,
        @SerialName("error_details") val errorDetails: String?,
        @SerialName("user_id") val userId: String?,
        @SerialName("user_email") val userEmail: String?,
    )
}
