/*
 * Predicate that returns true only for overlays that are osmdroid Polyline instances.
 */
package com.example.dialatrip.screens

import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline

internal object ClearRouteLineFilter : (Overlay) -> Boolean {
    override fun invoke(it: Overlay): Boolean = it is Polyline

}
