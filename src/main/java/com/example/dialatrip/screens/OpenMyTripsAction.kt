/*
 * A menu action that opens the trips list. It follows the same steps as the profile action, only
 * with a different route: it saves the current map camera into mapCameraPrefs and the last-camera
 * states, collapses the menu, and navigates to my_trips.
 */
package com.example.dialatrip.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

import org.osmdroid.views.MapView

internal class OpenMyTripsAction(
    private val navController: NavController,
    private val mapView: MapView,
    private val mapCameraPrefs: SharedPreferences,
    private val lastCameraLat: MutableDoubleState,
    private val lastCameraLng: MutableDoubleState,
    private val lastCameraZoom: MutableDoubleState,
    private val menuExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        saveCurrentMapCamera(mapView, mapCameraPrefs, lastCameraLat, lastCameraLng, lastCameraZoom)
        setMenuExpanded(menuExpanded, false)
        navController.navigate("my_trips")
    }
}
