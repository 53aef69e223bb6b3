/*
 * Mirrors the profile-photo callback for the vehicle photo URL, captioned Vehicle Pic. Nothing
 * changes when the profile is null or the URL is null or blank.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState
import com.example.dialatrip.DriverProfileApi

internal class LiveMapExpandVehiclePhoto(
    private val profile: DriverProfileApi.DriverSafetyProfile?,
    private val expandedImageUrl: MutableState<String?>,
    private val expandedImageLabel: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val url = profile?.vehiclePhotoUrl
        if (!url.isNullOrBlank()) {
            expandedImageUrl.value = url
            expandedImageLabel.value = "Vehicle Pic"
        }
    }
}
