/*
 * Shows the privacy policy as a full-screen dark page with a fixed header and a scrolling body.
 * The header holds a back button and a centred title. Below it, numbered section titles and
 * paragraphs sit in one scrolling item. The system back gesture and the button both call the same
 * onBack, so the caller owns all navigation. The policy text is hard-coded English, and
 * PolicySectionTitle and PolicyBody fix its two text styles, so changing the policy only means
 * editing these strings.
 */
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

/**
 * File-private palette used only by this screen's composables, so changing a value here restyles
 * nothing outside this file.
 */
private val PrivacyBg = Color(0xFF10141C)
private val PrivacyCard = Color(0xFF1A1E28)
private val PrivacyCardSoft = Color(0xFF222735)
private val PrivacyBlue = Color(0xFF3AA0FF)
private val PrivacyWhite = Color(0xFFFFFFFF)
private val PrivacyMuted = Color(0xFFB8C0D4)

@Composable
fun PrivacyPolicyScreen(onBack: () -> Unit) {
    // Catches the system back press while this screen is composed and sends it to the same
    // callback as the on-screen button, so both paths behave alike.
    BackHandler { onBack() }

    // The outer Box paints the background edge to edge. Only the header below takes status bar
    // padding, so the colour also shows behind the status bar.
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
            // A Box lets the title overlap the button. The button keeps the default top-start
            // position, and the title is centred across the full width rather than in the space
            // left beside the button.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                // Fixed 42 dp button with the softer card colour, so it stands out against the
                // page background.
                FilledIconButton(
                    onClick = onBack,
                    modifier = Modifier.size(42.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = PrivacyCardSoft,
                        contentColor = PrivacyWhite
                    )
                ) {
                    // AutoMirrored flips the arrow in right-to-left layouts. The content
                    // description gives screen readers a label for the icon-only button.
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

            // Inside the Column, fillMaxSize here takes only the height left after the header, so
            // the header stays put while the policy scrolls.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // All sections live in this one item, so the whole policy is composed at once. To
                // add a section, add a PolicySectionTitle followed by a PolicyBody inside this
                // Column.
                item {
                    // The 16 dp padding insets the text from the screen edges, and the 14 dp
                    // spacing separates every title and body from its neighbours.
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        PolicyBody(
                            "This policy describes what the Dial-A-Trip passenger app collects, why, and where it is sent."
                        )

                        PolicySectionTitle("1. Account Details")
                        // Adjacent literals are joined with +, and the "\n\n" inside them breaks
                        // one Text into separate paragraphs without adding another composable.
                        PolicyBody(
                            "When you register, the app sends your first name, surname, email address, phone number, ID number and password to Dial-A-Trip's servers to create your account and passenger profile.\n\n" +
                                    "Your password is used to sign you in and is not stored in your profile. Your profile is marked as pending until it is verified."
                        )

                        PolicySectionTitle("2. Photos and ID Documents")
                        PolicyBody(
                            "The camera is used only when you choose to take a photo. Registration requires a profile photo; a photo of your ID card or green ID book is optional.\n\n" +
                                    "Each photo is saved in your phone's Pictures/DialATrip folder, and a copy, turned upright and reduced in size, is uploaded to Dial-A-Trip's storage and linked to your profile for identity verification."
                        )

                        PolicySectionTitle("3. Trip Addresses and Locations")
                        PolicyBody(
                            "When you request a trip, the app sends the pickup, pit stop and destination addresses with their map positions, the request type, passenger count, return trip choice and the estimated distance, time and fare. Drivers use these details to offer on and carry out your trip.\n\n" +
                                    "Addresses you type are looked up with your phone's location service. Route points are sent to the route service to work out the route, distance and time, and map tiles are downloaded from the map tile service.\n\n" +
                                    "If you use your current location for pickup, the app reads your phone's location. During an active trip, the app sends your location to Dial-A-Trip every few seconds and shows a notification while it does so. This stops when the trip ends."
                        )

                        PolicySectionTitle("4. Emergency Contact and Tracking")
                        // Figures in this text, such as 45 minutes, are plain wording and are not
                        // read from any setting, so they change only when this string is edited.
                        PolicyBody(
                            "You can save an emergency WhatsApp contact number and an emergency cancel PIN in your profile.\n\n" +
                                    "When you activate an emergency, the app sends an emergency event with your name and phone number, your location, your emergency contact, and, during a trip, the trip with the driver's and vehicle's details and the driver's location. For up to 45 minutes the app then sends your location so that the emergency can be followed. It opens WhatsApp with a message and tracking link for your emergency contact, which you send yourself."
                        )

                        PolicySectionTitle("5. Trip Sharing")
                        PolicyBody(
                            "If you share a trip, anyone with the link can follow that trip until you turn sharing off."
                        )

                        PolicySectionTitle("6. Reports, Ratings and Payments")
                        PolicyBody(
                            "Issue reports you write are sent with your description and, when there is one, the trip they concern. Trip ratings and direct payments you record to a driver are sent with the trip they belong to."
                        )

                        PolicySectionTitle("7. Error Reports")
                        PolicyBody(
                            "When something fails, the app sends an error record with the app version, the screen and action, the error message, and your user ID and email address, so that the problem can be fixed."
                        )

                        PolicySectionTitle("8. Stored on Your Phone")
                        PolicyBody(
                            "The app keeps your sign-in session, and copies of your profile and trips so that they show quickly. If you tick Remember me, your email address and password are kept in encrypted storage on your phone until you untick it. Logging out removes the session."
                        )

                        PolicySectionTitle("9. Contacting Support")
                        PolicyBody(
                            "Support email and WhatsApp open in your own apps. What you send there goes directly to Dial-A-Trip support."
                        )
                    }
                }
            }
        }
    }
}

/**
 * Section headings use the accent blue at 15 sp semi-bold to set them apart from the white body
 * text.
 */
@Composable
private fun PolicySectionTitle(title: String) {
    Text(
        text = title,
        color = PrivacyBlue,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * The 19 sp line height on 13 sp text adds leading so that long multi-paragraph bodies stay
 * readable.
 */
@Composable
private fun PolicyBody(text: String) {
    Text(
        text = text,
        color = PrivacyWhite,
        fontSize = 13.sp,
        lineHeight = 19.sp
    )
}
