/*
 * Callback run with the address suggestion chosen for the third pit stop. It passes the
 * suggestion, the fixed target key "pit_stop_3", and all the held stop, suggestion-list,
 * route-estimate, driver-marker, camera and status state to applyAddressSuggestion. Afterwards it
 * hides the soft keyboard and clears focus. Every stop's text and coordinates are passed, not only
 * pit stop 3's. The string key is the only argument that says which stop this call is for.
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
 * The captured state objects are the caller's own, so anything applyAddressSuggestion writes
 * through them is visible to the caller. mapCameraPrefs and the lastCamera values are only
 * forwarded here and never read.
 */
internal class PitStop3SuggestionSelected(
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
    private val statusMessage: MutableState<String>,
) : (AddressSuggestionItem) -> Unit {
    // The suggestion is forwarded as received; this class does no checking of its own.
    override fun invoke(suggestion: AddressSuggestionItem) {
        // All arguments are positional, and many neighbours share a type, such as
        // MutableState<Double?> or MutableDoubleState. Swapping two of them would still compile,
        // so keep this order in line with applyAddressSuggestion's parameter list.
        applyAddressSuggestion(
            mapView,
            mapCameraPrefs,
            myLocation,
            myLocationLat,
            myLocationLng,
            pitStop,
            pitStopLat,
            pitStopLng,
            pitStop2,
            pitStop2Lat,
            pitStop2Lng,
            pitStop3,
            pitStop3Lat,
            pitStop3Lng,
            myDestination,
            destinationLat,
            destinationLng,
            addressSuggestions,
            addressSuggestionTarget,
            isRouteEstimated,
            estimatedDistanceKm,
            estimatedDurationMinutes,
            estimatedFare,
            ratePerKmUsed,
            lastPassengerRouteRefreshKey,
            lastPassengerRouteDriverLat,
            lastPassengerRouteDriverLng,
            lastPassengerRouteRefreshAtMs,
            nearbyDriverMarkers,
            lastCameraLat,
            lastCameraLng,
            lastCameraZoom,
            statusMessage,
            "pit_stop_3",
            suggestion
        )
        // These steps run only after applyAddressSuggestion returns, so an exception there skips
        // them. When keyboardController is null, only the focus is cleared.
        keyboardController?.hide()
        focusManager.clearFocus()
    }

}
