/*
 * Serializable request sending only the user role under the key p_user_role.
 */
package com.example.dialatrip.screens

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class EmergencySafetyPinStatusRequest(
    @SerialName("p_user_role")
    val userRole: String
)
