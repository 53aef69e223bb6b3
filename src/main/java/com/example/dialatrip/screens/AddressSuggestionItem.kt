/*
 * Pairs an address suggestion's display label with its latitude and longitude.
 */
package com.example.dialatrip.screens

internal data class AddressSuggestionItem(
    val label: String,
    val latitude: Double,
    val longitude: Double,
)
