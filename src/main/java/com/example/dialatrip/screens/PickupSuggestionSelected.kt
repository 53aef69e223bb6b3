/*
 * Handles a tap on an address suggestion for the pickup field by forwarding the map and every
 * state holder in one call to applyAddressSuggestion, with the target fixed to "pickup", and then
 * dismissing the soft keyboard and clearing focus. The class holds no state of its own. Each field
 * is the same MutableState or MutableDoubleState object its constructor received, so whatever the
 * helper writes is seen by the code that built this instance.
 */
package com.example.dialatrip.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Implements the function type (AddressSuggestionItem) -> Unit, so an instance can be passed
 * wherever a suggestion-click lambda is expected and called as selected(item). Only
 * keyboardController and focusManager are used directly here; every other constructor value is
 * passed straight through.
 */
internal class PickupSuggestionSelected(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val mapView: MapView,
    private val mapCameraPrefs: SharedPreferences,
    private val myLocation: MutableState<String>,
    private val myLocationLat: MutableState<Double?>,
    private val myLocationLng: MutableState<Double?>,
    private val pitStop: MutableState<String>,
    private val pitStopLat: MutableState<Double?>,
    private val pitStopLng: MutableState<Double?>,
    private val pitStop2: MutableState<String>,
    private val pitStop2Lat: MutableState<Double?>,
    private val pitStop2Lng: MutableState<Double?>,
    private val pitStop3: MutableState<String>,
    private val pitStop3Lat: MutableState<Double?>,
    private val pitStop3Lng: MutableState<Double?>,
    private val myDestination: MutableState<String>,
    private val destinationLat: MutableState<Double?>,
    private val destinationLng: MutableState<Double?>,
    private val addressSuggestions: MutableState<List<AddressSuggestionItem>>,
    private val addressSuggestionTarget: MutableState<String?>,
    private val isRouteEstimated: MutableState<Boolean>,
    private val estimatedDistanceKm: MutableDoubleState,
    private val estimatedDurationMinutes: MutableDoubleState,
    private val estimatedFare: MutableDoubleState,
    private val ratePerKmUsed: MutableDoubleState,
    private val lastPassengerRouteRefreshKey: MutableState<String>,
    private val lastPassengerRouteDriverLat: MutableDoubleState,
    private val lastPassengerRouteDriverLng: MutableDoubleState,
    private val lastPassengerRouteRefreshAtMs: MutableState<Long>,
    private val nearbyDriverMarkers: List<Marker>,
    private val lastCameraLat: MutableDoubleState,
    private val lastCameraLng: MutableDoubleState,
    private val lastCameraZoom: MutableDoubleState,
    private val statusMessage: MutableState<String>
) : (AddressSuggestionItem) -> Unit {
    // Runs once per tapped suggestion, and nothing is remembered between calls, so tapping the
    // same item twice repeats the whole application.
    override fun invoke(suggestion: AddressSuggestionItem) {
        // All route, estimate, camera and status holders are forwarded unchanged. Only the
        // hard-coded target string marks this click as belonging to pickup.
        applyAddressSuggestion(
            mapView = mapView,
            mapCameraPrefs = mapCameraPrefs,
            myLocation = myLocation,
            myLocationLat = myLocationLat,
            myLocationLng = myLocationLng,
            pitStop = pitStop,
            pitStopLat = pitStopLat,
            pitStopLng = pitStopLng,
            pitStop2 = pitStop2,
            pitStop2Lat = pitStop2Lat,
            pitStop2Lng = pitStop2Lng,
            pitStop3 = pitStop3,
            pitStop3Lat = pitStop3Lat,
            pitStop3Lng = pitStop3Lng,
            myDestination = myDestination,
            destinationLat = destinationLat,
            destinationLng = destinationLng,
            addressSuggestions = addressSuggestions,
            addressSuggestionTarget = addressSuggestionTarget,
            isRouteEstimated = isRouteEstimated,
            estimatedDistanceKm = estimatedDistanceKm,
            estimatedDurationMinutes = estimatedDurationMinutes,
            estimatedFare = estimatedFare,
            ratePerKmUsed = ratePerKmUsed,
            lastPassengerRouteRefreshKey = lastPassengerRouteRefreshKey,
            lastPassengerRouteDriverLat = lastPassengerRouteDriverLat,
            lastPassengerRouteDriverLng = lastPassengerRouteDriverLng,
            lastPassengerRouteRefreshAtMs = lastPassengerRouteRefreshAtMs,
            nearbyDriverMarkers = nearbyDriverMarkers,
            lastCameraLat = lastCameraLat,
            lastCameraLng = lastCameraLng,
            lastCameraZoom = lastCameraZoom,
            statusMessage = statusMessage,
            target = "pickup",
            suggestion = suggestion
        )
        // Runs after the suggestion has been applied. When no keyboard controller is available,
        // the safe call skips hiding, but focus is still cleared on the next line.
        keyboardController?.hide()
        // Clears focus from whichever composable holds it, so no input field stays in the editing
        // state after the pick.
        focusManager.clearFocus()
    }
}
