/*
 * Turns a trip's pickup, up to three pit stops and destination into coordinates, then routes,
 * prices and draws the trip, all through Compose state holders passed in by the caller. Missing
 * coordinates are geocoded on the IO dispatcher and written back into their state, so a later run
 * can reuse them. The points form a chain of legs, with a destination-to-pickup leg added for a
 * return trip. Each leg is fetched from OsrmApi and summed into distance, duration and one
 * polyline, and TripsApi pricing turns the distance into a fare. Every exit, success or failure,
 * sets isEstimatingRoute to false and writes statusMessage.
 */
package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.example.dialatrip.OsrmApi
import com.example.dialatrip.TripsApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Must run in a coroutine because it suspends on geocoding and on the route and pricing calls. An
 * early return keeps any coordinates already written back, but leaves the estimate outputs and the
 * map unchanged.
 */
internal suspend fun estimateRoute(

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

    context: Context,

    myLocation: MutableState<String>,

    isEstimatingRoute: MutableState<Boolean>,

    statusMessage: MutableState<String>,

    selectedPitStopCount: MutableState<Int>,

    pitStop: MutableState<String>,

    pitStop2: MutableState<String>,

    pitStop3: MutableState<String>,

    myDestination: MutableState<String>,

    isReturnTrip: MutableState<Boolean>,

    estimatedDistanceKm: MutableDoubleState,

    estimatedDurationMinutes: MutableDoubleState,

    selectedRequestType: MutableState<String>,

    selectedPassengerCount: MutableState<Int>,

    ratePerKmUsed: MutableDoubleState,

    estimatedFare: MutableDoubleState,

    mapView: MapView,

    nearbyDriverMarkers: List<Marker>,

    isRouteEstimated: MutableState<Boolean>

) {

    // ── Resolve all coordinates — use existing or geocode from text ────────

    var pickupLat = myLocationLat.value

    var pickupLng = myLocationLng.value

    // All three pit stops are read even when fewer are selected; the selected count alone decides
    // which ones are used later.
    var p1Lat     = pitStopLat.value

    var p1Lng     = pitStopLng.value

    var p2Lat     = pitStop2Lat.value

    var p2Lng     = pitStop2Lng.value

    var p3Lat     = pitStop3Lat.value

    var p3Lng     = pitStop3Lng.value

    var destLat   = destinationLat.value

    var destLng   = destinationLng.value



    // Geocode pickup if needed

    if (pickupLat == null || pickupLng == null) {

        // geocodedPickup receives the myLocation state itself, not its text, and yields a
        // latitude/longitude pair or null.
        val geo = withContext(Dispatchers.IO) { geocodedPickup(context, myLocation) }

        if (geo == null) {

            isEstimatingRoute.value = false

            statusMessage.value = "Could not find that pickup. Try a fuller address or use live location."

            return

        }

        pickupLat = geo.first

        pickupLng = geo.second

        // Writing back lets the next estimate skip geocoding this pickup.
        myLocationLat.value = pickupLat

        myLocationLng.value = pickupLng

    }



    // Geocode any selected stops that are missing coords.
    // Each entry: (stop number, typed name, known coordinates).

    val pitStops = buildList {

        // A stop is listed only if its index is within the selected count and its typed text is
        // non-blank. Example: count 2, stop 1 "Mall", stop 2 blank gives a list of size 1.
        if (selectedPitStopCount.value >= 1 && pitStop.value.isNotBlank()) {

            add(Triple(1, pitStop.value, Pair(p1Lat, p1Lng)))

        }

        if (selectedPitStopCount.value >= 2 && pitStop2.value.isNotBlank()) {

            add(Triple(2, pitStop2.value, Pair(p2Lat, p2Lng)))

        }

        if (selectedPitStopCount.value >= 3 && pitStop3.value.isNotBlank()) {

            add(Triple(3, pitStop3.value, Pair(p3Lat, p3Lng)))

        }

    }

    // In that example 1 < 2, so the run stops here. A stop set only by a map pin but with blank
    // text also fails this check.
    if (pitStops.size < selectedPitStopCount.value) {

        isEstimatingRoute.value = false

        statusMessage.value = "Fill in all selected Pit Stops before estimating."

        return

    }

    var failedPitStop: Int? = null

    for ((number, name, point) in pitStops) {

        // Stops with both coordinates already known skip the lookup.
        if (point.first != null && point.second != null) continue

        val resolved = withContext(Dispatchers.IO) { geocodedPitStop(context, name) }

        if (resolved == null) {

            // The loop breaks at the first failure. Stops resolved earlier in this loop stay
            // written back, while later stops stay unresolved.
            failedPitStop = number

            break

        }

        // number is always 1, 2 or 3 as built above, so no other branch is needed.
        when (number) {

            1 -> {

                p1Lat = resolved.first

                p1Lng = resolved.second

                pitStopLat.value = p1Lat

                pitStopLng.value = p1Lng

            }

            2 -> {

                p2Lat = resolved.first

                p2Lng = resolved.second

                pitStop2Lat.value = p2Lat

                pitStop2Lng.value = p2Lng

            }

            3 -> {

                p3Lat = resolved.first

                p3Lng = resolved.second

                pitStop3Lat.value = p3Lat

                pitStop3Lng.value = p3Lng

            }

        }

    }

    if (failedPitStop != null) {

        isEstimatingRoute.value = false

        statusMessage.value =

            "Could not find Pit Stop $failedPitStop. Try a fuller address or use the map pin."

        return

    }

    // Geocode destination if needed

    if (destLat == null || destLng == null) {

        val geo = withContext(Dispatchers.IO) { geocodedDestination(context, myDestination) }

        if (geo == null) {

            isEstimatingRoute.value = false

            statusMessage.value = "Could not find that destination. Try a fuller address or use the map pin."

            return

        }

        destLat = geo.first

        destLng = geo.second

        destinationLat.value = destLat

        destinationLng.value = destLng

    }



    // Both geocoding branches either fill these values or return, so this only acts as a guard
    // before the values are fixed as non-null below.
    if (pickupLat == null || pickupLng == null || destLat == null || destLng == null) {

        isEstimatingRoute.value = false

        statusMessage.value = "Please set pickup and destination again"

        return

    }

    // Stable vals keep the non-null checks valid for the rest of the function.
    val pLat  = pickupLat

    val pLng  = pickupLng

    val dLat  = destLat

    val dLng  = destLng

    val s1Lat = p1Lat

    val s1Lng = p1Lng

    val s2Lat = p2Lat

    val s2Lng = p2Lng

    val s3Lat = p3Lat

    val s3Lng = p3Lng



    // ── Build waypoint chain ──────────────────────────────────────────────────

    val stops = mutableListOf<Pair<Double, Double>>()

    stops.add(Pair(pLat, pLng))

    if (selectedPitStopCount.value >= 1) {

        // Every selected stop was resolved or rejected above, so this is a final guard against a
        // missing coordinate.
        if (s1Lat == null || s1Lng == null) { isEstimatingRoute.value = false; statusMessage.value = "Please set Pit Stop 1 again"; return }
        stops.add(Pair(s1Lat, s1Lng))

    }

    if (selectedPitStopCount.value >= 2) {

        if (s2Lat == null || s2Lng == null) { isEstimatingRoute.value = false; statusMessage.value = "Please set Pit Stop 2 again"; return }
        stops.add(Pair(s2Lat, s2Lng))

    }

    if (selectedPitStopCount.value >= 3) {

        if (s3Lat == null || s3Lng == null) { isEstimatingRoute.value = false; statusMessage.value = "Please set Pit Stop 3 again"; return }
        stops.add(Pair(s3Lat, s3Lng))

    }

    stops.add(Pair(dLat, dLng))



    // zipWithNext pairs neighbours. Example: pickup, S1, destination gives the legs (pickup,S1)
    // and (S1,destination).
    val segments = stops.zipWithNext().toMutableList()

    // ── If return trip, add final leg: destination → pickup ──────────────────

    if (isReturnTrip.value) {

        // The return leg goes straight back to pickup and does not revisit pit stops.
        segments.add(Pair(Pair(dLat, dLng), Pair(pLat, pLng)))

    }

    // ── Fetch routes for every leg ────────────────────────────────────────────

    var totalDistanceMeters = 0.0

    var totalDurationSeconds = 0.0

    val allRoutePoints = mutableListOf<GeoPoint>()

    for ((from, to) in segments) {

        // If any leg fails, the whole estimate ends with that leg's error message, and the totals
        // gathered so far are dropped.
        val route = OsrmApi.getDrivingRoute(

            from.first, from.second,

            to.first, to.second

        ).getOrElse { e ->

            isEstimatingRoute.value = false

            statusMessage.value = e.message ?: "Estimate failed"

            return

        }

        // The totals stay in meters and seconds until they are converted below.
        totalDistanceMeters += route.distanceMeters

        totalDurationSeconds += route.durationSeconds

        // Consecutive legs share an endpoint, so skip the duplicate first point
        if (allRoutePoints.isEmpty()) {

            allRoutePoints.addAll(route.routePoints.map { GeoPoint(it.first, it.second) })

        } else {

            // Example: leg 1 gives points A…B and leg 2 gives B…C. drop(1) removes the second B,
            // so the line reads A…B…C.
            allRoutePoints.addAll(route.routePoints.drop(1).map { GeoPoint(it.first, it.second) })

        }

    }



    // Example: 12,500 m becomes 12.5 km and 1,530 s becomes 25.5 min. These are written before
    // pricing, so a pricing failure leaves the new distance and duration beside the previous fare.
    estimatedDistanceKm.value = totalDistanceMeters / 1000.0

    estimatedDurationMinutes.value = totalDurationSeconds / 60.0



    // ── Fare: license + base + (km × type/passenger rate) ─────────────────────

    TripsApi.getCurrentPricing().getOrElse {

        isEstimatingRoute.value = false

        statusMessage.value =

            "Could not load pricing right now. Please check your connection and try again."

        return

    }.let { pricing ->

        val rate = ratePerKmForPassengerRequest(

            pricing,

            selectedRequestType.value,

            selectedPassengerCount.value

        )

        // The rate depends on both the request type and the passenger count chosen.
        ratePerKmUsed.value = rate

        // Example: license 50, base 40 and 12.5 km at 15 per km gives 50 + 40 + 187.5 = 277.5. The
        // distance is read back from the state written above.
        estimatedFare.value =

            pricing.licensePaymentFare + pricing.baseFare + estimatedDistanceKm.value * rate

    }



    // The map is touched only after routing and pricing succeed, so a failed estimate leaves the
    // previous pins and line in place.
    clearMapPins(mapView, nearbyDriverMarkers)

    addBluePin(mapView, pLat, pLng)

    // Pins are added only for selected stops, in route order, between the pickup and destination
    // pins.
    if (selectedPitStopCount.value >= 1 && s1Lat != null && s1Lng != null) addBluePin(mapView, s1Lat, s1Lng)

    if (selectedPitStopCount.value >= 2 && s2Lat != null && s2Lng != null) addBluePin(mapView, s2Lat, s2Lng)

    if (selectedPitStopCount.value >= 3 && s3Lat != null && s3Lng != null) addBluePin(mapView, s3Lat, s3Lng)

    addBluePin(mapView, dLat, dLng)

    drawRouteLine(mapView, allRoutePoints)

    isRouteEstimated.value = true

    // Branches are checked in order, so stops combined with a return trip must come first.
    // Otherwise the plain stops message would catch that case.
    statusMessage.value = when {

        selectedPitStopCount.value > 0 && isReturnTrip.value ->

            "Estimate ready: pickup → ${selectedPitStopCount.value} stop(s) → destination → return"

        selectedPitStopCount.value > 0 ->

            "Estimate ready: pickup → ${selectedPitStopCount.value} stop(s) → destination"

        isReturnTrip.value ->

            "Estimate ready: pickup → destination → return"

        else -> "Estimate ready"

    }

    // This is cleared last, after the map, the route flag and the status are all updated.
    isEstimatingRoute.value = false

}
