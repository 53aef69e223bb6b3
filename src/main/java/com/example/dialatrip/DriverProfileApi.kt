/*
 * Fetches one driver's safety profile from a Supabase REST table by email and turns its stored
 * photo paths into public storage URLs. getDriverSafetyProfile URL-encodes the email, sends a GET
 * on the IO dispatcher with the key as both bearer token and apikey header, decodes the JSON
 * array, takes the first row, and maps both photo fields through toPublicUrl. An exception becomes
 * a failed Result, and no matching row gives success with null.
 */
package com.example.dialatrip

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Read-only safety profile for a driver, fetched by the driver's email.
 */
object DriverProfileApi {

    /**
     * Paths are appended verbatim after this bucket name, so "cars/a.jpg" becomes
     * .../object/public/driver-public/cars/a.jpg.
     */
    private const val PUBLIC_BUCKET = "driver-public"

    /** Public storage URL for a path in the `driver-public` bucket.
     *  Null or blank in -> null out. */
    private fun toPublicUrl(path: String?): String? {
        // Null, empty and whitespace-only paths all return null.
        if (path.isNullOrBlank()) return null
        return "${SupabaseConfig.SUPABASE_URL}/storage/v1/object/public/$PUBLIC_BUCKET/$path"
    }

    @Serializable
    data class DriverSafetyProfile(
        val email: String,
        @SerialName("full_name") val fullName: String? = null,
        val phone: String? = null,
        @SerialName("vehicle_make") val vehicleMake: String? = null,
        @SerialName("vehicle_model") val vehicleModel: String? = null,
        @SerialName("vehicle_registration") val vehicleRegistration: String? = null,
        @SerialName("verification_status") val verificationStatus: String? = null,
        @SerialName("vehicle_photo_url") val vehiclePhotoUrl: String? = null,
        @SerialName("profile_photo_url") val profilePhotoUrl: String? = null,
        @SerialName("id_type") val idType: String? = null,
    )

    /**
     * One client is shared by every call.
     */
    private val client = HttpClient(Android)

    @OptIn(ExperimentalSerializationApi::class)
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    suspend fun getDriverSafetyProfile(driverEmail: String): Result<DriverSafetyProfile?> {
        return try {
            val encodedEmail = URLEncoder.encode(driverEmail, "UTF-8")
            val responseText: String = withContext(Dispatchers.IO) {
                // The eq. filter with limit=1 asks for at most one row, but the body is still a
                // JSON array.
                client.get("${SupabaseConfig.SUPABASE_URL}/rest/v1/driver_safety_profiles?email=eq.$encodedEmail&limit=1") {
                    bearerAuth(BuildConfig.SUPABASE_KEY)
                    header("apikey", BuildConfig.SUPABASE_KEY)
                }.body()
            }
            // Rewrite stored bucket paths into public URLs.
            val profile = json.decodeFromString(ListSerializer(DriverSafetyProfile.serializer()), responseText)
                .firstOrNull()
                ?.let {
                    // copy keeps the other fields and replaces only the two photo fields.
                    it.copy(
                        vehiclePhotoUrl = toPublicUrl(it.vehiclePhotoUrl),
                        profilePhotoUrl = toPublicUrl(it.profilePhotoUrl),
                    )
                }
            Result.success(profile)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
