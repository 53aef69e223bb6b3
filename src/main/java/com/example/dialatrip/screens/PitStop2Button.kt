/*
 * Renders a small filled icon button for the second pit stop whose icon and click behaviour switch
 * on whether that stop has text but no resolved coordinates yet. The class keeps no state of its
 * own. On each composition it builds a new PitStop2Click from the screen's shared state holders
 * plus that computed flag, and PitStop2Icon draws the glyph from the same flag. Only pitStop2 and
 * pitStop2Lat are read here. Every other holder, including the route estimate fields, map-pick
 * flags and the other stops' coordinates, is passed through untouched for the click handler to
 * use.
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
 * Holds references to the shared screen state so the button can hand them to its click
 * handler; it keeps no state of its own.
 */
internal class PitStop2Button(
    private val pitStop2: MutableState<String>,
    private val pitStop2Lat: MutableState<Double?>,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val mapView: MapView,
    private val statusMessage: MutableState<String>,
    private val context: Context,
    private val pitStop2Lng: MutableState<Double?>,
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
    private val myLocationLat: MutableState<Double?>,
    private val myLocationLng: MutableState<Double?>,
    private val pitStopLat: MutableState<Double?>,
    private val pitStopLng: MutableState<Double?>,
    private val pitStop3Lat: MutableState<Double?>,
    private val pitStop3Lng: MutableState<Double?>,
    private val destinationLat: MutableState<Double?>,
    private val destinationLng: MutableState<Double?>,
    private val mapPickTarget: MutableState<String?>,
    private val isPickingOnMap: MutableState<Boolean>,
) {
    // As an operator invoke, the instance is called like a function inside a Compose tree, where
    // it reads state and emits the button. Worked cases: pitStop2 = "Mall" with pitStop2Lat = null
    // gives isTypingPitStop = true. Once pitStop2Lat holds a value, or the text is empty or only
    // spaces, it is false, because isNotBlank treats whitespace as blank. pitStop2Lng is never
    // consulted, so a stop with a latitude but no longitude still counts as resolved. The button
    // is fixed at 32 dp and coloured FieldButtonBlue with WhiteText content.
    @Composable
    operator fun invoke() {
        // True when pit stop 2 has text but no resolved coordinates yet
        val isTypingPitStop = pitStop2.value.isNotBlank() && pitStop2Lat.value == null
        // Reading pitStop2 and pitStop2Lat above subscribes this composition to both, so isTypingPitStop
        // and the handler built here are rebuilt whenever either changes. The click handler and
        // the icon content get the same isTypingPitStop value, so what the button shows always matches
        // what a click acts on.
        FilledIconButton(
            onClick = PitStop2Click(
                keyboardController = keyboardController,
                focusManager = focusManager,
                isTypingPitStop = isTypingPitStop,
                scope = scope,
                mapView = mapView,
                statusMessage = statusMessage,
                context = context,
                pitStop2 = pitStop2,
                pitStop2Lat = pitStop2Lat,
                pitStop2Lng = pitStop2Lng,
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
                myLocationLat = myLocationLat,
                myLocationLng = myLocationLng,
                pitStopLat = pitStopLat,
                pitStopLng = pitStopLng,
                pitStop3Lat = pitStop3Lat,
                pitStop3Lng = pitStop3Lng,
                destinationLat = destinationLat,
                destinationLng = destinationLng,
                mapPickTarget = mapPickTarget,
                isPickingOnMap = isPickingOnMap,
            ),
            modifier = Modifier.size(32.dp),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = FieldButtonBlue,
                contentColor = WhiteText,
            ),
            content = { PitStop2Icon(isTypingPitStop).invoke() },
        )
    }
}
