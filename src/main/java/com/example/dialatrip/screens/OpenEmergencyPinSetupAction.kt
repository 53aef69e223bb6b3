/*
 * Click handler behind the PIN-required dialog that saves the active emergency and opens My
 * Profile so an Emergency Cancel PIN can be set.
 */
package com.example.dialatrip.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

internal class OpenEmergencyPinSetupAction(
    private val context: Context,
    private val navController: NavController,
    private val activeEmergencyEventId: MutableState<String?>,
    private val emergencyPrefs: SharedPreferences,
    private val activeEmergencyTrackingUntilMs: MutableState<Long>,
    private val showEmergencyPinRequiredDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Stores the trimmed emergency id and its tracking end time before navigating away. A null
        // or blank id skips the write.
        activeEmergencyEventId.value
            ?.trim()
            ?.takeIf(String::isNotBlank)
            ?.let { emergencyId ->
                emergencyPrefs.edit()
                    .putString("passenger_active_emergency_id", emergencyId)
                    .putLong("passenger_active_emergency_until_ms", activeEmergencyTrackingUntilMs.value)
                    .apply()
            }
        showEmergencyPinRequiredDialog.value = false
        // Records emergency_pin as the focus_target in a separate prefs file before the my_profile
        // route opens.
        context.getSharedPreferences("dialatrip_profile_focus", Context.MODE_PRIVATE)
            .edit()
            .putString("focus_target", "emergency_pin")
            .apply()
        navController.navigate("my_profile")
    }
}
