/*
 * Request body for setting an emergency cancel PIN, with fields serialized under p_-prefixed JSON
 * keys.
 */
package com.example.dialatrip.screens

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * currentCancelPin defaults to null when the caller gives none.
 */
@Serializable
internal data class EmergencyCancelPinSetupRequest(
    @SerialName("p_user_role")
    val userRole: String,
    @SerialName("p_new_cancel_pin")
    val newCancelPin: String,
    @SerialName("p_current_cancel_pin")
    val currentCancelPin: String? = null
)
