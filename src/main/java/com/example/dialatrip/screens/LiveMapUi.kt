/*
 * Shared colours, fixed option lists for passenger requests and pit-stop counts, and two small
 * text composables for menu rows and the trip-sharing button label.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val WhiteText = Color.White

internal val LogoBlue = Color(0xFF3AA0FF)

/**
 * Six choices, where the "1 Pax" and "Single and Pickup" entries both carry 1 as their number and
 * differ only in the first value, and the parcel entry carries null instead of a count.
 */
internal val PassengerRequestOptions = listOf(
    PassengerRequestOption("passenger", 1, "1 Pax", "1 Passenger"),
    PassengerRequestOption("passenger", 2, "2 Pax", "2 Passengers"),
    PassengerRequestOption("passenger", 3, "3 Pax", "3 Passengers"),
    PassengerRequestOption("passenger", 4, "4 Pax", "4 Passengers"),
    PassengerRequestOption("Single and Pickup", 1, "Single", "Single and Pickup"),
    PassengerRequestOption("small_parcel", null, "Parcel", "Small Parcel"),
)

/**
 * Counts run from 0 to 3, with 0 labelled "No Pit Stops" rather than "0 Pit Stops".
 */
internal val PitStopCountOptions = listOf(
    PitStopCountOption(0, "No Pit Stops"),
    PitStopCountOption(1, "1 Pit Stop"),
    PitStopCountOption(2, "2 Pit Stops"),
    PitStopCountOption(3, "3 Pit Stops"),
)

@Composable
internal fun PassengerHamburgerMenuItem(title: String, onClick: () -> Unit) {
    // Because clickable comes before padding, the padded area around the text also takes taps.
    Text(
        text = title,
        color = WhiteText,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp)
    )
}

@Composable
internal fun ShareTripButtonLabel(sharingEnabled: Boolean, isUpdating: Boolean) {
    Text(
        text = when {
            isUpdating -> "Updating..."
            sharingEnabled -> "Stop Sharing"
            else -> "Share Trip"
        },
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1
    )
}
