package com.example.dialatrip.screens

/**
 * Top-level private, so only code in this file can construct or reference it.
 */
private data class AddressSuggestionItem(
    val label: String,
    val latitude: Double,
    val longitude: Double,
)
