/*
 * Handles the user choosing an entry from the address suggestion list for the Pit Stop 1 field. It
 * forwards the chosen item, the "pit_stop" target key and the full set of screen states to the
 * shared applyAddressSuggestion routine. It then dismisses the keyboard and clears focus. The
 * states of every trip slot, the route estimate, the driver route refresh bookkeeping, the saved
 * camera position and its SharedPreferences are passed through unchanged. Only the target key and
 * the suggestion tell the routine what to apply.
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
 * Typed as a function from AddressSuggestionItem to Unit, so it can be passed directly as a
 * selection callback. It stores only references to the state holders.
 */
internal class PitStopSuggestionSelected(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val mapView: MapView,
    private val mapCameraPrefs: SharedPreferences,
    private val myLocationState: MutableState<String>,
    private val myLocationLatState: MutableState<Double?>,
    private val myLocationLngState: MutableState<Double?>,
    private val pitStopState: MutableState<String>,
    private val pitStopLatState: MutableState<Double?>,
    private val pitStopLngState: MutableState<Double?>,
    private val pitStop2State: MutableState<String>,
    private val pitStop2LatState: MutableState<Double?>,
    private val pitStop2LngState: MutableState<Double?>,
    private val pitStop3State: MutableState<String>,
    private val pitStop3LatState: MutableState<Double?>,
    private val pitStop3LngState: MutableState<Double?>,
    private val myDestinationState: MutableState<String>,
    private val destinationLatState: MutableState<Double?>,
    private val destinationLngState: MutableState<Double?>,
    private val addressSuggestionsState: MutableState<List<AddressSuggestionItem>>,
    private val addressSuggestionTargetState: MutableState<String?>,
    private val isRouteEstimatedState: MutableState<Boolean>,
    private val estimatedDistanceKmState: MutableDoubleState,
    private val estimatedDurationMinutesState: MutableDoubleState,
    private val estimatedFareState: MutableDoubleState,
    private val ratePerKmUsedState: MutableDoubleState,
    private val lastPassengerRouteRefreshKeyState: MutableState<String>,
    private val lastPassengerRouteDriverLatState: MutableDoubleState,
    private val lastPassengerRouteDriverLngState: MutableDoubleState,
    private val lastPassengerRouteRefreshAtMsState: MutableState<Long>,
    private val nearbyDriverMarkers: List<Marker>,
    private val lastCameraLatState: MutableDoubleState,
    private val lastCameraLngState: MutableDoubleState,
    private val lastCameraZoomState: MutableDoubleState,
    private val statusMessageState: MutableState<String>
) : (AddressSuggestionItem) -> Unit {
    override fun invoke(suggestion: AddressSuggestionItem) {
        // Arguments are positional and must stay in the exact order applyAddressSuggestion
        // declares. Many adjacent latitude and longitude holders share the type
        // MutableState<Double?>, so a swap would still compile.
        applyAddressSuggestion(
            mapView,
            mapCameraPrefs,
            myLocationState,
            myLocationLatState,
            myLocationLngState,
            pitStopState,
            pitStopLatState,
            pitStopLngState,
            pitStop2State,
            pitStop2LatState,
            pitStop2LngState,
            pitStop3State,
            pitStop3LatState,
            pitStop3LngState,
            myDestinationState,
            destinationLatState,
            destinationLngState,
            addressSuggestionsState,
            addressSuggestionTargetState,
            isRouteEstimatedState,
            estimatedDistanceKmState,
            estimatedDurationMinutesState,
            estimatedFareState,
            ratePerKmUsedState,
            lastPassengerRouteRefreshKeyState,
            lastPassengerRouteDriverLatState,
            lastPassengerRouteDriverLngState,
            lastPassengerRouteRefreshAtMsState,
            nearbyDriverMarkers,
            lastCameraLatState,
            lastCameraLngState,
            lastCameraZoomState,
            statusMessageState,
            "pit_stop",
            suggestion
        )
        // Dismissal follows the apply call, so the keyboard and focus are released only after the
        // selection's state changes are made. If applyAddressSuggestion throws, these two lines do
        // not run.
        keyboardController?.hide()
        focusManager.clearFocus()
    }
}
