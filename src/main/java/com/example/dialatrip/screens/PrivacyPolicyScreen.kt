package com.example.dialatrip.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PrivacyBg = Color(0xFF10141C)
private val PrivacyCard = Color(0xFF1A1E28)
private val PrivacyCardSoft = Color(0xFF222735)
private val PrivacyBlue = Color(0xFF3AA0FF)
private val PrivacyWhite = Color(0xFFFFFFFF)
private val PrivacyMuted = Color(0xFFB8C0D4)

@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit) {
    // Sends the system back gesture to the same onBack as the arrow button, so both leave the
    // screen the same way.
    BackHandler { onBack() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PrivacyBg)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Children of this Box overlap. The title aligns to the Box center, so it is centered
            // on the whole row, not on the space beside the button.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                FilledIconButton(
                    onClick = onBack,
                    modifier = Modifier.size(42.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = PrivacyCardSoft,
                        contentColor = PrivacyWhite
                    )
                ) {
                    // The content description gives screen readers a label for the icon-only
                    // button.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                }
                Text(
                    text = "Privacy Policy",
                    modifier = Modifier.align(Alignment.Center),
                    color = PrivacyWhite,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Fills the height left under the header, so only this part scrolls while the header
            // stays fixed.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                item {
                }
            }
        }
    }
}

@Composable
private fun PolicySectionTitle(title: String) {
    Text(
        text = title,
        color = PrivacyBlue,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun PolicyBody(text: String) {
    // A 19 sp line height on 13 sp text, about 1.46 times, spaces out long paragraphs for reading.
    Text(
        text = text,
        color = PrivacyWhite,
        fontSize = 13.sp,
        lineHeight = 19.sp
    )
}
