package com.example.dialatrip.screens

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker

/**
 * Keyboard "done" action of the destination field: geocodes the typed
 * destination and redraws the pickup, pit stop and destination pins.
 */
internal class KeyboardSubmitHandler(
    private val keyboardController: androidx.compose.ui.platform.SoftwareKeyboardController?,
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val mapView: org.osmdroid.views.MapView,
    private val myDestinationDelegate: MutableState<String>,
    private val statusMessageDelegate: MutableState<String>,
    private val context: android.content.Context,
    private val destinationLatDelegate: MutableState<Double?>,
    private val destinationLngDelegate: MutableState<Double?>,
    private val isRouteEstimatedDelegate: MutableState<Boolean>,
    private val estimatedDistanceKmDelegate: MutableDoubleState,
    private val estimatedDurationMinutesDelegate: MutableDoubleState,
    private val estimatedFareDelegate: MutableDoubleState,
    private val ratePerKmUsedDelegate: MutableDoubleState,
    private val lastPassengerRouteRefreshKeyDelegate: MutableState<String>,
    private val lastPassengerRouteDriverLatDelegate: MutableDoubleState,
    private val lastPassengerRouteDriverLngDelegate: MutableDoubleState,
    private val lastPassengerRouteRefreshAtMsDelegate: MutableState<Long>,
    private val nearbyDriverMarkers: List<Marker>,
    private val myLocationLatDelegate: MutableState<Double?>,
    private val myLocationLngDelegate: MutableState<Double?>,
    private val pitStopLatDelegate: MutableState<Double?>,
    private val pitStopLngDelegate: MutableState<Double?>
) : (KeyboardActionScope) -> Unit {
    override fun invoke(actionScope: KeyboardActionScope) {
        // Keyboard and focus are released before the coroutine starts, so this happens even when
        // the field is blank.
        keyboardController?.hide()
        focusManager.clearFocus()
        scope.launch {
            // Blank text does nothing: no lookup, and the status message and existing pins stay as
            // they were.
            if (myDestinationDelegate.value.isNotBlank()) {
                statusMessageDelegate.value = "Finding destination..."
                // The lookup runs on the IO dispatcher so the launching dispatcher is not blocked
                // while it runs.
                val destinationCoordinates = withContext(Dispatchers.IO) {
                    geocodeAddress(context, myDestinationDelegate.value)
                }
                // On failure the previous destination coordinates, estimate and pins are left
                // untouched.
                if (destinationCoordinates == null) {
                    statusMessageDelegate.value = "Destination not found"
                } else {
                    destinationLatDelegate.value = destinationCoordinates.first
                    destinationLngDelegate.value = destinationCoordinates.second
                    // Any estimate was computed for the previous destination, so it is cleared
                    // before the new pins are drawn.
                    resetEstimateState(
                        isRouteEstimatedDelegate,
                        estimatedDistanceKmDelegate,
                        estimatedDurationMinutesDelegate,
                        estimatedFareDelegate,
                        ratePerKmUsedDelegate,
                        lastPassengerRouteRefreshKeyDelegate,
                        lastPassengerRouteDriverLatDelegate,
                        lastPassengerRouteDriverLngDelegate,
                        lastPassengerRouteRefreshAtMsDelegate,
                        mapView
                    )
                    // Pins are cleared and then all redrawn so none is drawn twice.
                    clearMapPins(mapView, nearbyDriverMarkers)
                    // The pickup pin needs both coordinates; with either one null it is skipped.
                    if (myLocationLatDelegate.value != null &&
                        myLocationLngDelegate.value != null
                    ) {
                        addMapPin(
                            mapView,
                            myLocationLatDelegate.value!!,
                            myLocationLngDelegate.value!!,
                            "pickup"
                        )
                    }
                    // The pit stop pin likewise needs both coordinates; the destination pin is
                    // always added.
                    if (pitStopLatDelegate.value != null &&
                        pitStopLngDelegate.value != null
                    ) {
                        addMapPin(
                            mapView,
                            pitStopLatDelegate.value!!,
                            pitStopLngDelegate.value!!,
                            "pit_stop"
                        )
                    }
                    addMapPin(
                        mapView,
                        destinationCoordinates.first,
                        destinationCoordinates.second,
                        "destination"
                    )
                    mapView.controller.animateTo(
                        GeoPoint(destinationCoordinates.first, destinationCoordinates.second)
                    )
                    mapView.controller.setZoom(16.0)
                    statusMessageDelegate.value = "Destination found"
                }
            }
        }
    }

}
