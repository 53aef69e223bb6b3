package com.example.dialatrip.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * File-private palette shared by both composables, keeping the card and rows in matching colours.
 */
private val ProfileCardDark = Color(0xFF1A1E28)
private val ProfileBlue = Color(0xFF3AA0FF)
private val ProfileWhite = Color.White
private val ProfileMuted = Color(0xFFB8C0D4)

/**
 * Only displays the figures it is given. positivePercent is shown as passed, with no range check
 * or rounding here.
 */
@Composable
private fun TrustSummaryProfileCard(
    label: String,
    completedTrips: Int,
    totalRatings: Int,
    positivePercent: Int,
    trustLabel: String
) {
    Card(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = ProfileCardDark)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = label,
                color = ProfileMuted,
                fontSize = 11.sp
            )
            // An empty or whitespace-only trustLabel falls back to "New Profile", so the line is
            // never just a star.
            Text(
                text = "⭐ ${trustLabel.ifBlank { "New Profile" }}",
                color = ProfileBlue,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = "✔ $completedTrips completed trips",
                color = ProfileWhite,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            // With no ratings the percentage is hidden entirely, so a new profile never shows "0%
            // positive" backed by zero ratings.
            Text(
                text = if (totalRatings > 0) {
                    "👍 $positivePercent% positive feedback • $totalRatings ratings"
                } else {
                    "👍 New rating profile"
                },
                color = ProfileMuted,
                fontSize = 12.sp
            )
        }
    }
}

@Composable
private fun ProfileRow(label: String, value: String?) {
    Column {
        Text(text = label, color = ProfileMuted, fontSize = 11.sp)
        // Missing or blank values are shown as a dash
        Text(
            text = value?.ifBlank { null } ?: "-",
            color = ProfileWhite,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
