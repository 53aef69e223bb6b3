/*
 * Passenger-side trip logic for the live map: choosing the per-km rate, deciding when cancel needs
 * confirmation, opening the pay-driver dialog, creating a trip and loading the active trip onto
 * the map. liveMapRequestTrip posts a CreateTripRequest built from the form states, then calls
 * refreshActiveTripNow. That call fetches the active trip for the session user, copies it back
 * into the same form states, and redraws the pins, the driver marker and the route, then moves the
 * camera. The caller owns the many MutableState holders and keeps them between calls. The last*
 * values carry the driver heading, route-refresh and camera-follow throttles from one refresh to
 * the next, so refreshActiveTripNow is meant to be called again and again with the same holders.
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
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Statuses in which the driver is still on the way to the pickup; for these the route is drawn
 * from the driver to the pickup instead of to the dropoff.
 */
private val DriverHeadingToPickupStatuses = setOf("requested", "accepted", "on_the_way", "arriving")

// Parcels use the small-parcel rate; a passenger request pays the extra-passenger rate for each
// passenger beyond the first
internal fun ratePerKmForPassengerRequest(
    pricing: TripsApi.PricingSettings,
    requestType: String,
    passengerCount: Int
): Double = when (requestType.trim().lowercase()) {
    "small_parcel", "parcel" -> pricing.ratePerKmSmallParcel
    else -> pricing.ratePerKmPassenger + pricing.ratePerKmExtraPassenger * (passengerCount - 1).coerceAtLeast(0)
}

// Only a trip still waiting for offers is cancelled without asking first
internal fun cancelNeedsConfirmation(status: String?): Boolean {
    // A null status becomes an empty string, so a missing status is treated like a blank one.
    val normalized = status?.trim()?.lowercase().orEmpty()
    // Blank and "requested" need no confirmation; for example " Requested " normalizes to
    // "requested" and returns false, while "on_the_way" returns true.
    return normalized.isNotEmpty() && normalized != "requested"
}

/**
 * Trims the value and turns the literal text "null" in any case into an empty string; for example
 * " NULL " gives "" and " 42 " gives "42".
 */
internal fun cleanSessionValue(value: String): String {
    val trimmed = value.trim()
    return if (trimmed.equals("null", ignoreCase = true)) "" else trimmed
}

// Shows the pay-driver dialog and loads the driver's payment details into it
internal fun openPayDriverDialog(
    scope: CoroutineScope,
    activeTrip: MutableState<TripsApi.TripItem?>,
    statusMessage: MutableState<String>,
    paidConfirmedTripIds: MutableState<Set<String>>,
    isMarkingDriverPaymentPaid: MutableState<Boolean>,
    showPayDriverDialog: MutableState<Boolean>,
    driverPaymentDetails: MutableState<TripsApi.DriverPaymentDetails?>,
    driverPaymentError: MutableState<String?>,
    isLoadingDriverPaymentDetails: MutableState<Boolean>
) {
    // Without an active trip there is nothing to pay for, so the dialog stays closed.
    val trip = activeTrip.value ?: return
    // A trip whose id is already in paidConfirmedTripIds gets a status message instead of the
    // dialog.
    if (trip.id in paidConfirmedTripIds.value) {
        statusMessage.value = "Payment already confirmed for this trip"
        return
    }
    // The dialog opens at once in a loading state, with the mark-paid flag reset and any earlier
    // load error cleared, before the details arrive.
    isMarkingDriverPaymentPaid.value = false
    showPayDriverDialog.value = true
    driverPaymentError.value = null
    isLoadingDriverPaymentDetails.value = true
    // The fetch runs in the background, so this function returns while the dialog shows loading.
    scope.launch {
        TripsApi.getDriverPaymentDetails(trip.id)
            .onSuccess { driverPaymentDetails.value = it }
            .onFailure { driverPaymentError.value = it.message ?: "Could not load driver payment details" }
        // Loading ends after either outcome, so the dialog shows either the details or
        // driverPaymentError.
        isLoadingDriverPaymentDetails.value = false
    }
}

// Creates the trip from the estimated form, then loads it as the active trip
internal suspend fun liveMapRequestTrip(
    originLat: Double,
    originLng: Double,
    destLat: Double,
    destLng: Double,
    isRequestingTrip: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    hadBackendTripInThisSession: MutableState<Boolean>,
    activeTrip: MutableState<TripsApi.TripItem?>,
    tripRequested: MutableState<Boolean>,
    scope: CoroutineScope,
    estimatedDistanceKm: MutableDoubleState,
    estimatedDurationMinutes: MutableDoubleState,
    estimatedFare: MutableDoubleState,
    isRouteEstimated: MutableState<Boolean>,
    isEstimatingRoute: MutableState<Boolean>,
    myLocation: MutableState<String>,
    pitStop: MutableState<String>,
    pitStop2: MutableState<String>,
    pitStop3: MutableState<String>,
    selectedPitStopCount: MutableState<Int>,
    myDestination: MutableState<String>,
    myLocationLat: MutableState<Double?>,
    myLocationLng: MutableState<Double?>,
    pitStopLat: MutableState<Double?>,
    pitStopLng: MutableState<Double?>,
    pitStop2Lat: MutableState<Double?>,
    pitStop2Lng: MutableState<Double?>,
    pitStop3Lat: MutableState<Double?>,
    pitStop3Lng: MutableState<Double?>,
    destinationLat: MutableState<Double?>,
    destinationLng: MutableState<Double?>,
    isReturnTrip: MutableState<Boolean>,
    mapView: MapView,
    nearbyDriverMarkers: List<Marker>,
    lastDriverMarkerLat: MutableDoubleState,
    lastDriverMarkerLng: MutableDoubleState,
    lastDriverMarkerRotation: MutableState<Float>,
    context: Context,
    mapCameraPrefs: SharedPreferences,
    lastCameraLat: MutableDoubleState,
    lastCameraLng: MutableDoubleState,
    lastCameraZoom: MutableDoubleState,
    lastPassengerCameraFollowLat: MutableDoubleState,
    lastPassengerCameraFollowLng: MutableDoubleState,
    lastPassengerCameraFollowAtMs: MutableState<Long>,
    currentRouteSteps: MutableState<List<OsrmApi.RouteStep>>,
    lastActiveRouteFitKey: MutableState<String>,
    lastPassengerRouteRefreshKey: MutableState<String>,
    lastPassengerRouteDriverLat: MutableDoubleState,
    lastPassengerRouteDriverLng: MutableDoubleState,
    lastPassengerRouteRefreshAtMs: MutableState<Long>,
    selectedRequestType: MutableState<String>,
    selectedPassengerCount: MutableState<Int>,
    ratePerKmUsed: MutableDoubleState
) {
    // The pit stop count decides which stop fields are sent; for example with stops = 1 the first
    // stop's address and coordinates are sent and the second and third are null, whatever the form
    // still holds.
    val stops = selectedPitStopCount.value
    val request = TripsApi.CreateTripRequest(
        requestType = selectedRequestType.value,
        passengerCount = selectedPassengerCount.value,
        pickupAddress = myLocation.value.trim(),
        pickupLat = originLat,
        pickupLng = originLng,
        dropoffAddress = myDestination.value.trim(),
        dropoffLat = destLat,
        dropoffLng = destLng,
        pitStopCount = stops,
        pitStopAddress = pitStop.value.trim().takeIf { stops >= 1 },
        pitStopLat = pitStopLat.value.takeIf { stops >= 1 },
        pitStopLng = pitStopLng.value.takeIf { stops >= 1 },
        pitStop2Address = pitStop2.value.trim().takeIf { stops >= 2 },
        pitStop2Lat = pitStop2Lat.value.takeIf { stops >= 2 },
        pitStop2Lng = pitStop2Lng.value.takeIf { stops >= 2 },
        pitStop3Address = pitStop3.value.trim().takeIf { stops >= 3 },
        pitStop3Lat = pitStop3Lat.value.takeIf { stops >= 3 },
        pitStop3Lng = pitStop3Lng.value.takeIf { stops >= 3 },
        isReturnTrip = isReturnTrip.value,
        estimatedDistanceKm = estimatedDistanceKm.doubleValue,
        estimatedDurationMin = estimatedDurationMinutes.doubleValue,
        estimatedFare = estimatedFare.doubleValue,
        ratePerKm = ratePerKmUsed.doubleValue
    )
    // On success the returned trip becomes the active trip right away, then refreshActiveTripNow
    // reloads it from the backend so the form, pins, driver marker and route match the stored
    // trip; its callback is left empty here.
    TripsApi.createTrip(request).onSuccess { trip ->
        activeTrip.value = trip
        tripRequested.value = true
        hadBackendTripInThisSession.value = true
        statusMessage.value = "Trip requested. Waiting for driver offers..."
        refreshActiveTripNow(
            scope, activeTrip, tripRequested, estimatedDistanceKm, estimatedDurationMinutes, estimatedFare,
            isRouteEstimated, isEstimatingRoute, myLocation, pitStop, pitStop2, pitStop3, selectedPitStopCount,
            myDestination, myLocationLat, myLocationLng, pitStopLat, pitStopLng, pitStop2Lat, pitStop2Lng,
            pitStop3Lat, pitStop3Lng, destinationLat, destinationLng, isReturnTrip, mapView, nearbyDriverMarkers,
            lastDriverMarkerLat, lastDriverMarkerLng, lastDriverMarkerRotation, context, mapCameraPrefs,
            lastCameraLat, lastCameraLng, lastCameraZoom, lastPassengerCameraFollowLat, lastPassengerCameraFollowLng,
            lastPassengerCameraFollowAtMs, currentRouteSteps, lastActiveRouteFitKey, lastPassengerRouteRefreshKey,
            lastPassengerRouteDriverLat, lastPassengerRouteDriverLng, lastPassengerRouteRefreshAtMs, statusMessage
        ) { }
    }.onFailure {
        // The failure is logged in the background, and the exception message, or a fallback text,
        // is shown to the passenger.
        logPassengerScreenFailure(scope, "request_trip", it)
        statusMessage.value = it.message ?: "Could not request trip"
    }
    // The requesting flag is cleared after both outcomes; this function never sets it to true, so
    // the caller sets it before calling.
    isRequestingTrip.value = false
}

/**
 * Loads the passenger's active trip into the form and the map: its points, the driver marker
 * turned to its heading, the route from the driver to the next point (fetched again when the
 * status changes, or at most every 15 s while the driver moves), a camera fitted once per trip
 * status and then following the driver. onTripLoaded gets the trip, or null when none is active.
 */
internal suspend fun refreshActiveTripNow(
    scope: CoroutineScope,
    activeTrip: MutableState<TripsApi.TripItem?>,
    tripRequested: MutableState<Boolean>,
    estimatedDistanceKm: MutableDoubleState,
    estimatedDurationMinutes: MutableDoubleState,
    estimatedFare: MutableDoubleState,
    isRouteEstimated: MutableState<Boolean>,
    isEstimatingRoute: MutableState<Boolean>,
    myLocation: MutableState<String>,
    pitStop: MutableState<String>,
    pitStop2: MutableState<String>,
    pitStop3: MutableState<String>,
    selectedPitStopCount: MutableState<Int>,
    myDestination: MutableState<String>,
    myLocationLat: MutableState<Double?>,
    myLocationLng: MutableState<Double?>,
    pitStopLat: MutableState<Double?>,
    pitStopLng: MutableState<Double?>,
    pitStop2Lat: MutableState<Double?>,
    pitStop2Lng: MutableState<Double?>,
    pitStop3Lat: MutableState<Double?>,
    pitStop3Lng: MutableState<Double?>,
    destinationLat: MutableState<Double?>,
    destinationLng: MutableState<Double?>,
    isReturnTrip: MutableState<Boolean>,
    mapView: MapView,
    nearbyDriverMarkers: List<Marker>,
    lastDriverMarkerLat: MutableDoubleState,
    lastDriverMarkerLng: MutableDoubleState,
    lastDriverMarkerRotation: MutableState<Float>,
    context: Context,
    mapCameraPrefs: SharedPreferences,
    lastCameraLat: MutableDoubleState,
    lastCameraLng: MutableDoubleState,
    lastCameraZoom: MutableDoubleState,
    lastPassengerCameraFollowLat: MutableDoubleState,
    lastPassengerCameraFollowLng: MutableDoubleState,
    lastPassengerCameraFollowAtMs: MutableState<Long>,
    currentRouteSteps: MutableState<List<OsrmApi.RouteStep>>,
    lastActiveRouteFitKey: MutableState<String>,
    lastPassengerRouteRefreshKey: MutableState<String>,
    lastPassengerRouteDriverLat: MutableDoubleState,
    lastPassengerRouteDriverLng: MutableDoubleState,
    lastPassengerRouteRefreshAtMs: MutableState<Long>,
    statusMessage: MutableState<String>,
    onTripLoaded: (TripsApi.TripItem?) -> Unit
) {
    // The session user id is passed through cleanSessionValue first; on failure the error is
    // logged and shown, and onTripLoaded is not called.
    val trip = TripsApi.getActiveTrip(cleanSessionValue(SessionManager.userId)).getOrElse {
        logPassengerScreenFailure(scope, "refresh_active_trip", it)
        statusMessage.value = it.message ?: "Could not refresh your trip"
        return
    }
    // The screen may have left while the trip was loading; its map is detached then
    currentCoroutineContext().ensureActive()
    // A null result clears the active trip, and onTripLoaded(null) tells the caller that no trip
    // is active.
    activeTrip.value = trip
    if (trip == null) {
        onTripLoaded(null)
        return
    }

    // Every trip field is copied into the form states, replacing whatever the passenger had typed,
    // so the form always shows the stored trip.
    tripRequested.value = true
    myLocation.value = trip.pickupAddress.orEmpty()
    pitStop.value = trip.pitStopAddress.orEmpty()
    pitStop2.value = trip.pitStop2Address.orEmpty()
    pitStop3.value = trip.pitStop3Address.orEmpty()
    selectedPitStopCount.value = trip.pitStopCount
    myDestination.value = trip.dropoffAddress.orEmpty()
    myLocationLat.value = trip.pickupLat
    myLocationLng.value = trip.pickupLng
    pitStopLat.value = trip.pitStopLat
    pitStopLng.value = trip.pitStopLng
    pitStop2Lat.value = trip.pitStop2Lat
    pitStop2Lng.value = trip.pitStop2Lng
    pitStop3Lat.value = trip.pitStop3Lat
    pitStop3Lng.value = trip.pitStop3Lng
    destinationLat.value = trip.dropoffLat
    destinationLng.value = trip.dropoffLng
    isReturnTrip.value = trip.isReturnTrip
    estimatedDistanceKm.doubleValue = trip.estimatedDistanceKm
    estimatedDurationMinutes.doubleValue = trip.estimatedDurationMin
    estimatedFare.doubleValue = trip.estimatedFare
    // The stored estimates stand as the route estimate, and any estimate in progress is marked
    // finished.
    isRouteEstimated.value = true
    isEstimatingRoute.value = false

    // The pins are redrawn from the coordinates set just above, so this call has to come after
    // those assignments.
    redrawRouteInputPins(
        mapView, nearbyDriverMarkers, myLocationLat, myLocationLng, pitStopLat, pitStopLng,
        pitStop2Lat, pitStop2Lng, pitStop3Lat, pitStop3Lng, destinationLat, destinationLng
    )

    // The live position wins over the stored driver position; both latitude and longitude are
    // needed to get a driver point.
    val driverLat = trip.driverLiveLat ?: trip.driverLat
    val driverLng = trip.driverLiveLng ?: trip.driverLng
    val driverPoint = if (driverLat != null && driverLng != null) GeoPoint(driverLat, driverLng) else null
    if (driverPoint != null) {
        val previous = GeoPoint(lastDriverMarkerLat.doubleValue, lastDriverMarkerLng.doubleValue)
        // The heading changes only when a previous position exists (0,0 counts as none) and the
        // driver moved more than 3 m. For example, a 2 m jitter keeps the old rotation, so the
        // marker does not spin while standing still.
        if ((previous.latitude != 0.0 || previous.longitude != 0.0) && previous.distanceToAsDouble(driverPoint) > 3.0) {
            lastDriverMarkerRotation.value = previous.bearingTo(driverPoint).toFloat()
        }
        lastDriverMarkerLat.doubleValue = driverPoint.latitude
        lastDriverMarkerLng.doubleValue = driverPoint.longitude
        // A new centre-anchored marker is added to the overlays on each refresh that has a driver
        // point, turned by the negated stored bearing.
        val driverMarker = Marker(mapView)
        driverMarker.position = driverPoint
        driverMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
        driverMarker.rotation = -lastDriverMarkerRotation.value
        driverMarker.title = trip.driverFullName?.compactPersonName("Driver") ?: "Driver"
        mapView.overlays.add(driverMarker)
        MapInvalidator(mapView)
    }

    // The target follows the status. With "accepted" and a driver point the route runs from the
    // driver to the pickup. With any other status it runs from the driver to the dropoff. With no
    // driver point it runs from the pickup to the dropoff.
    val status = trip.status.trim().lowercase()
    val headingToPickup = status in DriverHeadingToPickupStatuses
    val from = driverPoint ?: trip.pickupLat?.let { lat -> trip.pickupLng?.let { lng -> GeoPoint(lat, lng) } }
    val to = if (headingToPickup && driverPoint != null) {
        trip.pickupLat?.let { lat -> trip.pickupLng?.let { lng -> GeoPoint(lat, lng) } }
    } else {
        trip.dropoffLat?.let { lat -> trip.dropoffLng?.let { lng -> GeoPoint(lat, lng) } }
    }
    // The key changes when the trip or its status changes, and that forces a new route even if the
    // driver has not moved.
    val routeKey = "${trip.id}|$status"
    val now = System.currentTimeMillis()
    // Moved means more than 50 m from where the driver was at the last route fetch; when that
    // stored point is 0,0 the distance is very large, so the driver counts as moved.
    val driverMoved = driverPoint != null &&
        GeoPoint(lastPassengerRouteDriverLat.doubleValue, lastPassengerRouteDriverLng.doubleValue)
            .distanceToAsDouble(driverPoint) > 50.0
    // The route is fetched again when the key changed, or when the driver moved and at least 15 s
    // have passed. For example, an 80 m move 10 s after the last fetch does not fetch; it falls
    // through to the camera-follow branch.
    if (from != null && to != null && (routeKey != lastPassengerRouteRefreshKey.value ||
            (driverMoved && now - lastPassengerRouteRefreshAtMs.value >= 15_000L))
    ) {
        val driverRoute = OsrmApi.getDrivingRoute(from.latitude, from.longitude, to.latitude, to.longitude)
        // The screen may have left during the route request; stopping here keeps the route from
        // being drawn on a map that is gone.
        currentCoroutineContext().ensureActive()
        driverRoute
            .onSuccess { route ->
                val fitCamera = lastActiveRouteFitKey.value != routeKey
                drawRouteLine(mapView, route.routePoints.map { GeoPoint(it.first, it.second) }, fitCamera)
                currentRouteSteps.value = route.steps
                lastActiveRouteFitKey.value = routeKey
                lastPassengerRouteRefreshKey.value = routeKey
                lastPassengerRouteRefreshAtMs.value = now
                // With no driver point, 0,0 is stored, so a driver appearing later counts as
                // moved.
                lastPassengerRouteDriverLat.doubleValue = driverPoint?.latitude ?: 0.0
                lastPassengerRouteDriverLng.doubleValue = driverPoint?.longitude ?: 0.0
                if (fitCamera) {
                    saveCurrentMapCamera(mapView, mapCameraPrefs, lastCameraLat, lastCameraLng, lastCameraZoom)
                }
            }
            .onFailure { logPassengerScreenFailure(scope, "refresh_active_trip_route", it, "trip_id=${trip.id}") }
    } else if (driverPoint != null && now - lastPassengerCameraFollowAtMs.value >= 10_000L &&
        GeoPoint(lastPassengerCameraFollowLat.doubleValue, lastPassengerCameraFollowLng.doubleValue)
            .distanceToAsDouble(driverPoint) > 30.0
    ) {
        mapView.controller.setCenter(driverPoint)
        lastPassengerCameraFollowLat.doubleValue = driverPoint.latitude
        lastPassengerCameraFollowLng.doubleValue = driverPoint.longitude
        lastPassengerCameraFollowAtMs.value = now
        saveCurrentMapCamera(mapView, mapCameraPrefs, lastCameraLat, lastCameraLng, lastCameraZoom)
    }

    // The caller gets the trip after the map update, even when the route fetch failed.
    onTripLoaded(trip)
}
