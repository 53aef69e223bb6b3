/*
 * Predicate that returns true only for overlays that are osmdroid Marker instances.
 */
package com.example.dialatrip.screens

import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay

internal object ClearMapPinsFilter : (Overlay) -> Boolean {
    override fun invoke(it: Overlay): Boolean = it is Marker

}
