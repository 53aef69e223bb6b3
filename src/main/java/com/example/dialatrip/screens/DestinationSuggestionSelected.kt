/*
 * Adapts a suggestion tap into one call of applyAddressSuggestion, passing every stored state
 * holder by name along with the picked item. Its fields are references to the caller's
 * MutableState and MutableDoubleState objects, so every write inside applyAddressSuggestion lands
 * directly in that caller's state. As a (AddressSuggestionItem) -> Unit, an instance can be handed
 * to a list as its click callback. The class keeps no state of its own and reads no field except
 * to forward it.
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
 * Callback for choosing an address suggestion. It forwards all location, pit-stop, estimate and
 * camera state to applyAddressSuggestion, then dismisses the keyboard.
 */
internal class DestinationSuggestionSelected(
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
    // The suggestion is applied before the keyboard and focus are touched, so the state updates
    // happen first.
    override fun invoke(suggestion: AddressSuggestionItem) {
        // The target is always "destination", whichever field addressSuggestionTarget names.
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
                    target = "destination",
                    suggestion = suggestion
                )
        // keyboardController may be null. In that case only focus is cleared. With force = false,
        // clearFocus leaves focus in place if the focused element has captured it.
        keyboardController?.hide()
        // Runs once applyAddressSuggestion returns, since invoke has no early exit. If that call
        // throws, the keyboard and focus stay as they were.
        focusManager.clearFocus(force = false)
    }
}
