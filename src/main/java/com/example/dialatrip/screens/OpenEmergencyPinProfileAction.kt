/*
 * Closes the update dialog, stores a hint asking the profile screen to focus the emergency PIN,
 * and then opens that screen.
 */
package com.example.dialatrip.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

internal class OpenEmergencyPinProfileAction(
    private val context: Context,
    private val navController: NavController,
    private val v15UpdatePrefs: SharedPreferences,
    private val showV15UpdateDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        closeV15UpdateDialog(
            v15UpdatePrefs,
            showV15UpdateDialog
        )

        // apply writes to disk in the background, but the in-memory preference value changes at
        // once, so the hint can be read right after navigation.
        context.getSharedPreferences("dialatrip_profile_focus", Context.MODE_PRIVATE)
            .edit()
            .putString("focus_target", "emergency_pin")
            .apply()
        navController.navigate("my_profile")
    }
}
