/*
 * Renders the small round button beside the Pit Stop 1 field and decides on each recomposition
 * whether a tap should search for the typed text or start picking the point on the map. It reads
 * the pit stop text and latitude states to derive one flag. It hands that same flag to both
 * LiveMapPitStopClickAction, which runs the chosen behaviour, and LiveMapPitStopIcon, so the glyph
 * matches what a tap will do. Every other constructor argument is only forwarded to the click
 * action, which shares the same Compose state holders with the rest of the live map screen.
 */
package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Implements a composable function type, so a caller builds it with the screen's states and
 * invokes it inside a layout. It keeps the MutableState holders themselves, so writes made through
 * the click action are visible to everything else reading those holders.
 */
internal class LiveMapPitStopButton(
    private val pitStopState: MutableState<String>,
    private val pitStopLatState: MutableState<Double?>,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val mapView: MapView,
    private val statusMessageState: MutableState<String>,
    private val context: Context,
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
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Typed text without resolved coordinates means the button searches; otherwise it picks on the map.
        val isTypingPitStop = pitStopState.value.isNotBlank() && pitStopLatState.value == null
        // The click action takes its arguments by position, in a different order from this
        // constructor, so adding or reordering a state must be matched argument by argument here.
        // Because the flag is read during composition, editing the field or resolving its
        // coordinates recomposes this button and builds a fresh action with the current flag. For
        // example, text "Mall" with a null latitude gives a search, while a set latitude gives a
        // map pick.
        FilledIconButton(
            onClick = LiveMapPitStopClickAction(
                keyboardController,
                focusManager,
                isTypingPitStop,
                scope,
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
                destinationLngState,
                mapPickTargetState,
                isPickingOnMapState
            ),
            modifier = Modifier.size(32.dp),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = FieldButtonBlue,
                contentColor = WhiteText
            ),
            content = { LiveMapPitStopIcon(isTypingPitStop).invoke() }
        )
    }
}
