/*
 * Renders the small blue destination button and, on each tap, hands every piece of trip state it
 * holds to a newly built DestinationSearchClick, which it invokes at once. The button writes none
 * of this state itself. It passes the same MutableState and MutableDoubleState objects, so
 * whatever DestinationSearchClick changes is seen by every other composable that holds those
 * references. The only value the button works out itself is whether the destination text still
 * lacks coordinates. That flag picks the icon and is also passed to the search as
 * isTypingDestination.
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
 * Composable content for the destination action button. It keeps every piece of shared trip state
 * so that each tap can hand it to DestinationSearchClick.
 */
internal class DestinationFilledButton(
    private val myDestination: MutableState<String>,
    private val destinationLat: MutableState<Double?>,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val scope: CoroutineScope,
    private val mapView: MapView,
    private val statusMessage: MutableState<String>,
    private val context: Context,
    private val destinationLng: MutableState<Double?>,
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
    private val pitStop3Lat: MutableState<Double?>,
    private val pitStop3Lng: MutableState<Double?>,
    private val mapPickTarget: MutableState<String?>,
    private val isPickingOnMap: MutableState<Boolean>
) : @Composable () -> Unit {
    // Reading myDestination.value and destinationLat.value during composition subscribes this
    // button to both. Editing the text or resolving coordinates recomposes it, which refreshes
    // both the icon and the flag that the onClick lambda captures.
    @Composable
    override fun invoke() {
        // Worked cases: text "Market St" with destinationLat null gives true; text "Market St"
        // with a resolved latitude gives false; blank text gives false even when destinationLat is
        // null. Only the latitude is checked, so destinationLng plays no part in the flag.
        val destinationPreview = myDestination.value
        // Destination text entered but no coordinates resolved for it yet
        val destinationLooksUnresolved = destinationPreview.isNotBlank() && destinationLat.value == null
        // A new DestinationSearchClick is built on each tap. It receives
        // destinationLooksUnresolved as computed in the latest composition, not a value re-read at
        // click time.
        FilledIconButton(
            onClick = {
                DestinationSearchClick(
            keyboardController = keyboardController,
            focusManager = focusManager,
            isTypingDestination = destinationLooksUnresolved,
            scope = scope,
            mapView = mapView,
            statusMessage = statusMessage,
            context = context,
            myDestination = myDestination,
            destinationLat = destinationLat,
            destinationLng = destinationLng,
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
            pitStop2Lat = pitStop2Lat,
            pitStop2Lng = pitStop2Lng,
            pitStop3Lat = pitStop3Lat,
            pitStop3Lng = pitStop3Lng,
            mapPickTarget = mapPickTarget,
            isPickingOnMap = isPickingOnMap
        ).invoke()
            },
            modifier = Modifier.size(32.dp),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = FieldButtonBlue,
                contentColor = WhiteText
            )
        ) {
            // The icon gets the same flag that the click passes to the search. For any one
            // composition, what the user sees matches what a tap reports, so a change to this flag
            // affects both the icon and the search path.
            LiveMapDestinationIcon(destinationLooksUnresolved).invoke()
        }
    }
}
