/*
 * Composable function object that draws the small filled icon button for the third pit stop. On
 * each composition it works out whether pit stop 3 has non-blank text but no latitude yet. It
 * passes that flag to PitStop3Tap, which becomes the click handler, and to PitStop3Icon, which
 * supplies the button content. The class reads only pitStop3 and pitStop3Lat itself. It hands the
 * map view, coroutine scope, context and the shared location, route, fare and driver-marker state
 * on to the tap handler unchanged.
 */
package com.example.dialatrip.screens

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
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * These MutableState and MutableDoubleState objects belong to the caller. Any write made through
 * them by the tap handler lands in the caller's state and is seen there.
 */
internal class PitStop3FilledIconButton(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val mapView: MapView,
    private val statusMessage: MutableState<String>,
    private val context: Context,
    private val pitStop3: MutableState<String>,
    private val pitStop3Lat: MutableState<Double?>,
    private val pitStop3Lng: MutableState<Double?>,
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
    private val pitStop2Lat: MutableState<Double?>,
    private val pitStop2Lng: MutableState<Double?>,
    private val destinationLat: MutableState<Double?>,
    private val destinationLng: MutableState<Double?>,
    private val mapPickTarget: MutableState<String?>,
    private val isPickingOnMap: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Pit stop 3 has typed text that has not been resolved to coordinates yet
        val needsGeocode = !pitStop3.value.isBlank() && pitStop3Lat.value == null
        // The first positional argument of FilledIconButton is onClick, so PitStop3Tap handles
        // taps. A new instance is built on each recomposition and captures that composition's
        // needsGeocode value.
        FilledIconButton(
            PitStop3Tap(
                keyboardController, focusManager, needsGeocode, scope, mapView, statusMessage, context, pitStop3, pitStop3Lat, pitStop3Lng, isRouteEstimated, estimatedDistanceKm, estimatedDurationMinutes, estimatedFare, ratePerKmUsed, lastPassengerRouteRefreshKey, lastPassengerRouteDriverLat, lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs, nearbyDriverMarkers, myLocationLat, myLocationLng, pitStopLat, pitStopLng, pitStop2Lat, pitStop2Lng, destinationLat, destinationLng, mapPickTarget, isPickingOnMap
            ),
            Modifier.size(32.dp),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = FieldButtonBlue,
                contentColor = WhiteText
            ),
            content = { PitStop3Icon(needsGeocode).invoke() }
        )
    }

}
