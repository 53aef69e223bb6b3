/*
 * Builds the passenger hamburger menu as a column of items that ends in a small centered version
 * label. Every item first collapses the menu through the shared menuExpanded state. My Trips and
 * My Profile save the map camera through saveCurrentMapCamera and then navigate. The next three
 * items hand their flags to action objects. Logout clears the stored session and resets navigation
 * to the login route.
 */
package com.example.dialatrip.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.dialatrip.SessionManager
import org.osmdroid.views.MapView

/**
 * Passenger hamburger menu: menu items followed by the app version label.
 */
@Composable
fun ColumnScope.PassengerMenuContent(
    navController: NavController,
    mapView: MapView,
    mapCameraPrefs: SharedPreferences,
    lastCameraLat: MutableDoubleState,
    lastCameraLng: MutableDoubleState,
    lastCameraZoom: MutableDoubleState,
    menuExpanded: MutableState<Boolean>,
    showReferDriverScreen: MutableState<Boolean>,
    context: Context,
    showContactScreen: MutableState<Boolean>
) {
    Column(
        modifier = Modifier
            .background(PanelColor)
            .padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The camera is saved before navigate, so the map position and zoom at the moment of
        // leaving are what get written to mapCameraPrefs and the last-camera states.
        PassengerHamburgerMenuItem(
            title = "My Trips",
            onClick = {
                menuExpanded.value = false
                saveCurrentMapCamera(mapView, mapCameraPrefs, lastCameraLat, lastCameraLng, lastCameraZoom)
                navController.navigate("my_trips")
            }
        )

        // Same camera save as My Trips.
        PassengerHamburgerMenuItem(
            title = "My Profile",
            onClick = {
                menuExpanded.value = false
                saveCurrentMapCamera(mapView, mapCameraPrefs, lastCameraLat, lastCameraLng, lastCameraZoom)
                navController.navigate("my_profile")
            }
        )

        // These three items take an action object instead of an inline lambda, and each object is
        // given menuExpanded together with the screen flag or Context it works with.
        PassengerHamburgerMenuItem("Refer A Driver", ShowReferDriverAction(menuExpanded, showReferDriverScreen))

        PassengerHamburgerMenuItem("My Contracts", ShowComingSoonAction(context, menuExpanded))

        PassengerHamburgerMenuItem("Help & Support", ShowContactAction(menuExpanded, showContactScreen))

        // The session is cleared before navigating, so the login screen opens with no stored
        // session.
        PassengerHamburgerMenuItem(
            title = "Logout",
            onClick = {
                menuExpanded.value = false
                SessionManager.clearSession(context)
                navController.navigate("login") {
                    // Popping up to and including the "map" route removes the map screen from the
                    // back stack, so pressing back from login cannot return to it.
                    popUpTo("map") { inclusive = true }
                }
            }
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 0.dp, bottom = 3.dp),
            contentAlignment = Alignment.Center
        ) {
            // The version is a hard-coded string rather than a value read from the build, shown
            // dimmed to 55% opacity.
            Text("v1.5.2", color = WhiteText.copy(alpha = 0.55f), fontSize = 9.sp, fontWeight = FontWeight.Medium)
        }
    }
}
