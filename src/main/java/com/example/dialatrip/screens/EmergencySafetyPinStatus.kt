/*
 * Records whether a cancel PIN exists, false unless stated otherwise.
 */
package com.example.dialatrip.screens

internal data class EmergencySafetyPinStatus(
    val hasCancelPin: Boolean = false
)
