/*
 * Geocodes the destination field's current text by passing it to geocodeAddress.
 */
package com.example.dialatrip.screens

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun geocodeDestination(context: Context, myDestination: MutableState<String>): Pair<Double, Double>? {
    return geocodeAddress(context, myDestination.value)
}
