/*
 * Geocodes a plain pit-stop address string by delegating directly to geocodeAddress.
 */
package com.example.dialatrip.screens

import android.content.Context

internal fun geocodedPitStop(context: Context, address: String): Pair<Double, Double>? {
    return geocodeAddress(context, address)
}
