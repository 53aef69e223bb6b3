/*
 * Holds passenger profile fields for display, each nullable with a null default, so kotlinx
 * serialization can decode input that omits any field.
 */
package com.example.dialatrip.screens

import kotlinx.serialization.Serializable

@Serializable
data class CachedPassengerProfileDisplay(
    val fullName: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val maskedIdNumber: String? = null,
    val verificationStatus: String? = null,
    val profilePhotoUrl: String? = null,
)
