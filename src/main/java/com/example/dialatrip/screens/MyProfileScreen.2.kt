package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.example.dialatrip.EmergencyContactApi
import com.example.dialatrip.SessionManager
import com.example.dialatrip.TripsApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

private val ProfileBackground = Color(0xFF10141C)
private val ProfileCardDark = Color(0xFF1A1E28)
private val ProfileCardSoft = Color(0xFF222735)
private val ProfileBlue = Color(0xFF3AA0FF)
private val ProfileWhite = Color.White
private val ProfileMuted = Color(0xFFB8C0D4)

@Composable
fun MyProfileScreen(navController: NavController) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Starts true so the spinner shows until a cached or fetched profile arrives.
    var isLoading by remember { mutableStateOf(true) }
    var profile by remember {
        mutableStateOf<CachedPassengerProfileDisplay?>(null)
    }
    var errorMessage by remember { mutableStateOf("") }
    var emergencyContactPhone by remember { mutableStateOf("") }
    var savedEmergencyContactPhone by remember { mutableStateOf("") }
    var isEditingEmergencyContact by remember { mutableStateOf(false) }
    var showConfirmEmergencyContactDialog by remember { mutableStateOf(false) }
    var emergencyStatusMessage by remember { mutableStateOf("") }
    var isSavingEmergencyContact by remember { mutableStateOf(false) }
    var hasEmergencyCancelPin by remember { mutableStateOf(false) }
    var isEditingEmergencyPin by remember { mutableStateOf(false) }
    var currentEmergencyCancelPin by remember { mutableStateOf("") }
    var emergencyCancelPin by remember { mutableStateOf("") }
    var confirmEmergencyCancelPin by remember { mutableStateOf("") }
    var safetyPinStatusMessage by remember { mutableStateOf("") }
    var isLoadingSafetyPins by remember { mutableStateOf(false) }
    var isSavingSafetyPins by remember { mutableStateOf(false) }
    var trustSummary by remember { mutableStateOf<TripsApi.PassengerTrustSummary?>(null) }
    // Holds "emergency_contact", "emergency_pin" or "", and drives the highlight borders and hint
    // texts.
    var emergencyProfileFocusTarget by remember { mutableStateOf("") }
    var shouldAutoScrollEmergencyArea by remember { mutableStateOf(false) }
    // Zero means the card has not been measured. Because the measured value is coerced to at least
    // 0, a card at the very top also reads as unmeasured and uses the fallback target.
    var emergencyAreaScrollTargetPx by remember { mutableStateOf(0) }
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    // The target is shifted up by 88 dp so the card lands below the top of the viewport rather
    // than flush with it. At density 2.75, this is 242 px.
    val emergencyAreaTopPaddingPx = with(density) { 88.dp.roundToPx() }

    // Builds a display profile from the session without a network call. It returns null when the
    // session has no userData map. The name falls back through several fields to "-", and a
    // missing verification status shows as "pending".
    fun loadCachedProfile(): CachedPassengerProfileDisplay? {
        val session = SessionManager.getSession(context)
        val data = session["userData"] as? Map<*, *> ?: return null
        val fullName = data["full_name"]?.toString()
            ?: data["name"]?.toString()
            ?: data["username"]?.toString()
            ?: data["phone"]?.toString()
            ?: data["email"]?.toString()
            ?: "-"
        return CachedPassengerProfileDisplay(
            fullName = fullName,
            email = data["email"]?.toString() ?: "-",
            phone = data["phone"]?.toString() ?: "-",
            maskedIdNumber = data["masked_id_number"]?.toString() ?: "-",
            verificationStatus = data["verification_status"]?.toString()
                ?: data["ehailing_verification_status"]?.toString()
                ?: "pending",
            profilePhotoUrl = data["profile_photo_url"]?.toString()
                ?: data["profile photo"]?.toString()
                ?: ""
        )
    }

    // On success, a present-but-null payload still yields a profile made entirely of defaults.
    suspend fun loadProfile(showError: Boolean) {
        if (showError) {
            errorMessage = ""
        }

        val result = SessionManager.callApi(context, "profile")
        if (result.isSuccess) {
            val data = result.getOrNull()
            profile = CachedPassengerProfileDisplay(
                fullName = data?.get("full_name")?.toString()
                    ?: data?.get("name")?.toString()
                    ?: data?.get("username")?.toString()
                    ?: data?.get("phone")?.toString()
                    ?: data?.get("email")?.toString()
                    ?: "-",
                email = data?.get("email")?.toString() ?: "-",
                phone = data?.get("phone")?.toString() ?: "-",
                maskedIdNumber = data?.get("masked_id_number")?.toString() ?: "-",
                verificationStatus = data?.get("verification_status")?.toString()
                    ?: data?.get("ehailing_verification_status")?.toString()
                    ?: "pending",
                profilePhotoUrl = data?.get("profile_photo_url")?.toString()
                    ?: data?.get("profile photo")?.toString()
                    ?: ""
            )
            errorMessage = ""
            isLoading = false
            return
        }

        // On failure the profile is left unchanged, so a cached profile stays on screen and the
        // error stays hidden behind it.
        errorMessage = result.exceptionOrNull()?.message ?: "Failed to load profile."
        isLoading = false
    }

    // A success with no settings object counts as having no PIN. On failure, hasEmergencyCancelPin
    // keeps its previous value and only the message changes.
    suspend fun loadEmergencySafetyPinStatus() {
        isLoadingSafetyPins = true
        val result = EmergencyPinApi.getPinSettings()
        if (result.isSuccess) {
            // Comparing with true maps a null flag to false.
            hasEmergencyCancelPin = result.getOrNull()?.hasEmergencyCancelPin == true
            safetyPinStatusMessage = if (hasEmergencyCancelPin) {
                "Cancellation PIN saved."
            } else {
                "Create a cancellation PIN to protect emergency alert cancellation."
            }
        } else {
            safetyPinStatusMessage = result.exceptionOrNull()?.message
                ?: "Failed to load safety PIN."
        }
        isLoadingSafetyPins = false
    }

    // The focus target is a one-shot request. It is removed once read, so reopening the screen
    // does not scroll again. Values other than the two recognised ones are ignored and left in
    // place.
    LaunchedEffect(Unit) {
        val prefs = context.getSharedPreferences("dialatrip_profile_focus", Context.MODE_PRIVATE)
        val focusTarget = prefs.getString("focus_target", "").orEmpty()
        if (focusTarget == "emergency_contact" || focusTarget == "emergency_pin") {
            emergencyProfileFocusTarget = focusTarget
            shouldAutoScrollEmergencyArea = true
            // Only the focus key is removed; other entries in this preferences file are kept.
            context.getSharedPreferences("dialatrip_profile_focus", Context.MODE_PRIVATE)
                .edit()
                .remove("focus_target")
                .apply()
        }

        // The session must be loaded before loadCachedProfile, which reads userData from it. A
        // cached profile is shown at once and hides the spinner while the network profile loads.
        SessionManager.loadSession(context)
        val cachedProfile = loadCachedProfile()
        if (cachedProfile != null) {
            profile = cachedProfile
            isLoading = false
        }
        // Passing showError only when there is no cache just controls whether a stale message is
        // cleared first. A failure still sets errorMessage, but the error card only appears when
        // no profile is shown. The calls below run one after another, so a slow call delays the
        // ones after it.
        loadProfile(showError = cachedProfile == null)
        val emergencyContactResult = EmergencyContactApi.getEmergencyContact()
        if (emergencyContactResult.isSuccess) {
            val loadedContact = emergencyContactResult.getOrNull().orEmpty()
            emergencyContactPhone = loadedContact
            savedEmergencyContactPhone = loadedContact
            // An empty saved contact opens the editor straight away. If the fetch fails, both
            // fields stay blank, and the editor still shows because the read-only branch needs a
            // saved number.
            isEditingEmergencyContact = loadedContact.isBlank()
        }
        loadEmergencySafetyPinStatus()
        // The trust summary is fetched only for a known user id. Otherwise the card shows zero
        // counts and the "New Passenger" label.
        if (SessionManager.userId.isNotBlank()) {
            val trustResult = TripsApi.getPassengerTrustSummary(SessionManager.userId)
            if (trustResult.isSuccess) {
                trustSummary = trustResult.getOrNull()
            }
        }
    }

    // Restarts whenever the profile appears, the flag flips, the card's measured position changes
    // or the scroll range grows. Each restart cancels the running pass, so the 9-second reset
    // below only fires once these inputs stop changing. It does nothing until a profile is on
    // screen and a focus target was read from preferences.
    LaunchedEffect(profile != null, shouldAutoScrollEmergencyArea, emergencyAreaScrollTargetPx, scrollState.maxValue) {
        if (profile == null || !shouldAutoScrollEmergencyArea) return@LaunchedEffect

        // Gives the first layout pass time to report the card position through
        // onGloballyPositioned before any scroll target is computed.
        delay(350)
        // Eight passes recompute the target each time, because the card's position and the scroll
        // range keep shifting as the contact, PIN and trust cards load. When neither is known yet,
        // a pass waits 250 ms instead of scrolling, so this can wait up to 8 × 250 = 2000 ms.
        repeat(8) {
            val maxScroll = scrollState.maxValue
            // Prefers the measured card position minus the top offset, clamped to the scroll
            // range. For example, a card at 1200 px with a 242 px offset and a maxScroll of 900
            // gives 958, clamped to 900. Without a measurement, it falls back to 62% of the range:
            // a maxScroll of 2000 gives 1240.
            val target = when {
                emergencyAreaScrollTargetPx > 0 -> {
                    (emergencyAreaScrollTargetPx - emergencyAreaTopPaddingPx).coerceIn(0, maxScroll)
                }
                maxScroll > 0 -> {
                    (maxScroll * 0.62f).toInt().coerceIn(0, maxScroll)
                }
                else -> 0
            }

            if (maxScroll <= 0 && emergencyAreaScrollTargetPx <= 0) {
                delay(250)
            } else {
                scrollState.animateScrollTo(target)
            }
        }

        // Keeps the highlight and hints visible for 9 seconds after scrolling, then clears them.
        // Clearing the flag changes a key of this effect, which restarts it, and the restarted run
        // returns at the guard.
        delay(9000)
        emergencyProfileFocusTarget = ""
        shouldAutoScrollEmergencyArea = false
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ProfileBackground)
    ) {
        Column(
            modifier = Modifier.fillMaxSize()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                FilledIconButton(
                    onClick = { navController.popBackStack() },
                    modifier = Modifier.size(38.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = ProfileCardSoft,
                        contentColor = ProfileWhite
                    )
                ) {
                    Icon(Icons.Default.KeyboardArrowLeft, contentDescription = "Back")
                }
                Text(
                    text = "My Profile",
                    modifier = Modifier.padding(start = 10.dp),
                    color = ProfileWhite,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            when {
                // Branch order matters. The spinner and the error card apply only while there is
                // no profile. Once any profile exists, the body is shown even if errorMessage is
                // set.
                isLoading && profile == null -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = ProfileBlue)
                    }
                }
                errorMessage.isNotBlank() && profile == null -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(20.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Card(
                            shape = RoundedCornerShape(18.dp),
                            colors = CardDefaults.cardColors(containerColor = ProfileCardDark)
                        ) {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(
                                    text = errorMessage,
                                    color = ProfileWhite,
                                    fontSize = 13.sp
                                )
                            }
                        }
                    }
                }
                profile != null -> {
                    val currentProfile = profile
                    // Uses the trimmed status when it is non-blank, otherwise "pending". For
                    // example, "  " displays as "pending".
                    val verificationStatusText = listOfNotNull(
                        currentProfile?.verificationStatus?.trim()?.takeIf { it.isNotBlank() },
                        "pending"
                    ).first()

                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(scrollState)
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Card(
                            shape = RoundedCornerShape(18.dp),
                            colors = CardDefaults.cardColors(containerColor = ProfileCardDark)
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 16.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // A null or blank photo URL shows the placeholder circle instead
                                // of loading an image.
                                if (!profile?.profilePhotoUrl.isNullOrBlank()) {
                                    AsyncImage(
                                        model = profile?.profilePhotoUrl,
                                        contentDescription = "Passenger photo",
                                        modifier = Modifier
                                            .size(88.dp)
                                            .clip(CircleShape),
                                        contentScale = ContentScale.Crop
                                    )
                                } else {
                                    Box(
                                        modifier = Modifier
                                            .size(88.dp)
                                            .background(ProfileCardSoft, CircleShape),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text("Photo", color = ProfileMuted, fontSize = 12.sp)
                                    }
                                }
                                Spacer(modifier = Modifier.height(8.dp))
                                Text(
                                    text = profile?.fullName ?: "-",
                                    color = ProfileWhite,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }

                        TrustSummaryProfileCard(
                            title = "Passenger Rating",
                            completedTrips = trustSummary?.completedTrips ?: 0,
                            totalRatings = trustSummary?.totalRatings ?: 0,
                            positivePercent = trustSummary?.positivePercent ?: 0,
                            trustLabel = trustSummary?.trustLabel ?: "New Passenger"
                        )

                        Card(
                            shape = RoundedCornerShape(18.dp),
                            colors = CardDefaults.cardColors(containerColor = ProfileCardDark)
                        ) {
                            Column(
                                modifier = Modifier.padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                ProfileRow("Email", profile?.email)
                                ProfileRow("Phone", profile?.phone)
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    Box(modifier = Modifier.weight(1f)) {
                                        ProfileRow("ID Number", profile?.maskedIdNumber)
                                    }
                                    Box(modifier = Modifier.weight(1f)) {
                                        VerificationProfileRow("Verification", verificationStatusText)
                                    }
                                }
                            }
                        }

                        Card(
                            // Records where the emergency card sits so the auto-scroll can target it.
                            modifier = Modifier.onGloballyPositioned { coordinates ->
                                emergencyAreaScrollTargetPx =
                                    coordinates.positionInParent().y.roundToInt().coerceAtLeast(0)
                            },
                            shape = RoundedCornerShape(18.dp),
                            colors = CardDefaults.cardColors(containerColor = ProfileCardDark)
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 14.dp, vertical = 16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(
                                    text = "Emergency Contact & Cancel PIN",
                                    color = ProfileWhite,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    text = "This number is used only when you press Emergency. WhatsApp will open with a prepared safety message; you still press Send.",
                                    color = ProfileMuted,
                                    fontSize = 12.sp,
                                    lineHeight = 17.sp
                                )

                                if (savedEmergencyContactPhone.isNotBlank() && !isEditingEmergencyContact) {
                                    ProfileRow("Saved WhatsApp Number", savedEmergencyContactPhone)
                                    // Editing starts from the saved value, discarding any earlier
                                    // unsaved text.
                                    Button(
                                        onClick = {
                                            emergencyProfileFocusTarget = "emergency_contact"
                                            emergencyContactPhone = savedEmergencyContactPhone
                                            isEditingEmergencyContact = true
                                            emergencyStatusMessage = ""
                                        },
                                        modifier = Modifier.fillMaxWidth(),
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = ProfileCardSoft,
                                            contentColor = ProfileWhite
                                        ),
                                        shape = RoundedCornerShape(16.dp),
                                        border = if (emergencyProfileFocusTarget == "emergency_contact") {
                                            BorderStroke(2.dp, ProfileBlue.copy(alpha = 0.96f))
                                        } else {
                                            null
                                        }
                                    ) {
                                        Text("Edit Emergency Contact")
                                    }
                                    if (emergencyProfileFocusTarget == "emergency_contact") {
                                        Text(
                                            text = "Tap Edit Emergency Contact to update this number.",
                                            color = ProfileBlue,
                                            fontSize = 12.sp
                                        )
                                    }
                                } else {
                                    OutlinedTextField(
                                        value = emergencyContactPhone,
                                        onValueChange = {
                                            emergencyContactPhone = it
                                        },
                                        modifier = Modifier.fillMaxWidth(),
                                        singleLine = true,
                                        label = { Text("WhatsApp Number") }
                                    )
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.Top
                                    ) {
                                        // Cancel is offered only when there is a saved number to
                                        // go back to. A first-time entry has nothing to revert to.
                                        if (savedEmergencyContactPhone.isNotBlank()) {
                                            Button(
                                                onClick = {
                                                    emergencyContactPhone = savedEmergencyContactPhone
                                                    isEditingEmergencyContact = false
                                                    emergencyStatusMessage = ""
                                                },
                                                modifier = Modifier.weight(1f),
                                                enabled = !isSavingEmergencyContact,
                                                shape = RoundedCornerShape(16.dp),
                                                colors = ButtonDefaults.buttonColors(
                                                    containerColor = ProfileCardSoft,
                                                    contentColor = ProfileWhite
                                                )
                                            ) {
                                                Text("Cancel")
                                            }
                                        }
                                        // Save only validates and opens the confirmation dialog;
                                        // the request is sent from the dialog. Whitespace-only
                                        // input counts as blank.
                                        Button(
                                            onClick = {
                                                if (!isSavingEmergencyContact) {
                                                    if (emergencyContactPhone.isBlank()) {
                                                        emergencyStatusMessage = "Enter a WhatsApp number."
                                                    } else {
                                                        emergencyStatusMessage = ""
                                                        showConfirmEmergencyContactDialog = true
                                                    }
                                                }
                                            },
                                            modifier = Modifier.weight(1f),
                                            enabled = !isSavingEmergencyContact,
                                            shape = RoundedCornerShape(16.dp),
                                            colors = ButtonDefaults.buttonColors(
                                                containerColor = if (emergencyProfileFocusTarget == "emergency_contact") {
                                                    ProfileBlue
                                                } else {
                                                    ProfileCardSoft
                                                },
                                                contentColor = ProfileWhite
                                            )
                                        ) {
                                            Text(if (isSavingEmergencyContact) "Saving..." else "Save")
                                        }
                                    }
                                    if (emergencyProfileFocusTarget == "emergency_contact") {
                                        Text(
                                            text = "Enter the WhatsApp number and tap Save.",
                                            color = ProfileBlue,
                                            fontSize = 12.sp
                                        )
                                    }
                                }

                                if (emergencyStatusMessage.isNotBlank()) {
                                    Text(text = emergencyStatusMessage, color = ProfileMuted, fontSize = 12.sp)
                                }

                                // Every keystroke in a PIN field clears the last status message,
                                // so an old error does not sit beside new input.
                                EmergencyCancelPinInlineEditor(
                                    hasEmergencyCancelPin = hasEmergencyCancelPin,
                                    isEditingEmergencyPin = isEditingEmergencyPin,
                                    currentEmergencyCancelPin = currentEmergencyCancelPin,
                                    onCurrentEmergencyCancelPinChange = {
                                        currentEmergencyCancelPin = it
                                        safetyPinStatusMessage = ""
                                    },
                                    emergencyCancelPin = emergencyCancelPin,
                                    onEmergencyCancelPinChange = {
                                        emergencyCancelPin = it
                                        safetyPinStatusMessage = ""
                                    },
                                    confirmEmergencyCancelPin = confirmEmergencyCancelPin,
                                    onConfirmEmergencyCancelPinChange = {
                                        confirmEmergencyCancelPin = it
                                        safetyPinStatusMessage = ""
                                    },
                                    statusMessage = safetyPinStatusMessage,
                                    isLoadingSafetyPins = isLoadingSafetyPins,
                                    isSubmitting = isSavingSafetyPins,
                                    isHighlighted = emergencyProfileFocusTarget == "emergency_pin" && !isEditingEmergencyPin,
                                    onChangeEmergencyCancelPin = {
                                        emergencyProfileFocusTarget = ""
                                        isEditingEmergencyPin = true
                                        currentEmergencyCancelPin = ""
                                        emergencyCancelPin = ""
                                        confirmEmergencyCancelPin = ""
                                        safetyPinStatusMessage = ""
                                    },
                                    onClearEmergencyCancelPinForm = {
                                        currentEmergencyCancelPin = ""
                                        emergencyCancelPin = ""
                                        confirmEmergencyCancelPin = ""
                                        safetyPinStatusMessage = ""
                                        isEditingEmergencyPin = false
                                    },
                                    onSaveEmergencyCancelPin = {
                                        coroutineScope.launch {
                                            // Guards against repeated taps and against saving
                                            // while the PIN status is still loading. The button is
                                            // disabled too, but this runs inside the launched
                                            // coroutine.
                                            if (isSavingSafetyPins || isLoadingSafetyPins) {
                                                return@launch
                                            }
                                            safetyPinStatusMessage = ""
                                            isSavingSafetyPins = true
                                            // All three values are trimmed before sending, so
                                            // spaces around a PIN are never part of it.
                                            val result = EmergencyPinApi.updatePinSettings(
                                                currentPin = currentEmergencyCancelPin.trim(),
                                                newPin = emergencyCancelPin.trim(),
                                                confirmPin = confirmEmergencyCancelPin.trim()
                                            )
                                            // The saving flag is reset before the result is
                                            // checked, so both paths re-enable the form.
                                            isSavingSafetyPins = false
                                            if (result.isSuccess) {
                                                currentEmergencyCancelPin = ""
                                                emergencyCancelPin = ""
                                                confirmEmergencyCancelPin = ""
                                                isEditingEmergencyPin = false
                                                // After a first successful save, the next edit will
                                                // require the current PIN.
                                                hasEmergencyCancelPin = true
                                                safetyPinStatusMessage = "Cancellation PIN saved successfully."
                                            } else {
                                                safetyPinStatusMessage = result.exceptionOrNull()?.message
                                                    ?: "Failed to save cancellation PIN."
                                            }
                                        }
                                    }
                                )
                            }
                        }

                        Card(
                            shape = RoundedCornerShape(18.dp),
                            colors = CardDefaults.cardColors(containerColor = ProfileCardDark)
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 14.dp, vertical = 16.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                Text(
                                    text = "Need help with your account?",
                                    color = ProfileWhite,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    text = "Contact Dial-A-Trip support for profile or verification assistance.",
                                    color = ProfileMuted,
                                    fontSize = 12.sp
                                )
                                Spacer(modifier = Modifier.height(6.dp))
                                // ACTION_DIAL opens the dialer with the number filled in but does
                                // not place the call.
                                TextButton(
                                    onClick = {
                                        val intent = android.content.Intent(
                                            android.content.Intent.ACTION_DIAL,
                                            android.net.Uri.parse("tel:0100000000")
                                        )
                                        context.startActivity(intent)
                                    }
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.Phone,
                                        contentDescription = "Call support",
                                        tint = ProfileBlue,
                                        modifier = Modifier.size(18.dp)
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    Text("Call Support")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    if (showConfirmEmergencyContactDialog) {
        AlertDialog(
            onDismissRequest = { showConfirmEmergencyContactDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        coroutineScope.launch {
                            // A second confirm tap while a save is in flight only reports progress
                            // and starts no second request.
                            if (isSavingEmergencyContact) {
                                emergencyStatusMessage = "Saving..."
                                return@launch
                            }
                            emergencyStatusMessage = ""
                            isSavingEmergencyContact = true
                            val result = EmergencyContactApi.updateEmergencyContact(
                                emergencyContactPhone.trim()
                            )
                            isSavingEmergencyContact = false
                            if (result.isSuccess) {
                                showConfirmEmergencyContactDialog = false
                                // The trimmed number becomes both the field value and the saved
                                // value, matching what was sent.
                                emergencyContactPhone = emergencyContactPhone.trim()
                                savedEmergencyContactPhone = emergencyContactPhone
                                isEditingEmergencyContact = false
                                emergencyStatusMessage = "WhatsApp number saved successfully."
                            } else {
                                // The dialog closes on failure as well. The error shows under the
                                // still-open editor, so the user can correct the number and
                                // confirm again.
                                showConfirmEmergencyContactDialog = false
                                emergencyStatusMessage = result.exceptionOrNull()?.message
                                    ?: "Failed to save WhatsApp number."
                            }
                        }
                    }
                ) {
                    Text("Save to Profile")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirmEmergencyContactDialog = false }) {
                    Text("Edit")
                }
            },
            title = { Text("Confirm Emergency WhatsApp Number") },
            text = {
                Text(
                    "Please confirm this WhatsApp number is correct:\n\n" +
                        emergencyContactPhone.trim() +
                        "\n\nThis contact may receive your safety alert and emergency tracking details when you press Emergency. Dial-A-Trip is not an emergency service. If you are in immediate danger, contact 112, 10111 or your local emergency service."
                )
            }
        )
    }
}

/**
 * A null value is shown as "-". Long values are cut at two lines with an ellipsis.
 */
@Composable
private fun ProfileRow(label: String, value: String?) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = label, color = ProfileMuted, fontSize = 11.sp)
        Text(
            text = value ?: "-",
            color = ProfileWhite,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Takes a non-null value. Unlike ProfileRow, it uses visible overflow instead of an ellipsis.
 */
@Composable
private fun VerificationProfileRow(label: String, value: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(text = label, color = ProfileMuted, fontSize = 11.sp)
        Text(
            text = value,
            color = ProfileWhite,
            fontSize = 12.sp,
            maxLines = 2,
            overflow = TextOverflow.Visible,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Shows the counts as given. The caller substitutes zeros and a default label when no summary is
 * loaded.
 */
@Composable
private fun TrustSummaryProfileCard(
    title: String,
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
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, color = ProfileWhite)
            Text(
                trustLabel,
                color = ProfileBlue,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "Based on $completedTrips completed ride(s), $totalRatings passenger rating(s), and $positivePercent% positive rating.",
                color = ProfileMuted,
                fontSize = 12.sp
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text("Completed trips: $completedTrips", color = ProfileWhite, fontSize = 12.sp)
                Text("Ratings: $totalRatings", color = ProfileWhite, fontSize = 12.sp)
                Text("Positive: $positivePercent%", color = ProfileWhite, fontSize = 12.sp)
            }
        }
    }
}

/**
 * A stateless editor whose values and callbacks all belong to the caller. It only decides which
 * mode to show and when saving is allowed.
 */
@Composable
private fun EmergencyCancelPinInlineEditor(
    hasEmergencyCancelPin: Boolean,
    isEditingEmergencyPin: Boolean,
    currentEmergencyCancelPin: String,
    onCurrentEmergencyCancelPinChange: (String) -> Unit,
    emergencyCancelPin: String,
    onEmergencyCancelPinChange: (String) -> Unit,
    confirmEmergencyCancelPin: String,
    onConfirmEmergencyCancelPinChange: (String) -> Unit,
    statusMessage: String,
    isLoadingSafetyPins: Boolean,
    isSubmitting: Boolean,
    isHighlighted: Boolean,
    onChangeEmergencyCancelPin: () -> Unit,
    onClearEmergencyCancelPinForm: () -> Unit,
    onSaveEmergencyCancelPin: () -> Unit
) {
    // The length check trims, but the equality check compares the raw text. For example, "1234 "
    // and "1234" keep the button disabled, even though both are trimmed to the same value when
    // sent.
    val canConfirmPin = emergencyCancelPin.trim().length >= 4 &&
        emergencyCancelPin == confirmEmergencyCancelPin

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(ProfileCardSoft.copy(alpha = 0.32f), RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            text = "Emergency cancellation PIN",
            color = ProfileWhite,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            text = "You will need this PIN if you later need to cancel an emergency alert from the desktop app or an authorised recovery session.",
            color = ProfileMuted,
            fontSize = 12.sp
        )

        // Loading wins over everything else. A saved PIN that is not being edited shows only the
        // Change button. Every other state shows the form, including when no PIN exists yet.
        when {
            isLoadingSafetyPins -> {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = ProfileBlue)
            }
            hasEmergencyCancelPin && !isEditingEmergencyPin -> {
                Button(
                    onClick = onChangeEmergencyCancelPin,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ProfileCardSoft,
                        contentColor = ProfileWhite
                    ),
                    border = if (isHighlighted) BorderStroke(2.dp, ProfileBlue) else null
                ) {
                    Text("Change PIN")
                }
            }
            else -> {
                // Clear is offered when there is a saved PIN to return to, or anything typed or
                // shown to wipe. Clearing ends edit mode, so with a saved PIN the view returns to
                // the Change button; without one, the empty form stays.
                val showClearPinButton = hasEmergencyCancelPin || currentEmergencyCancelPin.isNotBlank() || emergencyCancelPin.isNotBlank() || confirmEmergencyCancelPin.isNotBlank() || statusMessage.isNotBlank()

                // The current PIN is asked for only when one is already saved. Otherwise the
                // current PIN is sent as an empty string.
                if (hasEmergencyCancelPin) {
                    OutlinedTextField(
                        value = currentEmergencyCancelPin,
                        onValueChange = onCurrentEmergencyCancelPinChange,
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("Current PIN") },
                        visualTransformation = PasswordVisualTransformation()
                    )
                }
                OutlinedTextField(
                    value = emergencyCancelPin,
                    onValueChange = onEmergencyCancelPinChange,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text(if (hasEmergencyCancelPin) "New PIN" else "PIN") },
                    visualTransformation = PasswordVisualTransformation()
                )
                OutlinedTextField(
                    value = confirmEmergencyCancelPin,
                    onValueChange = onConfirmEmergencyCancelPinChange,
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("Confirm PIN") },
                    visualTransformation = PasswordVisualTransformation()
                )

                // Saving needs a PIN of at least 4 trimmed characters that matches its
                // confirmation, and no save in progress.
                Button(
                    onClick = onSaveEmergencyCancelPin,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting && canConfirmPin,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ProfileBlue,
                        contentColor = ProfileCardDark
                    )
                ) {
                    Text(
                        if (hasEmergencyCancelPin) "Confirm New PIN" else "Confirm PIN"
                    )
                }

                if (showClearPinButton) {
                    OutlinedButton(
                        onClick = onClearEmergencyCancelPinForm,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isSubmitting,
                    ) {
                        Text("Clear")
                    }
                }
            }
        }

        // The status message is shown in every mode, including while the PIN status is loading.
        if (statusMessage.isNotBlank()) {
            Text(text = statusMessage, color = ProfileMuted, fontSize = 12.sp)
        }
    }
}
