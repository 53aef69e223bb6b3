/*
 * Runs the passenger emergency activation as a no-argument function object. It blocks a repeat
 * start, then in a coroutine reads the emergency contact, passenger profile and current location
 * and creates an emergency event through SafetyApi. On success it keeps the event id and a
 * tracking deadline both in Compose state and in SharedPreferences, then hands a prepared alert
 * text and the contact to the messaging helper. Every path clears the activating flag and closes
 * the confirm dialog, and the status message reports the outcome.
 */
package com.example.dialatrip.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.example.dialatrip.EmergencyContactApi
import com.example.dialatrip.PassengerProfileApi
import com.example.dialatrip.SafetyApi
import com.example.dialatrip.SessionManager
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ActivateEmergencyAction(
    private val scope: CoroutineScope,
    private val isActivatingEmergencyState: MutableState<Boolean>,
    private val statusMessageState: MutableState<String>,
    private val emergencyPrefs: SharedPreferences,
    private val context: Context,
    private val showEmergencyConfirmDialogState: MutableState<Boolean>,
    private val showEmergencyMissingContactDialogState: MutableState<Boolean>,
    private val myLocationLatState: MutableState<Double?>,
    private val myLocationLngState: MutableState<Double?>,
    private val activeEmergencyEventIdState: MutableState<String?>,
    private val activeEmergencyTrackingUntilMsState: MutableState<Long>
) : () -> Unit {
    override fun invoke() {
        // This guard stops a second tap from starting another activation. Each exit from the
        // coroutine resets the flag, so it stays true until the network calls finish.
        if (isActivatingEmergencyState.value) return
        isActivatingEmergencyState.value = true
        statusMessageState.value = "Creating emergency tracking..."

        scope.launch {
            // A failed lookup and a null contact both become an empty string, so a lookup error is
            // handled the same as having no contact saved.
            val contact = (EmergencyContactApi.getEmergencyContact().getOrNull() ?: "").trim()

            // Without a contact, no event is created, and the confirm dialog is replaced by the
            // missing-contact dialog.
            if (contact.isBlank()) {
                isActivatingEmergencyState.value = false
                showEmergencyConfirmDialogState.value = false
                showEmergencyMissingContactDialogState.value = true
                statusMessageState.value = "Add emergency contact in My Profile"
                return@launch
            }

            val userId = SessionManager.userId.trim()
            val userEmail = SessionManager.userEmail.trim()
            // A failed profile fetch yields null here, and the name and phone steps below handle a
            // null profile.
            val profile = PassengerProfileApi.getPassengerProfile(
                userId = userId,
                email = userEmail
            ).getOrNull()

            val passengerName = profile.compactPassengerProfileName(
                fallback = "Passenger"
            )

            // A blank or whitespace-only number becomes null instead of an empty string.
            val passengerPhone = profile?.phoneNumber
                ?.trim()
                ?.takeIf { it.isNotBlank() }

            // The same name and phone are sent as both initiator and passenger. Latitude and
            // longitude may be null when no location has been recorded.
            val createResult = SafetyApi.createEmergencyEvent(
                activatedRole = "passenger",
                initiatorName = passengerName,
                initiatorPhone = passengerPhone,
                passengerName = passengerName,
                passengerPhone = passengerPhone,
                passengerLat = myLocationLatState.value,
                passengerLng = myLocationLngState.value,
                emergencyContactPhone = contact
            )

            val emergency = createResult.getOrNull()

            if (emergency != null) {
                // Live tracking stays active for 45 minutes.
                val trackingUntilMs = System.currentTimeMillis() + 45L * 60L * 1000L

                activeEmergencyEventIdState.value = emergency.emergencyId

                activeEmergencyTrackingUntilMsState.value = trackingUntilMs

                // apply() updates the in-memory preferences at once and writes them to disk
                // asynchronously.
                emergencyPrefs.edit()
                    .putString(
                        "passenger_active_emergency_id",
                        emergency.emergencyId
                    )
                    .putLong(
                        "passenger_active_emergency_until_ms",
                        trackingUntilMs
                    )
                    .apply()

                // A null or blank URL from the created event falls back to a link built from the
                // event token.
                val emergencyUrl = emergency.emergencyUrl
                    ?.takeIf { it.isNotBlank() }
                    ?: "https://app.example/emergency/?token=${emergency.emergencyToken}"

                val message = buildString {
                    appendLine("🚨 EMERGENCY ALERT")
                    appendLine()
                    appendLine("I may need urgent help while using the Example Rides Passenger App.")
                    appendLine()
                    appendLine("Passenger: $passengerName")
                    // Instant.now() prints as an ISO-8601 timestamp in UTC.
                    appendLine("Time: ${Instant.now()}")
                    appendLine()
                    appendLine("LIVE EMERGENCY TRACKING LINK:")
                    appendLine(emergencyUrl)
                    appendLine()
                    appendLine("Example Rides is not an emergency service. Please contact me directly or contact local emergency services if needed.")
                }

                // The flags are reset before the messaging app is opened, so the UI is released
                // even if opening it throws.
                isActivatingEmergencyState.value = false
                showEmergencyConfirmDialogState.value = false
                statusMessageState.value = "Emergency live tracking prepared"

                try {
                    context.openWhatsAppEmergencyMessage(
                        phone = contact,
                        message = message
                    )
                } catch (_: Exception) {
                    // At this point the event is already created and stored, so only the status
                    // text reports the failure.
                    statusMessageState.value = "Could not open WhatsApp"
                }
            } else {
                isActivatingEmergencyState.value = false
                showEmergencyConfirmDialogState.value = false
                // The message from the failure's exception is shown when there is one, otherwise a
                // generic text.
                statusMessageState.value =
                    createResult.exceptionOrNull()?.message ?: "Could not create emergency tracking"
            }
        }
    }
}
