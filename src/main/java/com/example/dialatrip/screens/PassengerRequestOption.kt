/*
 * Holds one request choice: its type, an optional passenger count, and compact and menu labels.
 */
package com.example.dialatrip.screens

internal data class PassengerRequestOption(
    val requestType: String,
    val passengerCount: Int?,
    val compactLabel: String,
    val menuLabel: String,
)
