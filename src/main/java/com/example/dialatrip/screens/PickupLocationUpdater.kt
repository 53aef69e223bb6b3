/*
 * Turns the typed pickup address into coordinates and redraws the map around them, doing nothing
 * when the address is blank. The address is geocoded on the IO dispatcher. On success the pickup
 * coordinates are stored, any earlier estimate is cleared, and pins are redrawn for the pickup and
 * destination before the map centres on the pickup. Because invoke suspends, the caller must run
 * it from a coroutine.
 */
package com.example.dialatrip.screens

import android.content.Context

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

internal class PickupLocationUpdater(
    private val mapView: MapView,
    private val myLocation: MutableState<String>,
    private val statusMessage: MutableState<String>,
    private val context: Context,
    private val myLocationLat: MutableState<Double?>,
    private val myLocationLng: MutableState<Double?>,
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
    private val destinationLat: MutableState<Double?>,
    private val destinationLng: MutableState<Double?>
) {
    suspend fun invoke() {
        if (myLocation.value.isNotBlank()) {
            statusMessage.value = "Finding pickup..."
            // The geocoder is off the main thread, and its result is a latitude and longitude
            // pair, or null when nothing matches.
            val point = withContext(Dispatchers.IO) {
                geocodeAddress(context, myLocation.value)
            }
            if (point == null) {
                statusMessage.value = "Pickup not found"
            } else {
                myLocationLat.value = point.first
                myLocationLng.value = point.second
                // A new pickup clears the route estimate, fare and route-refresh tracking, so
                // values computed for the earlier pickup are not kept.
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
                // All pins and the nearby driver markers are cleared first, so only the pins added
                // below remain.
                clearMapPins(mapView, nearbyDriverMarkers)
                addBluePin(mapView, point.first, point.second)
                // The destination pin is drawn again only when both its latitude and longitude are
                // set, since the clear removed it.
                destinationLat.value?.let { lat ->
                    destinationLng.value?.let { lng -> addBluePin(mapView, lat, lng) }
                }
                mapView.controller.animateTo(GeoPoint(point.first, point.second))
                // Zoom level 16.0 is applied after the animation is started, whatever zoom the map
                // had before.
                mapView.controller.setZoom(16.0)
                statusMessage.value = "Pickup found"
            }
        }
    }
}
