package com.example.dialatrip

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The backend's address and anon key, as BuildConfig gives them.
 */
object SupabaseConfig {
    val SUPABASE_URL: String = BuildConfig.SUPABASE_URL.trimEnd('/')
    val SUPABASE_KEY: String = BuildConfig.SUPABASE_KEY
}

/**
 * The anon key, the caller's bearer token and a JSON body type, so RPC bodies set as text go out as
 * application/json.
 */
fun HttpRequestBuilder.addSupabaseHeaders(accessToken: String) {
    header("apikey", SupabaseConfig.SUPABASE_KEY)
    bearerAuth(accessToken)
    contentType(ContentType.Application.Json)
}

/**
 * The server's own message becomes the exception's text, since callers match on it (for example
 * "PIN not set"); without one, the action and the HTTP status are named.
 */
fun HttpResponse.toAppError(actionName: String, rawBody: String): Throwable {
    val body = runCatching { Json.parseToJsonElement(rawBody) as? JsonObject }.getOrNull()
    val serverMessage = listOf("message", "msg", "error_description", "error").firstNotNullOfOrNull { key ->
        (body?.get(key) as? JsonPrimitive)?.content?.takeIf { it.isNotBlank() }
    }
    return IllegalStateException(serverMessage ?: "$actionName failed (HTTP ${status.value})")
}

/**
 * A PostgREST read ("table?filters") with the session's token, through SafetyApi's refresh-and-retry.
 */
internal suspend fun <T> HttpClient.authenticatedGet(
    actionName: String,
    tableAndQuery: String,
    decode: (String) -> T,
): Result<T> = SafetyApi.executeAuthenticated(
    request = { accessToken ->
        get("${SupabaseConfig.SUPABASE_URL}/rest/v1/$tableAndQuery") { addSupabaseHeaders(accessToken) }
    },
    decodeSuccess = decode,
    actionName = actionName,
)

/**
 * A call of the RPC [name] with its p_ arguments, with the session's token.
 */
internal suspend fun <T> HttpClient.authenticatedRpc(
    name: String,
    arguments: JsonObject,
    decode: (String) -> T,
): Result<T> = SafetyApi.executeAuthenticated(
    request = { accessToken ->
        post("${SupabaseConfig.SUPABASE_URL}/rest/v1/rpc/$name") {
            addSupabaseHeaders(accessToken)
            setBody(arguments.toString())
        }
    },
    decodeSuccess = decode,
    actionName = name,
)
