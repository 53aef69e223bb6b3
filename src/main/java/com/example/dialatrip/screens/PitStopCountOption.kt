/*
 * Pairs an integer count with a label string; data class equality compares both.
 */
package com.example.dialatrip.screens

internal data class PitStopCountOption(
    val count: Int,
    val label: String
)
