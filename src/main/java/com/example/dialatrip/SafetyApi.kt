/*
 * Sends safety requests (trip reports, emergency events, live location updates, safety PIN setup
 * and emergency cancellation) as JSON POSTs to Supabase RPC endpoints and returns each outcome as
 * a Kotlin Result. Some public calls check their inputs locally first and return a failure with no
 * network traffic when a required value is blank. Each call then gives executeAuthenticated a
 * request lambda that takes the access token, plus a decoder for the body. That helper runs inside
 * SessionManager.runAuthenticatedRequest and turns the status and body into an
 * AuthenticatedCallResult. Private request classes map properties to the p_-prefixed JSON keys of
 * the RPC functions, and public result classes decode the replies.
 */
package com.example.dialatrip

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object SafetyApi {
    /**
     * One HttpClient on the Android engine, created on first use of the object and shared by every
     * call here.
     */
    private val client = HttpClient(Android)
    /**
     * With ignoreUnknownKeys, extra fields in a response body do not break decoding, and only the
     * declared properties are read. The same instance also encodes the request bodies.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Runs the request with a valid session token and decodes the response body on success.
    internal suspend fun <T> executeAuthenticated(
        request: suspend (String) -> HttpResponse,
        decodeSuccess: (String) -> T,
        actionName: String,
    ): Result<T> {
        // The lambda gets the token from SessionManager, and whatever runAuthenticatedRequest
        // returns is passed straight back as this method's Result.
        return SessionManager.runAuthenticatedRequest { token ->
            try {
                val response = request(token)
                // The body is read once as text before the status is checked, so the decoder, the
                // error mapping and the returned call result all see the same string.
                val rawBody = response.bodyAsText()
                when {
                    // Any 2xx status counts as success. A 401 result leads to one refresh and retry.
                    response.status.isSuccess() -> SessionManager.AuthenticatedCallResult(
                        statusCode = response.status.value,
                        responseBody = rawBody,
                        value = decodeSuccess(rawBody),
                    )
                    else -> SessionManager.AuthenticatedCallResult(
                        statusCode = response.status.value,
                        responseBody = rawBody,
                        throwable = response.toAppError(actionName, rawBody),
                    )
                }
            } catch (e: Exception) {
                // A network failure or a malformed body becomes a failed result, not a crash.
                SessionManager.AuthenticatedCallResult(statusCode = -1, throwable = e)
            }
        }
    }

    /**
     * Files a report through the create_app_report RPC. The response body is ignored and success
     * yields Unit.
     */
    suspend fun createReport(
        reporterRole: String,
        tripId: String?,
        description: String,
    ): Result<Unit> {
        // The trimmed text is both checked and sent. For example, "  help  " goes out as "help",
        // while "   " trims to empty and fails below.
        val trimmedDescription = description.trim()
        if (trimmedDescription.isBlank()) {
            // Returns before any token lookup or request, so a blank description never reaches the
            // server.
            return Result.failure(IllegalStateException("Please enter a description"))
        }

        return executeAuthenticated(
            actionName = "createReport",
            request = { accessToken ->
                client.post("${SupabaseConfig.SUPABASE_URL}/rest/v1/rpc/create_app_report") {
                    // Headers are set inside the lambda so they carry the token that was passed to
                    // this particular invocation.
                    addSupabaseHeaders(accessToken)
                    setBody(
                        json.encodeToString(
                            CreateAppReportRequest(
                                reporterRole = reporterRole,
                                tripId = tripId,
                                description = trimmedDescription,
                            )
                        )
                    )
                }
            },
            decodeSuccess = { },
        )
    }

    /**
     * Starts an emergency through the create_emergency_event RPC. Only activatedRole is required;
     * every other argument defaults to null and is sent as JSON null. No local validation is done
     * here.
     */
    suspend fun createEmergencyEvent(
        activatedRole: String,
        tripId: String? = null,
        initiatorName: String? = null,
        initiatorPhone: String? = null,
        passengerName: String? = null,
        passengerPhone: String? = null,
        passengerLat: Double? = null,
        passengerLng: Double? = null,
        passengerAccuracyM: Double? = null,
        driverName: String? = null,
        driverPhone: String? = null,
        driverLat: Double? = null,
        driverLng: Double? = null,
        driverAccuracyM: Double? = null,
        vehicleMake: String? = null,
        vehicleModel: String? = null,
        vehicleColor: String? = null,
        vehicleRegistration: String? = null,
        emergencyContactName: String? = null,
        emergencyContactPhone: String? = null,
    ): Result<EmergencyEventResult> {
        // Success decoding needs emergency_id, emergency_token and emergency_url in the body,
        // because those properties have no defaults. If one is missing, decoding throws and the
        // catch in executeAuthenticated returns a failure.
        return executeAuthenticated(
            actionName = "createEmergencyEvent",
            request = { accessToken ->
                client.post("${SupabaseConfig.SUPABASE_URL}/rest/v1/rpc/create_emergency_event") {
                    addSupabaseHeaders(accessToken)
                    setBody(
                        json.encodeToString(
                            CreateEmergencyEventRequest(
                                activatedRole = activatedRole,
                                tripId = tripId,
                                initiatorName = initiatorName,
                                initiatorPhone = initiatorPhone,
                                passengerName = passengerName,
                                passengerPhone = passengerPhone,
                                passengerLat = passengerLat,
                                passengerLng = passengerLng,
                                passengerAccuracyM = passengerAccuracyM,
                                driverName = driverName,
                                driverPhone = driverPhone,
                                driverLat = driverLat,
                                driverLng = driverLng,
                                driverAccuracyM = driverAccuracyM,
                                vehicleMake = vehicleMake,
                                vehicleModel = vehicleModel,
                                vehicleColor = vehicleColor,
                                vehicleRegistration = vehicleRegistration,
                                emergencyContactName = emergencyContactName,
                                emergencyContactPhone = emergencyContactPhone,
                            )
                        )
                    )
                }
            },
            decodeSuccess = { body -> json.decodeFromString<EmergencyEventResult>(body) },
        )
    }

    /**
     * Sends one position fix for an existing emergency. lat and lng must be present, and a null
     * accuracyM is sent as JSON null.
     */
    suspend fun updateEmergencyLocation(
        emergencyId: String,
        role: String,
        lat: Double,
        lng: Double,
        accuracyM: Double?,
    ): Result<Unit> {
        // A blank emergencyId fails locally, before any request is made.
        if (emergencyId.isBlank()) {
            return Result.failure(IllegalStateException("Missing emergency reference"))
        }

        return executeAuthenticated(
            actionName = "updateEmergencyLocation",
            request = { accessToken ->
                client.post("${SupabaseConfig.SUPABASE_URL}/rest/v1/rpc/update_emergency_location") {
                    addSupabaseHeaders(accessToken)
                    setBody(
                        json.encodeToString(
                            UpdateEmergencyLocationRequest(
                                emergencyId = emergencyId,
                                role = role,
                                lat = lat,
                                lng = lng,
                                accuracyM = accuracyM,
                            )
                        )
                    )
                }
            },
            decodeSuccess = { },
        )
    }

    /**
     * Asks which safety PINs exist for the given role. Each flag defaults to false when the
     * response leaves it out.
     */
    suspend fun getEmergencySafetyPinStatus(userRole: String): Result<EmergencyPinStatusResult> {
        return executeAuthenticated(
            actionName = "getEmergencySafetyPinStatus",
            request = { accessToken ->
                client.post("${SupabaseConfig.SUPABASE_URL}/rest/v1/rpc/get_emergency_safety_pin_status") {
                    addSupabaseHeaders(accessToken)
                    setBody(json.encodeToString(PinStatusRequest(userRole = userRole)))
                }
            },
            decodeSuccess = { body -> json.decodeFromString<EmergencyPinStatusResult>(body) },
        )
    }

    /**
     * Stores the cancel PIN and an optional duress PIN, then returns the updated PIN status.
     * cancelPin is not checked here.
     */
    suspend fun setEmergencySafetyPins(
        userRole: String,
        cancelPin: String,
        duressPin: String?,
    ): Result<EmergencyPinStatusResult> {
        return executeAuthenticated(
            actionName = "setEmergencySafetyPins",
            request = { accessToken ->
                client.post("${SupabaseConfig.SUPABASE_URL}/rest/v1/rpc/set_emergency_safety_pins") {
                    addSupabaseHeaders(accessToken)
                    setBody(
                        json.encodeToString(
                            SetEmergencySafetyPinsRequest(
                                userRole = userRole,
                                cancelPin = cancelPin,
                                duressPin = duressPin?.takeIf { it.isNotBlank() },
                            )
                        )
                    )
                }
            },
            decodeSuccess = { body -> json.decodeFromString<EmergencyPinStatusResult>(body) },
        )
    }

    /**
     * Cancels an emergency after three local checks. The checks run in a fixed order and the first
     * blank value decides the error. For example, a blank reason with a blank pin returns "Please
     * select a reason".
     */
    suspend fun cancelEmergencyEvent(
        emergencyId: String,
        userRole: String,
        reason: String,
        otherDescription: String?,
        pin: String,
    ): Result<CancelEmergencyResult> {
        if (emergencyId.isBlank()) {
            return Result.failure(IllegalStateException("Missing emergency reference"))
        }
        if (reason.isBlank()) {
            return Result.failure(IllegalStateException("Please select a reason"))
        }
        if (pin.isBlank()) {
            return Result.failure(IllegalStateException("Emergency Cancel PIN is required"))
        }

        return executeAuthenticated(
            actionName = "cancelEmergencyEvent",
            request = { accessToken ->
                client.post("${SupabaseConfig.SUPABASE_URL}/rest/v1/rpc/cancel_emergency_event") {
                    addSupabaseHeaders(accessToken)
                    setBody(
                        json.encodeToString(
                            CancelEmergencyEventRequest(
                                emergencyId = emergencyId,
                                userRole = userRole,
                                reason = reason,
                                otherDescription = otherDescription?.takeIf { it.isNotBlank() },
                                pin = pin,
                            )
                        )
                    )
                }
            },
            decodeSuccess = { body -> json.decodeFromString<CancelEmergencyResult>(body) },
        )
    }

    /**
     * Nullable properties here have no default value, so kotlinx.serialization writes them as
     * explicit JSON nulls instead of leaving the key out.
     */
    @Serializable
    private data class CreateAppReportRequest(
        @SerialName("p_reporter_role") val reporterRole: String,
        @SerialName("p_trip_id") val tripId: String?,
        @SerialName("p_description") val description: String,
    )

    /**
     * Property order and nullability follow the parameters of createEmergencyEvent one to one.
     * Each key carries the p_ prefix used by the RPC's named arguments.
     */
    @Serializable
    private data class CreateEmergencyEventRequest(
        @SerialName("p_activated_role") val activatedRole: String,
        @SerialName("p_trip_id") val tripId: String?,
        @SerialName("p_initiator_name") val initiatorName: String?,
        @SerialName("p_initiator_phone") val initiatorPhone: String?,
        @SerialName("p_passenger_name") val passengerName: String?,
        @SerialName("p_passenger_phone") val passengerPhone: String?,
        @SerialName("p_passenger_lat") val passengerLat: Double?,
        @SerialName("p_passenger_lng") val passengerLng: Double?,
        @SerialName("p_passenger_accuracy_m") val passengerAccuracyM: Double?,
        @SerialName("p_driver_name") val driverName: String?,
        @SerialName("p_driver_phone") val driverPhone: String?,
        @SerialName("p_driver_lat") val driverLat: Double?,
        @SerialName("p_driver_lng") val driverLng: Double?,
        @SerialName("p_driver_accuracy_m") val driverAccuracyM: Double?,
        @SerialName("p_vehicle_make") val vehicleMake: String?,
        @SerialName("p_vehicle_model") val vehicleModel: String?,
        @SerialName("p_vehicle_color") val vehicleColor: String?,
        @SerialName("p_vehicle_registration") val vehicleRegistration: String?,
        @SerialName("p_emergency_contact_name") val emergencyContactName: String?,
        @SerialName("p_emergency_contact_phone") val emergencyContactPhone: String?,
    )

    /**
     * Returned to callers after an emergency is created. expiresAt stays a raw string and is not
     * parsed, and it may be absent.
     */
    @Serializable
    data class EmergencyEventResult(
        @SerialName("emergency_id") val emergencyId: String,
        @SerialName("emergency_token") val emergencyToken: String,
        @SerialName("emergency_url") val emergencyUrl: String,
        @SerialName("expires_at") val expiresAt: String? = null,
    )

    /**
     * Both flags default to false, so an empty JSON object decodes to "no PINs set".
     */
    @Serializable
    data class EmergencyPinStatusResult(
        @SerialName("has_cancel_pin") val hasCancelPin: Boolean = false,
        @SerialName("has_duress_pin") val hasDuressPin: Boolean = false,
    )

    /**
     * The request body for the PIN status lookup, holding only the role.
     */
    @Serializable
    private data class PinStatusRequest(
        @SerialName("p_user_role") val userRole: String,
    )

    /**
     * duressPin is nullable so that "no duress PIN" can be sent. cancelPin is always required.
     */
    @Serializable
    private data class SetEmergencySafetyPinsRequest(
        @SerialName("p_user_role") val userRole: String,
        @SerialName("p_cancel_pin") val cancelPin: String,
        @SerialName("p_duress_pin") val duressPin: String?,
    )

    /**
     * Coordinates are non-null Doubles and only the accuracy may be null, which matches the
     * parameters of updateEmergencyLocation.
     */
    @Serializable
    private data class UpdateEmergencyLocationRequest(
        @SerialName("p_emergency_id") val emergencyId: String,
        @SerialName("p_role") val role: String,
        @SerialName("p_lat") val lat: Double,
        @SerialName("p_lng") val lng: Double,
        @SerialName("p_accuracy_m") val accuracyM: Double?,
    )

    /**
     * pin is sent as entered. cancelEmergencyEvent only rejects it when it is blank.
     */
    @Serializable
    private data class CancelEmergencyEventRequest(
        @SerialName("p_emergency_id") val emergencyId: String,
        @SerialName("p_user_role") val userRole: String,
        @SerialName("p_reason") val reason: String,
        @SerialName("p_other_description") val otherDescription: String?,
        @SerialName("p_pin") val pin: String,
    )

    /**
     * Every field has a default, so a sparse response still decodes. message has no SerialName and
     * is read from the key "message" as written.
     */
    @Serializable
    data class CancelEmergencyResult(
        @SerialName("local_cancelled") val localCancelled: Boolean = false,
        @SerialName("public_tracking_active") val publicTrackingActive: Boolean = false,
        val message: String? = null,
        @SerialName("expires_at") val expiresAt: String? = null,
    )
}
