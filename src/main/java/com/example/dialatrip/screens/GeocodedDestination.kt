/*
 * Geocodes the destination text currently held in Compose state, passing through geocodeAddress's
 * nullable pair.
 */
package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal fun geocodedDestination(
    context: Context,
    myDestination: MutableState<String>
): Pair<Double, Double>? {
    return geocodeAddress(
        context,
        myDestination.value
    )
}
