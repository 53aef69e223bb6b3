/*
 * Compose panels shown over the live map for a passenger: a swipeable card for one driver offer,
 * the active trip bar, and the assigned driver's safety profile. Each panel only renders the
 * values passed in and reports taps through callbacks, so paging offers, choosing, cancelling, pay
 * tools and loading the profile are all handled by the caller. They share a translucent dark
 * background, a muted text color, and fareText, which writes amounts with an R prefix and two
 * decimals.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.dialatrip.DriverProfileApi
import com.example.dialatrip.TripsApi
import java.util.Locale

private val TripPanelColor = Color(0xE6081224)
private val MutedText = Color(0xFFB9C7D8)

/**
 * Locale.US keeps a dot as the decimal mark; for example 85.5 gives "R85.50" and null gives "R--".
 */
private fun fareText(amount: Double?): String = amount?.let { String.format(Locale.US, "R%.2f", it) } ?: "R--"

/**
 * Underscores become spaces and the first letter is capitalised; for example "on_the_way" gives
 * "On the way", and a blank status gives "Requested".
 */
private fun tripStatusLabel(status: String): String =
    status.trim().replace('_', ' ').replaceFirstChar { it.titlecase(Locale.US) }.ifBlank { "Requested" }

// One driver's offer at a time; swipe left or right, or use Previous and Next
@Composable
internal fun LiveMapOfferCard(
    offer: TripsApi.TripOfferItem,
    position: Int,
    offerCount: Int,
    profile: DriverProfileApi.DriverSafetyProfile?,
    isSelecting: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onChoose: () -> Unit
) {
    // Remembered drag state that the four swipe handlers below share across recompositions of the
    // card.
    val offerDragAmount = remember { mutableStateOf(0f) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(TripPanelColor, RoundedCornerShape(18.dp))
            .pointerInput(Unit) {
                // The pointerInput key is Unit, so this detector block is not restarted when the
                // card recomposes.
                detectHorizontalDragGestures(
                    onDragStart = PassengerDriverOfferSwipeAreaReset(offerDragAmount),
                    onDragEnd = PassengerDriverOfferSwipeRelease(onNext, onPrevious, offerDragAmount),
                    onDragCancel = PassengerDriverOfferSwipeAreaCancel(offerDragAmount),
                    onHorizontalDrag = PassengerDriverOfferSwipeDrag(offerDragAmount)
                )
            }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Position is 1-based: the Previous and Next buttons below are enabled using position > 1
        // and position < offerCount.
        Text("Driver offer $position of $offerCount", color = MutedText, fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = profile?.profilePhotoUrl,
                contentDescription = "Offer driver photo",
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(LogoBlue.copy(alpha = 0.3f))
            )
            Column(modifier = Modifier.weight(1f)) {
                // The profile's name is preferred over the name on the offer when a profile has
                // loaded.
                Text(
                    (profile?.fullName ?: offer.driverFullName).compactPersonName("Driver"),
                    color = WhiteText, fontSize = 15.sp, fontWeight = FontWeight.Bold
                )
                // Missing vehicle parts are dropped; when all are null the line is empty.
                Text(
                    listOfNotNull(offer.vehicleMake, offer.vehicleModel, offer.vehicleColor).joinToString(" "),
                    color = MutedText, fontSize = 12.sp
                )
                Text(
                    listOfNotNull(offer.vehicleRegistration, profile?.verificationStatus).joinToString(" • "),
                    color = MutedText, fontSize = 12.sp
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(fareText(offer.offeredFare), color = WhiteText, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                // Without an ETA an empty Text is still shown, so the fare column keeps its shape.
                Text(offer.etaMinutes?.let { "$it min away" } ?: "", color = MutedText, fontSize = 11.sp)
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // For example at offer 1 of 3, Previous is disabled and Next is enabled; with a single
            // offer, both are disabled.
            OutlinedButton(onClick = onPrevious, enabled = position > 1, modifier = Modifier.weight(1f)) {
                Text("Previous", fontSize = 12.sp)
            }
            // Disabled while a choice is being sent, so the offer cannot be chosen twice.
            Button(
                onClick = onChoose,
                enabled = !isSelecting,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = LogoBlue, contentColor = WhiteText)
            ) {
                Text(if (isSelecting) "Choosing..." else "Choose", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            OutlinedButton(onClick = onNext, enabled = position < offerCount, modifier = Modifier.weight(1f)) {
                Text("Next", fontSize = 12.sp)
            }
        }
    }
}

// The active trip: ETA in the tab, status, driver, destination, fare, the trip tools and Cancel
@Composable
internal fun LiveMapTripBar(
    trip: TripsApi.TripItem,
    etaMinutes: Int?,
    onDriverClick: () -> Unit,
    onCancel: () -> Unit,
    cancelLabel: @Composable RowScope.() -> Unit,
    isCancelling: Boolean,
    tripTools: @Composable RowScope.() -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(TripPanelColor, PassengerCyberTripBarShape())
    ) {
        // The ETA tab sits in the top-right corner, 26 dp high; the column below starts 32 dp down
        // so its text clears the tab.
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(end = 18.dp)
                .width(146.dp)
                .height(26.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Canvas(modifier = Modifier.size(20.dp), onDraw = PassengerEtaIconDrawer)
            Text(
                if (etaMinutes != null) " ETA $etaMinutes min" else " ETA --",
                color = WhiteText, fontSize = 12.sp, fontWeight = FontWeight.Bold
            )
        }
        Column(
            modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 32.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(tripStatusLabel(trip.status), color = LogoBlue, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
            // A blank name shows the waiting text and also disables the click, so the profile can
            // only be opened once a driver is named.
            val driverName = trip.driverFullName.compactPersonName("")
            Text(
                if (driverName.isBlank()) "Waiting for a driver" else "Driver: $driverName",
                color = WhiteText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(enabled = driverName.isNotBlank(), onClick = onDriverClick)
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Canvas(modifier = Modifier.size(22.dp), onDraw = PassengerDestinationFlagIconDrawer)
                Text(
                    trip.dropoffAddress.orEmpty(),
                    color = WhiteText, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
            // The caller supplies the trip tool buttons as this row's content.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), content = tripTools)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    fareText(trip.estimatedFare),
                    color = WhiteText, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                // The caller supplies the button content through cancelLabel, and the button is
                // disabled while a cancel is in progress.
                Button(
                    onClick = onCancel,
                    enabled = !isCancelling,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828), contentColor = WhiteText),
                    content = cancelLabel
                )
            }
        }
    }
}

// The assigned driver's safety profile; the photos open enlarged
@Composable
internal fun LiveMapDriverProfilePanel(
    profile: DriverProfileApi.DriverSafetyProfile?,
    isLoading: Boolean,
    onClose: () -> Unit,
    onProfilePhoto: () -> Unit,
    onVehiclePhoto: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(TripPanelColor, RoundedCornerShape(18.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Driver Profile", color = WhiteText, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            TextButton(onClick = onClose) { Text("Close") }
        }
        when {
            // A loaded profile is shown even while isLoading is true. The loading text appears
            // only when there is no profile yet, and "not found" appears when loading has finished
            // without one.
            profile != null -> {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    AsyncImage(
                        model = profile.profilePhotoUrl,
                        contentDescription = "Driver photo",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(LogoBlue.copy(alpha = 0.3f))
                            .clickable(onClick = onProfilePhoto)
                    )
                    AsyncImage(
                        model = profile.vehiclePhotoUrl,
                        contentDescription = "Vehicle photo",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(64.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(LogoBlue.copy(alpha = 0.3f))
                            .clickable(onClick = onVehiclePhoto)
                    )
                    Column {
                        Text(profile.fullName.compactPersonName("Driver"), color = WhiteText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // A missing verification status or phone shows as an empty line, not as a
                        // placeholder.
                        Text(profile.verificationStatus.orEmpty(), color = MutedText, fontSize = 12.sp)
                        Text(profile.phone.orEmpty(), color = MutedText, fontSize = 12.sp)
                    }
                }
                // Null vehicle fields are dropped before joining, so a profile with none of them
                // shows an empty line.
                Text(
                    listOfNotNull(profile.vehicleMake, profile.vehicleModel, profile.vehicleRegistration).joinToString(" • "),
                    color = WhiteText, fontSize = 12.sp
                )
            }
            isLoading -> Text("Loading driver profile...", color = MutedText, fontSize = 12.sp)
            else -> Text("Driver profile not found", color = MutedText, fontSize = 12.sp)
        }
    }
}
