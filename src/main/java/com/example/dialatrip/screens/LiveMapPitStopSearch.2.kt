package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Coroutine body started by the click action through scope.launch. Its type takes the scope as a
 * plain parameter, which Kotlin accepts where launch expects a CoroutineScope receiver. It gets
 * the pit stop states plus the route estimate and refresh states.
 */
internal class LiveMapPitStopSearch(
    private val mapView: MapView,
    private val statusMessageState: MutableState<String>,
    private val context: Context,
    private val pitStopState: MutableState<String>,
    private val pitStopLatState: MutableState<Double?>,
    private val pitStopLngState: MutableState<Double?>,
    private val isRouteEstimatedState: MutableState<Boolean>,
    private val estimatedDistanceKmState: MutableDoubleState,
    private val estimatedDurationMinutesState: MutableDoubleState,
    private val estimatedFareState: MutableDoubleState,
    private val ratePerKmUsedState: MutableDoubleState,
    private val lastPassengerRouteRefreshKeyState: MutableState<String>,
    private val lastPassengerRouteDriverLatState: MutableDoubleState,
    private val lastPassengerRouteDriverLngState: MutableDoubleState,
    private val lastPassengerRouteRefreshAtMsState: MutableState<Long>,
    private val nearbyDriverMarkers: List<Marker>,
    private val myLocationLatState: MutableState<Double?>,
    private val myLocationLngState: MutableState<Double?>,
    private val pitStop2LatState: MutableState<Double?>,
    private val pitStop2LngState: MutableState<Double?>,
    private val pitStop3LatState: MutableState<Double?>,
    private val pitStop3LngState: MutableState<Double?>,
    private val destinationLatState: MutableState<Double?>,
    private val destinationLngState: MutableState<Double?>
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is the launched coroutine's own scope, so anything started from it is cancelled
     * along with that coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
    }
}
