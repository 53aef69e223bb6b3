/*
 * Renders a small round map button that sets the passenger's pickup in one of two ways, chosen
 * from current state at composition. When the pickup text looks like a manual address and has no
 * latitude yet, a tap searches it through findPickup in a coroutine. Otherwise the tap loads the
 * device location through loadLiveLocation, or asks for location permission when it is missing.
 * The class keeps no state of its own; it forwards the caller's state holders, map view and camera
 * preferences so those functions can write results back.
 */
package com.example.dialatrip.screens

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Bundles the button's dependencies so a screen can build it once and call it like a composable;
 * of the state holders, only myLocation and myLocationLat are read here, and the rest pass through
 * unchanged.
 */
internal class LiveMapPickupButton(
    val keyboardController: SoftwareKeyboardController?,
    val focusManager: FocusManager,
    val scope: CoroutineScope,
    val context: Context,
    val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    val mapView: MapView,
    val statusMessage: MutableState<String>,
    val myLocation: MutableState<String>,
    val myLocationLat: MutableState<Double?>,
    val myLocationLng: MutableState<Double?>,
    val isRouteEstimated: MutableState<Boolean>,
    val estimatedDistanceKm: MutableDoubleState,
    val estimatedDurationMinutes: MutableDoubleState,
    val estimatedFare: MutableDoubleState,
    val ratePerKmUsed: MutableDoubleState,
    val lastPassengerRouteRefreshKey: MutableState<String>,
    val lastPassengerRouteDriverLat: MutableDoubleState,
    val lastPassengerRouteDriverLng: MutableDoubleState,
    val lastPassengerRouteRefreshAtMs: MutableState<Long>,
    val nearbyDriverMarkers: List<Marker>,
    val pitStopLat: MutableState<Double?>,
    val pitStopLng: MutableState<Double?>,
    val pitStop2Lat: MutableState<Double?>,
    val pitStop2Lng: MutableState<Double?>,
    val pitStop3Lat: MutableState<Double?>,
    val pitStop3Lng: MutableState<Double?>,
    val destinationLat: MutableState<Double?>,
    val destinationLng: MutableState<Double?>,
    val mapCameraPrefs: SharedPreferences,
    val lastCameraLat: MutableDoubleState,
    val lastCameraLng: MutableDoubleState,
    val lastCameraZoom: MutableDoubleState,
) {
    // As an operator invoke, an instance renders as button(). isTypingPickup reads two Compose
    // states during composition, so a change to either recomposes the button and swaps icon, label
    // and click action together: typed text with myLocationLat null shows Search, and a stored
    // latitude brings back MyLocation.
    @Composable
    operator fun invoke() {
        // A typed address without resolved coordinates is searched; otherwise the device location is used.
        val isTypingPickup = myLocation.value.looksLikeManualAddress() && myLocationLat.value == null
        // Hiding the keyboard and clearing focus first ends editing of the pickup field before
        // either branch acts on it.
        FilledIconButton(
            onClick = {
                keyboardController?.hide()
                focusManager.clearFocus()

                if (isTypingPickup) {
                    // Only the address search is launched in scope; the live-location call below
                    // runs directly in the click handler.
                    scope.launch {
                        // Arguments are positional and many share the type MutableState<Double?>,
                        // so swapping two pit stop or destination holders would still compile;
                        // keep this order matching findPickup's parameters. This path gets no
                        // camera preferences or saved camera values.
                        findPickup(
                            mapView,
                            statusMessage,
                            context,
                            myLocation,
                            myLocationLat,
                            myLocationLng,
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
                            pitStopLat,
                            pitStopLng,
                            pitStop2Lat,
                            pitStop2Lng,
                            pitStop3Lat,
                            pitStop3Lng,
                            destinationLat,
                            destinationLng,
                        )
                    }
                } else {
                    // Permission is checked at tap time rather than at composition, so a grant
                    // made elsewhere counts on the next tap.
                    if (context.hasLocationPermission()) {
                        // Unlike the search call, this one also receives mapCameraPrefs and the
                        // lastCamera holders, and takes statusMessage last instead of near the
                        // start; the same positional-order caution applies.
                        loadLiveLocation(
                            context,
                            mapView,
                            mapCameraPrefs,
                            myLocation,
                            myLocationLat,
                            myLocationLng,
                            isRouteEstimated,
                            estimatedDistanceKm,
                            estimatedDurationMinutes,
                            estimatedFare,
                            ratePerKmUsed,
                            lastPassengerRouteRefreshKey,
                            lastPassengerRouteDriverLat,
                            lastPassengerRouteDriverLng,
                            lastPassengerRouteRefreshAtMs,
                            lastCameraLat,
                            lastCameraLng,
                            lastCameraZoom,
                            nearbyDriverMarkers,
                            pitStopLat,
                            pitStopLng,
                            pitStop2Lat,
                            pitStop2Lng,
                            pitStop3Lat,
                            pitStop3Lng,
                            destinationLat,
                            destinationLng,
                            statusMessage,
                        )
                    } else {
                        // Fine and coarse location are requested together; this tap loads no
                        // location itself, and the outcome goes to the launcher's result callback.
                        permissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            ),
                        )
                    }
                }
            },
            modifier = Modifier.size(32.dp),
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = FieldButtonBlue,
                contentColor = WhiteText,
            ),
            content = {
                Icon(
                    imageVector = if (isTypingPickup) Icons.Filled.Search else Icons.Filled.MyLocation,
                    contentDescription = if (isTypingPickup) "Search Pickup" else "Use Live Location",
                    modifier = Modifier.size(15.dp),
                )
            },
        )
    }
}
