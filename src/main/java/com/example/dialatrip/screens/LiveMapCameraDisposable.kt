/*
 * Cleanup result for a map effect. When it is disposed, it stores the map's current camera in
 * preferences and state, then detaches the map view.
 */
package com.example.dialatrip.screens

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableDoubleState
import org.osmdroid.views.MapView

internal class LiveMapCameraDisposable(
    private val mapView: MapView,
    private val mapCameraPrefs: SharedPreferences,
    private val lastCameraLat: MutableDoubleState,
    private val lastCameraLng: MutableDoubleState,
    private val lastCameraZoom: MutableDoubleState
) : DisposableEffectResult {

    override fun dispose() {
        // The camera is saved first, while the view is still attached, because detaching comes
        // last.
        saveCurrentMapCamera(
            mapView,
            mapCameraPrefs,
            lastCameraLat,
            lastCameraLng,
            lastCameraZoom
        )
        mapView.onDetach()
    }
}
