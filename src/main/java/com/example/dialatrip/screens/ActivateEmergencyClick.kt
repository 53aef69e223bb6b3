/*
 * Click handler that starts a passenger emergency for the current trip. On invoke it blocks repeat
 * taps, then in a coroutine fetches the emergency contact, the passenger profile and the trip's
 * driver details, and asks the safety service to create an emergency event. Every result reaches
 * the screen through the MutableState fields it shares with it: the busy flag, the two dialog
 * flags, the status text, and the active event id with its expiry. On success it also stores the
 * event in preferences and opens a prepared alert message addressed to the contact.
 */
package com.example.dialatrip.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.example.dialatrip.EmergencyContactApi
import com.example.dialatrip.PassengerProfileApi
import com.example.dialatrip.SafetyApi
import com.example.dialatrip.SessionManager
import com.example.dialatrip.TripsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ActivateEmergencyClick(
    private val scope: CoroutineScope,
    private val isActivatingEmergency: MutableState<Boolean>,
    private val activeTrip: MutableState<TripsApi.TripItem?>,
    private val statusMessage: MutableState<String>,
    private val emergencyPrefs: SharedPreferences,
    private val context: Context,
    private val showEmergencyConfirmDialog: MutableState<Boolean>,
    private val showEmergencyMissingContactDialog: MutableState<Boolean>,
    private val myLocationLat: MutableState<Double?>,
    private val myLocationLng: MutableState<Double?>,
    private val activeEmergencyEventId: MutableState<String?>,
    private val activeEmergencyTrackingUntilMs: MutableState<Long>
) : () -> Unit {
    override fun invoke()    {
                            // While a request is in flight, further taps are ignored; each of the
                            // three outcome branches in the coroutine clears this flag again.
                            if (isActivatingEmergency.value) return

                            // With no active trip the tap does nothing at all: no flag is set and
                            // no status message is shown.
                            val trip = activeTrip.value ?: return

                            isActivatingEmergency.value = true
                            statusMessage.value = "Creating emergency tracking..."

                            scope.launch {
                                val contactResult = EmergencyContactApi.getEmergencyContact()

                                // A null result becomes an empty string, so a lookup that yields
                                // no value is handled exactly like an unset contact.
                                val emergencyContact = contactResult.getOrNull().orEmpty().trim()

                                // The confirm dialog is swapped for the missing-contact dialog,
                                // which leads the user to the profile screen where the contact is
                                // entered.
                                if (emergencyContact.isBlank()) {
                                    isActivatingEmergency.value = false
                                    showEmergencyConfirmDialog.value = false
                                    showEmergencyMissingContactDialog.value = true
                                    statusMessage.value = "Add emergency contact in My Profile"
                                    return@launch
                                }

                                val profileResult = PassengerProfileApi.getPassengerProfile(
                                    userId = SessionManager.userId.trim(),
                                    email = SessionManager.userEmail.trim()
                                )

                                // A failed profile lookup does not stop the flow: the name falls
                                // back to "Passenger" and the phone to null.
                                val passengerProfile = profileResult.getOrNull()

                                val passengerName = passengerProfile.compactPassengerProfileName(
                                    fallback = "Passenger"
                                )

                                // A blank phone number is sent as null rather than as an empty
                                // string.
                                val passengerPhone = passengerProfile?.phoneNumber
                                    ?.trim()
                                    ?.takeIf { it.isNotBlank() }

                                val driverName = trip.driverFullName
                                    .compactPersonName(fallback = "Driver")

                                // The passenger is reported as both the passenger and the
                                // initiator, and the driver phone is always null; the passenger
                                // coordinates may also be null. Each driver coordinate uses its
                                // live value when present and otherwise the stored one,
                                // independently of the other.
                                val emergencyResult = SafetyApi.createEmergencyEvent(
                                    activatedRole = "passenger",
                                    tripId = trip.id,
                                    passengerName = passengerName,
                                    passengerPhone = passengerPhone,
                                    initiatorName = passengerName,
                                    initiatorPhone = passengerPhone,
                                    passengerLat = myLocationLat.value,
                                    passengerLng = myLocationLng.value,
                                    driverName = driverName,
                                    driverPhone = null,
                                    driverLat = trip.driverLiveLat ?: trip.driverLat,
                                    driverLng = trip.driverLiveLng ?: trip.driverLng,
                                    emergencyContactPhone = emergencyContact
                                )

                                val emergency = emergencyResult.getOrNull()

                                // The tracking window ends 2,700,000 ms after the current
                                // wall-clock time. The event id and this expiry go into memory and
                                // are also written under two preference keys so they outlive this
                                // state; apply() writes them asynchronously.
                                if (emergency != null) {
                                    // Live tracking stays active for 45 minutes
                                    val expiresAt = System.currentTimeMillis() + (45L * 60L * 1000L)
                                    activeEmergencyEventId.value = emergency.emergencyId
                                    activeEmergencyTrackingUntilMs.value = expiresAt
                                    emergencyPrefs
                                        .edit()
                                        .putString("passenger_active_emergency_id", emergency.emergencyId)
                                        .putLong("passenger_active_emergency_until_ms", expiresAt)
                                        .apply()

                                    // When the service returns a blank URL, the link is built from
                                    // the event token instead.
                                    val trackingUrl = emergency.emergencyUrl.ifBlank {
                                        "https://rides.example/emergency/?token=${emergency.emergencyToken}"
                                    }

                                    // The alert text has one field per line, separated by blank
                                    // lines, and ends with the tracking link and a request to
                                    // check in.
                                    val message = buildString {
                                        appendLine("🚨 EMERGENCY ALERT")
                                        appendLine()
                                        appendLine("I may need urgent help during a RideNow ride.")
                                        appendLine()
                                        appendLine("Trip ID: ${trip.id}")
                                        appendLine("Passenger: $passengerName")
                                        appendLine("Driver: $driverName")
                                        appendLine("Status: ${trip.status}")
                                        appendLine()
                                        appendLine("LIVE EMERGENCY TRACKING LINK:")
                                        appendLine(trackingUrl)
                                        appendLine()
                                        appendLine("Please open it and check on me immediately.")
                                    }

                                    // The busy flag, dialog and status are reset before the chat
                                    // is opened, so the UI settles even if opening fails; a
                                    // failure then replaces the status text.
                                    isActivatingEmergency.value = false
                                    showEmergencyConfirmDialog.value = false
                                    statusMessage.value = "Emergency live tracking prepared"

                                    try {
                                        context.openWhatsAppEmergencyMessage(
                                            phone = emergencyContact,
                                            message = message
                                        )
                                    } catch (_: Exception) {
                                        statusMessage.value = "Could not open WhatsApp"
                                    }
                                } else {
                                    isActivatingEmergency.value = false
                                    showEmergencyConfirmDialog.value = false
                                    // The failure's own message is shown when it has one, and a
                                    // generic text otherwise.
                                    statusMessage.value = emergencyResult.exceptionOrNull()?.message
                                        ?: "Could not create emergency tracking"
                                }
                            }
    }
}
