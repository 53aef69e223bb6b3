package com.example.dialatrip.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dialatrip.R

private val ProfileWhite = Color.White
private val ProfileMuted = Color(0xFFB8C0D4)

// Shows a verification status; a missing or blank value is shown as "pending".
@Composable
private fun VerificationProfileRow(label: String, value: String?) {
    // Trimming first lets " Verified " match below, and whitespace-only input counts as blank.
    val raw = value?.trim().orEmpty().ifBlank { "pending" }
    val isVerified = raw.equals("verified", ignoreCase = true)
    // Any casing of "verified" is shown as lowercase "verified"; other values, such as "Rejected",
    // are shown trimmed but keep their own casing.
    val tier = if (isVerified) "verified" else raw
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            label,
            color = ProfileMuted,
            fontSize = 11.sp
        )
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Text(
                tier,
                color = ProfileWhite,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            // The icon and its 6dp gap appear only for the verified tier, so other rows end at the
            // text.
            if (isVerified) {
                Spacer(Modifier.size(6.dp))
                Image(
                    painter = painterResource(R.drawable.ic_verified),
                    contentDescription = "Verified",
                    modifier = Modifier.size(16.dp)
                )
            }
        }
    }
}
