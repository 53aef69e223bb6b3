/*
 * Handles a tap on the destination control by hiding the keyboard and clearing focus, then either
 * geocoding the typed destination or starting a map pin pick. The geocode lookup runs on the IO
 * dispatcher. Results are written back into Compose state objects the caller owns, so the screen
 * sees them through recomposition. A successful lookup clears any earlier route estimate, redraws
 * the route pins and recenters the map, in that order.
 */
package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Every state field is shared with the caller and changed in place. The `isTypingDestination` flag
 * is fixed when the object is built, so a mode change needs a new instance.
 */
internal class DestinationSearchClick(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val isTypingDestination: Boolean,
    private val scope: CoroutineScope,
    private val mapView: MapView,
    private val statusMessage: MutableState<String>,
    private val context: Context,
    private val myDestination: MutableState<String>,
    private val destinationLat: MutableState<Double?>,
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
) : () -> Unit {
    override fun invoke() {
        // Both branches first dismiss the keyboard and focus, so the typed text is settled before
        // it is read or the map takes touches.
        keyboardController?.hide()
        focusManager.clearFocus()
        if (isTypingDestination) {
            // If the scope is cancelled during the lookup, the status text stays at "Finding
            // destination..." because neither result branch runs.
            scope.launch {
                statusMessage.value = "Finding destination..."
                // The lookup may block, so it runs on the IO dispatcher. `withContext` resumes on
                // the scope's own dispatcher before any state or map writes.
                val geo = withContext(Dispatchers.IO) {
                    geocodeDestination(context, myDestination)
                }
                // A null result means no match. Otherwise the pair is read as latitude first and
                // longitude second, which is the order `GeoPoint` takes below.
                if (geo != null) {
                    destinationLat.value = geo.first
                    destinationLng.value = geo.second
                    // A new destination makes any earlier distance, duration, fare and refresh
                    // tracking stale, so these are cleared before anything is redrawn.
                    resetEstimateState(
                        isRouteEstimated,
                        estimatedDistanceKm,
                        estimatedDurationMinutes,
                        estimatedFare,
                        ratePerKmUsed,
                        lastPassengerRouteRefreshKey,
                        lastPassengerRouteDriverLat,
                        lastPassengerRouteDriverLng,
                        lastPassengerRouteRefreshAtMs,
                        mapView
                    )
                    // This runs after the destination state has been written, so the redraw places
                    // the new destination pin along with the location and pit-stop pins.
                    redrawRouteInputPins(
                        mapView = mapView,
                        nearbyDriverMarkers = nearbyDriverMarkers,
                        myLocationLat = myLocationLat,
                        myLocationLng = myLocationLng,
                        pitStopLat = pitStopLat,
                        pitStopLng = pitStopLng,
                        pitStop2Lat = pitStop2Lat,
                        pitStop2Lng = pitStop2Lng,
                        pitStop3Lat = pitStop3Lat,
                        pitStop3Lng = pitStop3Lng,
                        destinationLat = destinationLat,
                        destinationLng = destinationLng
                    )
                    mapView.controller.animateTo(GeoPoint(geo.first, geo.second))
                    // After the pan to the found point starts, the zoom is set to a fixed level of
                    // 16.
                    mapView.controller.setZoom(16.0)
                    statusMessage.value = "Destination found"
                } else {
                    statusMessage.value = "Destination not found"
                }
            }
        } else {
            // In the non-typing mode the handler puts the map into pick mode, with "destination"
            // as the target.
            startMapPinPick(
                keyboardController = keyboardController,
                focusManager = focusManager,
                mapView = mapView,
                mapPickTarget = mapPickTarget,
                isPickingOnMap = isPickingOnMap,
                statusMessage = statusMessage,
                target = "destination"
            )
        }
    }
}
