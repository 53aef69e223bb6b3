/*
 * Callback that leaves the missing-contact dialog for the profile screen: it hides the dialog,
 * records in private preferences which field should get focus, and then navigates to the
 * my_profile route.
 */
package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

internal class GoToEmergencyContactProfile(
    private val context: Context,
    private val navController: NavController,
    private val showEmergencyMissingContactDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke()    {
                        showEmergencyMissingContactDialog.value = false

                        // The focus target is written before navigating. apply() saves to disk
                        // asynchronously, but the in-memory preferences already hold the value for
                        // any reader after this call.
                        context.getSharedPreferences("dialatrip_profile_focus", android.content.Context.MODE_PRIVATE)
                            .edit()
                            .putString("focus_target", "emergency_contact")
                            .apply()

                        navController.navigate("my_profile")
                    }
}
