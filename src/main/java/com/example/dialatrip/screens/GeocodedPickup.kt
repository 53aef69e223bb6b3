/*
 * Geocodes the pickup text currently held in Compose state, passing through geocodeAddress's
 * nullable pair.
 */
package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun geocodedPickup(
    context: Context,
    myLocation: MutableState<String>
): Pair<Double, Double>? {
    return geocodeAddress(
        context,
        myLocation.value
    )
}
