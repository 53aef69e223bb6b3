/*
 * Fetches the passenger app's version row, decodes the first row, and compares it with this
 * build's version code. From that it decides whether an update is offered and whether it is
 * required. Network, HTTP and decoding errors are all returned as Result.failure.
 */
package com.example.dialatrip

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object VersionInfo {
    const val VERSION_NAME = BuildConfig.VERSION_NAME
    const val VERSION_CODE = BuildConfig.VERSION_CODE
}

/**
 * Reads the passenger app's row of app_versions before login, with the anon key.
 */
object VersionCheckApi {
    private val client = HttpClient(Android)
    /**
     * ignoreUnknownKeys lets extra columns through. coerceInputValues turns a null in a non-null
     * field into its default, so a null apk_url becomes "".
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    data class AppVersionInfo(
        val updateAvailable: Boolean,
        val mustUpdate: Boolean,
        val updateMessage: String,
        val apkUrl: String,
        val latestVersionName: String,
    )

    @Serializable
    private data class AppVersionRow(
        @SerialName("latest_version_code") val latestVersionCode: Int = 0,
        @SerialName("latest_version_name") val latestVersionName: String = "",
        @SerialName("min_supported_version_code") val minSupportedVersionCode: Int = 0,
        @SerialName("force_update") val forceUpdate: Boolean = false,
        @SerialName("apk_url") val apkUrl: String = "",
        @SerialName("update_message") val updateMessage: String = "",
    )

    suspend fun checkVersion(): Result<AppVersionInfo> {
        return try {
            // The filter app=eq.passenger plus limit=1 gives a list of at most one row. An empty
            // list ends in "No version information".
            val response = client.get("${SupabaseConfig.SUPABASE_URL}/rest/v1/app_versions?select=*&app=eq.passenger&limit=1") {
                header("apikey", SupabaseConfig.SUPABASE_KEY)
                // The anon key also serves as the bearer token, since no user session exists yet.
                bearerAuth(SupabaseConfig.SUPABASE_KEY)
            }
            val rawBody = response.bodyAsText()
            if (!response.status.isSuccess()) return Result.failure(response.toAppError("checkVersion", rawBody))

            val row = json.decodeFromString<List<AppVersionRow>>(rawBody).firstOrNull()
                ?: return Result.failure(IllegalStateException("No version information"))
            // A newer build is an update; it is required when forced or when this build is below
            // the oldest one still supported.
            val updateAvailable = row.latestVersionCode > VersionInfo.VERSION_CODE
            // With latest 12, this build 10, minimum 11 and force false, both flags are true. With
            // latest 10, mustUpdate stays false even when the minimum is 11, because it requires
            // updateAvailable.
            Result.success(
                AppVersionInfo(
                    updateAvailable = updateAvailable,
                    mustUpdate = updateAvailable &&
                        (row.forceUpdate || VersionInfo.VERSION_CODE < row.minSupportedVersionCode),
                    updateMessage = row.updateMessage,
                    apkUrl = row.apkUrl,
                    latestVersionName = row.latestVersionName,
                )
            )
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
