/*
 * Handles a tap on the Pit Stop 1 button by first dismissing the soft keyboard and clearing focus,
 * then branching on a flag fixed when the action was built. When the flag is set, it launches a
 * coroutine on the supplied scope that runs LiveMapPitStopSearch with the pit stop, route
 * estimate, driver refresh and other stop states. Otherwise it calls startMapPinPick with the map
 * pick states and the "pit_stop" target key. The action keeps no state of its own and only passes
 * along the shared state holders.
 */
package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

internal class LiveMapPitStopClickAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val isTypingPitStop: Boolean,
    private val scope: CoroutineScope,
    private val mapView: MapView,
    private val statusMessageState: MutableState<String>,
    private val context: Context,
    private val pitStopState: MutableState<String>,
    private val pitStopLatState: MutableState<Double?>,
    private val pitStopLngState: MutableState<Double?>,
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
    private val myLocationLatState: MutableState<Double?>,
    private val myLocationLngState: MutableState<Double?>,
    private val pitStop2LatState: MutableState<Double?>,
    private val pitStop2LngState: MutableState<Double?>,
    private val pitStop3LatState: MutableState<Double?>,
    private val pitStop3LngState: MutableState<Double?>,
    private val destinationLatState: MutableState<Double?>,
    private val destinationLngState: MutableState<Double?>,
    private val mapPickTargetState: MutableState<String?>,
    private val isPickingOnMapState: MutableState<Boolean>
) : () -> Unit {
    // Returns as soon as the branch is taken. In the search case the work continues in the
    // launched coroutine, and the returned Job is not kept here, so nothing waits for or cancels
    // it from this callback.
    override fun invoke() {
        // The controller is nullable, so hiding is skipped when it is absent, while focus is
        // cleared either way.
        keyboardController?.hide()
        focusManager.clearFocus()
        // This is the value captured when the button last recomposed, not a fresh read of the pit
        // stop states at tap time.
        if (isTypingPitStop) {
            scope.launch(
                block = LiveMapPitStopSearch(
                    mapView,
                    statusMessageState,
                    context,
                    pitStopState,
                    pitStopLatState,
                    pitStopLngState,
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
                    myLocationLatState,
                    myLocationLngState,
                    pitStop2LatState,
                    pitStop2LngState,
                    pitStop3LatState,
                    pitStop3LngState,
                    destinationLatState,
                    destinationLngState
                )
            )
        } else {
            // "pit_stop" names the field the map pick fills. It is the same key string that
            // PitStopSuggestionSelected passes to applyAddressSuggestion.
            startMapPinPick(
                keyboardController,
                focusManager,
                mapView,
                mapPickTargetState,
                isPickingOnMapState,
                statusMessageState,
                "pit_stop"
            )
        }
    }
}
