/*
 * Asks the server to accept one driver offer for a trip and, if it succeeds, reloads the trip as
 * the active one. An instance holds the trip, the chosen offer and the screen's shared Compose
 * state holders, and runs as a suspend function value whose invoke just calls run. run clears the
 * pending-selection marker first, then takes one of two paths. On success it resets the offer list
 * and hands every map, route and camera holder to refreshActiveTripNow. On failure it only writes
 * an error into the status text.
 */
package com.example.dialatrip.screens

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import com.example.dialatrip.OsrmApi
import com.example.dialatrip.SessionManager
import com.example.dialatrip.TripsApi

import kotlinx.coroutines.CoroutineScope

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * The instance keeps no state of its own beyond references. Every MutableState and
 * MutableDoubleState is shared with the caller, so anything that reads those holders sees the
 * writes made here. Because the class implements the suspend function type, an instance can be
 * passed wherever a suspend block taking a CoroutineScope is expected.
 */
internal class DriverOfferSelection(
    private val trip: TripsApi.TripItem,
    private val currentOffer: TripsApi.TripOfferItem,
    private val selectingOfferId: MutableState<String?>,
    private val currentDriverOfferIndex: MutableState<Int>,
    private val currentDriverOfferId: MutableState<String?>,
    private val driverOffers: MutableState<List<TripsApi.TripOfferItem>>,
    private val statusMessage: MutableState<String>,
    private val scope: CoroutineScope,
    private val activeTrip: MutableState<TripsApi.TripItem?>,
    private val tripRequested: MutableState<Boolean>,
    private val estimatedDistanceKm: MutableDoubleState,
    private val estimatedDurationMinutes: MutableDoubleState,
    private val estimatedFare: MutableDoubleState,
    private val isRouteEstimated: MutableState<Boolean>,
    private val isEstimatingRoute: MutableState<Boolean>,
    private val myLocation: MutableState<String>,
    private val pitStop: MutableState<String>,
    private val pitStop2: MutableState<String>,
    private val pitStop3: MutableState<String>,
    private val selectedPitStopCount: MutableState<Int>,
    private val myDestination: MutableState<String>,
    private val myLocationLat: MutableState<Double?>,
    private val myLocationLng: MutableState<Double?>,
    private val pitStopLat: MutableState<Double?>,
    private val pitStopLng: MutableState<Double?>,
    private val pitStop2Lat: MutableState<Double?>,
    private val pitStop2Lng: MutableState<Double?>,
    private val pitStop3Lat: MutableState<Double?>,
    private val pitStop3Lng: MutableState<Double?>,
    private val destinationLat: MutableState<Double?>,
    private val destinationLng: MutableState<Double?>,
    private val isReturnTrip: MutableState<Boolean>,
    private val mapView: MapView,
    private val nearbyDriverMarkers: List<Marker>,
    private val lastDriverMarkerLat: MutableDoubleState,
    private val lastDriverMarkerLng: MutableDoubleState,
    private val lastDriverMarkerRotation: MutableState<Float>,
    private val context: Context,
    private val mapCameraPrefs: SharedPreferences,
    private val lastCameraLat: MutableDoubleState,
    private val lastCameraLng: MutableDoubleState,
    private val lastCameraZoom: MutableDoubleState,
    private val lastPassengerCameraFollowLat: MutableDoubleState,
    private val lastPassengerCameraFollowLng: MutableDoubleState,
    private val lastPassengerCameraFollowAtMs: MutableState<Long>,
    private val currentRouteSteps: MutableState<List<OsrmApi.RouteStep>>,
    private val lastActiveRouteFitKey: MutableState<String>,
    private val lastPassengerRouteRefreshKey: MutableState<String>,
    private val lastPassengerRouteDriverLat: MutableDoubleState,
    private val lastPassengerRouteDriverLng: MutableDoubleState,
    private val lastPassengerRouteRefreshAtMs: MutableState<Long>
) : suspend (CoroutineScope) -> Unit {
    // The scope argument goes unused. run reads the scope given to the constructor, and that is
    // the one passed on to refreshActiveTripNow.
    override suspend fun invoke(scope: CoroutineScope) {
        run()
    }

    suspend fun run() {
        // This suspends until the server answers, and the user id passes through cleanSessionValue
        // before it is sent. The Result that comes back decides both the success branch and the
        // error line at the end.
        val result = TripsApi.selectTripOffer(
            trip.id,
            currentOffer.offerId,
            cleanSessionValue(SessionManager.userId)
        )
        // This is cleared before the result is checked, so the pending-selection marker is reset
        // on success and failure alike. Otherwise a failed call would leave that offer marked as
        // being selected.
        selectingOfferId.value = null
        if (result.isSuccess) {
            // The offer browsing state is reset together: index to 0, id to null and list to
            // empty. If offers are loaded again, browsing then starts from the first entry instead
            // of a leftover position.
            currentDriverOfferIndex.value = 0
            currentDriverOfferId.value = null
            driverOffers.value = emptyList()
            // This is only interim text. DriverSelectedCallback is given the same statusMessage
            // holder, and refreshActiveTripNow gets it too, so either may overwrite it once the
            // reload runs.
            statusMessage.value = "Driver selected. Loading route..."
            // Reload the now-active trip so the map shows the selected driver's route.
            refreshActiveTripNow(
                scope,
                activeTrip,
                tripRequested,
                estimatedDistanceKm,
                estimatedDurationMinutes,
                estimatedFare,
                isRouteEstimated,
                isEstimatingRoute,
                myLocation,
                pitStop,
                pitStop2,
                pitStop3,
                selectedPitStopCount,
                myDestination,
                myLocationLat,
                myLocationLng,
                pitStopLat,
                pitStopLng,
                pitStop2Lat,
                pitStop2Lng,
                pitStop3Lat,
                pitStop3Lng,
                destinationLat,
                destinationLng,
                isReturnTrip,
                mapView,
                nearbyDriverMarkers,
                lastDriverMarkerLat,
                lastDriverMarkerLng,
                lastDriverMarkerRotation,
                context,
                mapCameraPrefs,
                lastCameraLat,
                lastCameraLng,
                lastCameraZoom,
                lastPassengerCameraFollowLat,
                lastPassengerCameraFollowLng,
                lastPassengerCameraFollowAtMs,
                currentRouteSteps,
                lastActiveRouteFitKey,
                lastPassengerRouteRefreshKey,
                lastPassengerRouteDriverLat,
                lastPassengerRouteDriverLng,
                lastPassengerRouteRefreshAtMs,
                statusMessage,
                DriverSelectedCallback(statusMessage)
            )
        }
        // Only a failed Result carries an exception, so this line acts on the failure path alone.
        // A null message falls back to the generic text, and on success the loading text stays as
        // set above.
        result.exceptionOrNull()?.let { statusMessage.value = it.message ?: "Could not select driver" }
    }
}
