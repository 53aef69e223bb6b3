/*
 * Fetches address suggestions for a query, biased toward the best last known location, or with
 * null coordinates when there is none.
 */
package com.example.dialatrip.screens

import android.content.Context

internal fun geocodeSuggestions(
    context: Context,
    query: String
): List<AddressSuggestionItem> {
    val biasLocation = getBestLastKnownLocation(context)

    return geocodeAddressSuggestions(
        context,
        query,
        biasLocation?.latitude,
        biasLocation?.longitude
    )
}
