/*
 * Stateless callback that makes a map view redraw by invalidating it.
 */
package com.example.dialatrip.screens

import org.osmdroid.views.MapView

internal object MapInvalidator : (MapView) -> Unit {
    override fun invoke(mapView: MapView) {
        mapView.invalidate()
    }
}
