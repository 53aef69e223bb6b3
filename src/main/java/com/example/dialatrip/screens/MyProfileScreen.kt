/*
 * Renders the passenger's profile screen and lets the passenger edit an emergency WhatsApp contact
 * and an Emergency Cancel PIN. On entering composition, one LaunchedEffect does the following in
 * order: it reads a one-shot focus hint from shared preferences, shows any cached profile from
 * SessionManager at once, and then awaits the network profile, the emergency contact, the PIN
 * status and the trust summary, one after another. Results go into remembered MutableState holders
 * that the layout reads. A second effect scrolls to the emergency card when a hint was found.
 * Fetched profiles are re-encoded to JSON and cached, so a later visit can skip the spinner.
 */
package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.example.dialatrip.EmergencyContactApi
import com.example.dialatrip.EmergencyPinApi
import com.example.dialatrip.EmergencySafetyPinSetupApi
import com.example.dialatrip.ErrorLoggerApi
import com.example.dialatrip.PassengerProfileApi
import com.example.dialatrip.R
import com.example.dialatrip.SessionManager
import com.example.dialatrip.TripsApi
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Preferences file and key for a one-shot focus hint. A stored value equal to one of the two
 * target constants below picks which part of the emergency card is highlighted, and it also turns
 * on the auto-scroll to that card.
 */
private const val PROFILE_FOCUS_PREFS = "dialatrip_profile_focus"
private const val PROFILE_FOCUS_TARGET_KEY = "focus_target"
private const val PROFILE_FOCUS_EMERGENCY_PIN = "emergency_pin"
private const val PROFILE_FOCUS_EMERGENCY_CONTACT = "emergency_contact"
/**
 * Screen palette as ARGB literals, shared by every composable in this file.
 */
private val ProfileBackground = Color(0xFF10141C)
private val ProfileCardDark = Color(0xFF1A1E28)
private val ProfileCardSoft = Color(0xFF222735)
private val ProfileBlue = Color(0xFF3AA0FF)
private val ProfileWhite = Color.White
private val ProfileMuted = Color(0xFFB8C0D4)
/**
 * Decoder for the cached profile. ignoreUnknownKeys lets JSON that carries extra fields still
 * decode, rather than throwing and being turned into a null cache by loadCachedProfile's
 * runCatching.
 */
private val profileCacheJson = Json { ignoreUnknownKeys = true }

// Keeps the first six and last two digits visible and masks the rest.
private fun maskIdNumber(id: String?): String {
    // Non-digits are dropped first. For "1234567890123" (13 digits) this keeps "123456", hides 5
    // digits and ends with "23", giving "123456*****23".
    val digits = id.orEmpty().filter { it.isDigit() }
    // With fewer than eight digits, six visible plus two visible cannot both fit, so the digits
    // come back as they are: "12-34" yields "1234". A null id or an id with no digits yields "-".
    if (digits.length < 8) return digits.ifBlank { "-" }

    val first = digits.take(6)
    val last = digits.takeLast(2)
    // Exactly eight digits gives zero stars, so all eight digits show.
    val hiddenCount = (digits.length - 8).coerceAtLeast(0)
    val hiddenMiddle = "*".repeat(hiddenCount)
    return "$first$hiddenMiddle$last"
}

/**
 * Returns the first rule that fails as a user-facing message, or null when the change is
 * acceptable. The screen shows that message as the PIN status and stops before any server call.
 * Every input is trimmed first, so surrounding spaces never count toward the 4-to-6 length. Rules
 * are checked in the order of the when, so a blank current PIN is reported before any problem with
 * the new one.
 */
internal fun validateEmergencyCancelPinChange(
    currentPin: String,
    newPin: String,
    confirmNewPin: String,
    hasExistingPin: Boolean
): String? {
    val current = currentPin.trim()
    val new = newPin.trim()
    val confirm = confirmNewPin.trim()

    return when {
        // The current-PIN rules apply only when a PIN is already stored. For a first-time setup,
        // the current field is not checked even if it holds text.
        hasExistingPin && current.isBlank() ->
            "Enter your current Emergency Cancel PIN"

        // Length is measured after trimming. Char::isDigit accepts any Unicode digit character,
        // not only ASCII 0 to 9.
        hasExistingPin && (current.length !in 4..6 || !current.all(Char::isDigit)) ->
            "Current Emergency Cancel PIN must be 4 to 6 digits"

        new.isBlank() ->
            "Enter new Emergency Cancel PIN"

        new.length !in 4..6 || !new.all(Char::isDigit) ->
            "Emergency Cancel PIN must be 4 to 6 digits"

        confirm.isBlank() ->
            "Confirm new Emergency Cancel PIN"

        // Both values are compared after trimming, so "1234 " and "1234" count as a match.
        new != confirm ->
            "Emergency Cancel PINs do not match"

        // Reached only once the new PIN and its confirmation agree. It rejects re-entering the
        // stored PIN as the new one.
        hasExistingPin && current == new ->
            "New Emergency Cancel PIN cannot match the current PIN"

        // Rejects palindromes such as "1221" or "12321", because a palindrome reads the same when
        // entered backwards, and the editor text gives a reversed PIN its own effect. "1234"
        // passes because its reverse, "4321", differs.
        new == new.reversed() ->
            "Choose a PIN that is different when reversed"

        else -> null
    }
}

/**
 * Converts the API profile into the serializable display model that is both shown and cached.
 * Blank name parts are dropped before joining. A first name with a blank surname gives just the
 * first name with no trailing space, and two blank parts give "-". The ID number is masked here,
 * so only the masked form ever reaches the cache.
 */
private fun PassengerProfileApi.PassengerProfile.toCachedDisplay(): CachedPassengerProfileDisplay =
    CachedPassengerProfileDisplay(
        fullName = listOfNotNull(firstName?.takeIf { it.isNotBlank() }, surname?.takeIf { it.isNotBlank() })
            .joinToString(" ")
            .ifBlank { "-" },
        email = email,
        phone = phoneNumber,
        maskedIdNumber = maskIdNumber(idNumber),
        verificationStatus = verificationStatus,
        profilePhotoUrl = profilePhotoUrl
    )

/**
 * Returns null for a missing cache, a blank cache, or JSON that fails to decode. In each case the
 * screen falls back to the spinner and the network load rather than crashing.
 */
private fun loadCachedProfile(context: Context): CachedPassengerProfileDisplay? {
    val cachedJson = SessionManager.getCachedProfileJson(context).orEmpty()
    if (cachedJson.isBlank()) return null

    return runCatching {
        profileCacheJson.decodeFromString<CachedPassengerProfileDisplay>(cachedJson)
    }.getOrNull()
}

/**
 * An encoding failure is swallowed and nothing is written, so any older cached JSON stays in
 * place.
 */
private fun saveCachedProfile(
    context: Context,
    display: CachedPassengerProfileDisplay
) {
    val payload = runCatching {
        profileCacheJson.encodeToString(display)
    }.getOrNull() ?: return

    SessionManager.saveCachedProfileJson(context, payload)
}

/**
 * Fetches the passenger profile by the session's user id and email, and writes the outcome into
 * three holders owned by the screen. A profile already on screen is kept when the fetch fails or
 * finds nothing. The message is set only when nothing is shown, so the error card never replaces
 * cached data. Both the success and the failure branch end by clearing loading.
 */
private suspend fun loadProfile(
    context: Context,
    cachedProfile: MutableState<CachedPassengerProfileDisplay?>,
    profileMessage: MutableState<String>,
    loading: MutableState<Boolean>,
    forceRefresh: Boolean = false
) {
    // Reloads the session so that userId and userEmail match what is stored. The fetch still goes
    // ahead when only one of the two is blank.
    SessionManager.loadSession(context)
    val userId = SessionManager.userId
    val email = SessionManager.userEmail

    // No identity at all: the shown profile is cleared so that the layout's error branch can
    // display this message.
    if (userId.isBlank() && email.isBlank()) {
        cachedProfile.value = null
        profileMessage.value = "No active session found"
        loading.value = false
        return
    }

    // loading is raised only on request. The first load relies on the holder starting at true, or
    // on a cached profile having already cleared it.
    if (forceRefresh) {
        loading.value = true
    }

    // A stale message is cleared only when no profile is shown. With a profile present the message
    // is not rendered anyway, because the layout's error branch requires profile == null.
    if (cachedProfile.value == null) {
        profileMessage.value = ""
    }

    // The result is a Result, so a successful call returning no profile and a failed call are
    // handled in separate branches.
    PassengerProfileApi.getPassengerProfile(userId, email)
        .onSuccess { profile ->
            if (profile == null) {
                if (cachedProfile.value == null) {
                    profileMessage.value = "Profile not found"
                }
            } else {
                // The fresh display replaces whatever cached data was on screen, and it is written
                // back to the cache for the next visit.
                val display = profile.toCachedDisplay()
                cachedProfile.value = display
                profileMessage.value = ""
                saveCachedProfile(context, display)
            }
            loading.value = false
        }
        .onFailure { error ->
            ErrorLoggerApi.logError(
                screenName = "MyProfileScreen",
                actionName = "load_passenger_profile",
                errorMessage = error.message ?: error::class.java.simpleName,
                errorDetails = ErrorLoggerApi.buildDetails(
                    "user_id" to userId,
                    "email" to email
                )
            )
            // The error text is shown only when nothing else is on screen, and a fixed text is
            // used if the exception has no message.
            if (cachedProfile.value == null) {
                profileMessage.value = error.message ?: "Failed to load profile"
            }
            loading.value = false
        }
}

/**
 * Asks the server whether a cancel PIN exists. pinLoading is raised around the call, so the editor
 * shows "Checking..." in the meantime. On failure, hasCancelPin keeps its previous value and only
 * the message changes.
 */
private suspend fun loadEmergencySafetyPinStatus(
    pinLoading: MutableState<Boolean>,
    hasCancelPin: MutableState<Boolean>,
    pinMessage: MutableState<String>
) {
    pinLoading.value = true
    EmergencySafetyPinSetupApi.getStatus()
        .onSuccess { status ->
            hasCancelPin.value = status.hasCancelPin
            pinMessage.value = ""
        }
        .onFailure { error ->
            ErrorLoggerApi.logError(
                screenName = "MyProfileScreen",
                actionName = "load_emergency_pin_status",
                errorMessage = error.message ?: error::class.java.simpleName
            )
            pinMessage.value = error.message ?: "Could not load emergency PIN status"
        }
    // Runs after whichever branch ran, so the loading flag is cleared on success and on failure
    // alike.
    pinLoading.value = false
}

/**
 * Composes the whole profile screen and owns all of its state. Most state is kept twice over: as a
 * named MutableState holder and as a delegated var. The helper functions and the click and filter
 * factories, such as BeginEmergencyContactEdit, take the holder itself and write through it, while
 * the layout reads the var. navController is used only to pop back.
 */
@Composable
fun MyProfileScreen(navController: NavController) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Starts true, so the spinner shows until either the cached profile or the network load clears
    // it.
    val isLoadingState = remember { mutableStateOf(true) }
    var isLoading by isLoadingState
    val profileState = remember {
        mutableStateOf<CachedPassengerProfileDisplay?>(null)
    }
    var profile by profileState
    val errorMessageState = remember { mutableStateOf("") }
    var errorMessage by errorMessageState
    val emergencyContactPhoneState = remember { mutableStateOf("") }
    var emergencyContactPhone by emergencyContactPhoneState
    // The number last confirmed by the server, while emergencyContactPhone is the editable copy.
    // Together with the edit flag, it decides between the read-only row and the text field.
    val savedEmergencyContactPhoneState = remember { mutableStateOf("") }
    var savedEmergencyContactPhone by savedEmergencyContactPhoneState
    val isEditingEmergencyContactState = remember { mutableStateOf(false) }
    var isEditingEmergencyContact by isEditingEmergencyContactState
    val showConfirmEmergencyContactDialogState = remember { mutableStateOf(false) }
    var showConfirmEmergencyContactDialog by showConfirmEmergencyContactDialogState
    val emergencyStatusMessageState = remember { mutableStateOf("") }
    var emergencyStatusMessage by emergencyStatusMessageState
    val isSavingEmergencyContactState = remember { mutableStateOf(false) }
    var isSavingEmergencyContact by isSavingEmergencyContactState
    val hasEmergencyCancelPinState = remember { mutableStateOf(false) }
    var hasEmergencyCancelPin by hasEmergencyCancelPinState
    val isEditingEmergencyPinState = remember { mutableStateOf(false) }
    var isEditingEmergencyPin by isEditingEmergencyPinState
    val currentEmergencyCancelPinState = remember { mutableStateOf("") }
    var currentEmergencyCancelPin by currentEmergencyCancelPinState
    val emergencyCancelPinState = remember { mutableStateOf("") }
    var emergencyCancelPin by emergencyCancelPinState
    val confirmEmergencyCancelPinState = remember { mutableStateOf("") }
    var confirmEmergencyCancelPin by confirmEmergencyCancelPinState
    val safetyPinStatusMessageState = remember { mutableStateOf("") }
    var safetyPinStatusMessage by safetyPinStatusMessageState
    val isLoadingSafetyPinsState = remember { mutableStateOf(false) }
    var isLoadingSafetyPins by isLoadingSafetyPinsState
    // isSavingSafetyPins and trustSummary are changed only inside this composable, so they use
    // plain delegated state without a separate holder.
    var isSavingSafetyPins by remember { mutableStateOf(false) }
    var trustSummary by remember { mutableStateOf<TripsApi.PassengerTrustSummary?>(null) }
    // Either empty or one of the two focus constants. It drives the blue borders, the blue hint
    // texts and the filled Save colour, and the scroll effect clears it nine seconds after
    // scrolling.
    val emergencyProfileFocusTargetState = remember { mutableStateOf("") }
    var emergencyProfileFocusTarget by emergencyProfileFocusTargetState
    var shouldAutoScrollEmergencyArea by remember { mutableStateOf(false) }
    // The emergency card's vertical offset within its parent column, in pixels. It stays 0 until
    // the card has been laid out, and 0 makes the scroll effect fall back to a proportional guess.
    var emergencyAreaScrollTargetPx by remember { mutableStateOf(0) }
    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    // Margin left above the card when scrolling to it, so the card lands a little below the top of
    // the viewport. At density 3 this is 264 px.
    val emergencyAreaTopPaddingPx = with(density) { 88.dp.roundToPx() }

    // Runs once when the screen enters composition. Every call below is awaited in turn in this
    // one coroutine, and all of them are cancelled if the screen leaves composition.
    LaunchedEffect(Unit) {
        val prefs = context.getSharedPreferences(PROFILE_FOCUS_PREFS, Context.MODE_PRIVATE)
        val focusTarget = prefs.getString(PROFILE_FOCUS_TARGET_KEY, "").orEmpty()
        // Only the two known targets are acted on. Any other stored value is ignored and left in
        // the preferences.
        if (focusTarget == PROFILE_FOCUS_EMERGENCY_CONTACT || focusTarget == PROFILE_FOCUS_EMERGENCY_PIN) {
            emergencyProfileFocusTarget = focusTarget
            shouldAutoScrollEmergencyArea = true
            // The key is removed right after it is read, so the highlight and the scroll do not
            // come back on later visits.
            context.getSharedPreferences(PROFILE_FOCUS_PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(PROFILE_FOCUS_TARGET_KEY)
                .apply()
        }

        // The session is loaded first, because the contact and trust calls below read its user id.
        // A cached profile is shown at once and hides the spinner while the network profile loads.
        SessionManager.loadSession(context)
        val cachedProfile = loadCachedProfile(context)
        if (cachedProfile != null) {
            profile = cachedProfile
            isLoading = false
        }
        // A failure sets errorMessage only when no profile is shown. The calls below run one after
        // another, so a slow call delays the ones after it.
        loadProfile(context, profileState, errorMessageState, isLoadingState)
        // If this fails, the contact fields keep their empty defaults. With no saved number, the
        // layout then shows the edit field.
        val emergencyContactResult = EmergencyContactApi.getEmergencyContact()
        if (emergencyContactResult.isSuccess) {
            val loadedContact = emergencyContactResult.getOrNull().orEmpty()
            emergencyContactPhone = loadedContact
            savedEmergencyContactPhone = loadedContact
            // A blank stored contact opens straight into edit mode. A saved one shows the
            // read-only row with an Edit button.
            isEditingEmergencyContact = loadedContact.isBlank()
        }
        loadEmergencySafetyPinStatus(isLoadingSafetyPinsState, hasEmergencyCancelPinState, safetyPinStatusMessageState)
        // userId can be blank when the session is identified by email alone. The trust card then
        // keeps its default values.
        if (SessionManager.userId.isNotBlank()) {
            val trustResult = TripsApi.getPassengerTrustSummary(SessionManager.userId)
            if (trustResult.isSuccess) {
                trustSummary = trustResult.getOrNull()
            }
        }
    }

    // Restarts whenever a key changes: the profile appearing, the flag, the measured card offset
    // or the scroll range, since each of these can move the right target. A restart cancels the
    // running attempt, including its nine-second wait. Once the flag is cleared, later restarts
    // return at once.
    LaunchedEffect(profile != null, shouldAutoScrollEmergencyArea, emergencyAreaScrollTargetPx, scrollState.maxValue) {
        if (profile == null || !shouldAutoScrollEmergencyArea) return@LaunchedEffect

        // Gives the layout time to settle before the first scroll attempt.
        delay(350)
        // Each of the eight passes re-reads maxValue, because content below may still be growing.
        // A pass either animates to the current target or, when nothing is measurable yet, waits
        // 250 ms.
        repeat(8) {
            val maxScroll = scrollState.maxValue
            // The measured card offset minus the margin is preferred. For example, a card at 1200
            // px with a 264 px margin and a maxValue of 1500 gives 936. Without a measurement it
            // guesses 62% of the range, so 1500 gives 930.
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

        // Keeps the highlight on screen for nine seconds after scrolling. It then clears both the
        // target and the flag, which stops further scrolling.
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
            // The top bar sits outside the scrolling column, so it stays fixed while the content
            // scrolls. statusBarsPadding keeps it clear of the system status bar.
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
                // Branch order matters, because a shown profile always wins: the spinner and the
                // error card appear only while profile is null. With a null profile, an empty
                // message and loading false, nothing is drawn below the top bar.
                isLoading && profile == null -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(color = ProfileBlue)
                    }
                }
                // Reached when a message is set and no profile exists. This happens when there is
                // no session, or when a first load without a cache fails or finds no profile.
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
                    // Uses the trimmed status if it is not blank, and otherwise "pending".
                    // listOfNotNull drops the null entry, and first() takes the earliest entry
                    // that remains.
                    val verificationStatusText = listOfNotNull(
                        profile?.verificationStatus?.trim()?.takeIf { it.isNotBlank() },
                        "pending"
                    ).first()

                    // This is the column that scrollState drives, so the auto-scroll targets and
                    // the card offset below both refer to its content.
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
                                // Only a non-blank URL is passed to AsyncImage. Otherwise a grey
                                // circle labelled Photo is drawn at the same 88dp size, so the
                                // layout does not shift.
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

                        // Until the trust summary arrives, or if it never does, the card shows
                        // zeros and New Passenger. The feedback line shows its no-ratings text
                        // because totalRatings is 0.
                        TrustSummaryProfileCard(
                            label = "Passenger Rating",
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
                                // The two weighted boxes split the row in half, so ID number and
                                // verification sit side by side, each with half the width.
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

                                // The read-only view is shown only when a number is saved and not
                                // being edited. Every other case, including a first visit with
                                // nothing saved, shows the text field.
                                if (savedEmergencyContactPhone.isNotBlank() && !isEditingEmergencyContact) {
                                    ProfileRow("Saved WhatsApp Number", savedEmergencyContactPhone)
                                    // The click handler is built from the state holders, so it can
                                    // read and update the focus hint, both phone copies, the edit
                                    // flag and the message directly.
                                    Button(
                                        onClick = BeginEmergencyContactEdit(
                                            emergencyProfileFocusTargetState,
                                            savedEmergencyContactPhoneState,
                                            emergencyContactPhoneState,
                                            isEditingEmergencyContactState,
                                            emergencyStatusMessageState
                                        ),
                                        modifier = Modifier.fillMaxWidth(),
                                        colors = ButtonDefaults.buttonColors(
                                            containerColor = ProfileCardSoft,
                                            contentColor = ProfileWhite
                                        ),
                                        shape = RoundedCornerShape(16.dp),
                                        border = if (emergencyProfileFocusTarget == PROFILE_FOCUS_EMERGENCY_CONTACT) {
                                            BorderStroke(2.dp, ProfileBlue.copy(alpha = 0.96f))
                                        } else {
                                            null
                                        }
                                    ) {
                                        Text("Edit Emergency Contact")
                                    }
                                    // The guidance text appears only while the contact focus hint
                                    // is active, which is until the scroll effect clears it nine
                                    // seconds after scrolling.
                                    if (emergencyProfileFocusTarget == PROFILE_FOCUS_EMERGENCY_CONTACT) {
                                        Text(
                                            text = "Tap Edit Emergency Contact to update this number.",
                                            color = ProfileBlue,
                                            fontSize = 12.sp
                                        )
                                    }
                                } else {
                                    // Each edit is passed to the handler built from the phone
                                    // holder. The field displays whatever that holder contains.
                                    OutlinedTextField(
                                        value = emergencyContactPhone,
                                        onValueChange = EmergencyPhoneFilter(emergencyContactPhoneState),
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
                                        // go back to. On a first setup, only Save is shown.
                                        if (savedEmergencyContactPhone.isNotBlank()) {
                                            Button(
                                                onClick = CancelEmergencyContactEdit(
                                                    savedEmergencyContactPhoneState,
                                                    emergencyContactPhoneState,
                                                    isEditingEmergencyContactState,
                                                    emergencyStatusMessageState
                                                ),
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
                                        // Save is built with the dialog flag holder. The server
                                        // write in this file happens from the dialog's confirm
                                        // button further down, not from this button.
                                        Button(
                                            onClick = SaveEmergencyContactClick(
                                                isSavingEmergencyContactState,
                                                emergencyContactPhoneState,
                                                emergencyStatusMessageState,
                                                showConfirmEmergencyContactDialogState
                                            ),
                                            modifier = Modifier.weight(1f),
                                            enabled = !isSavingEmergencyContact,
                                            shape = RoundedCornerShape(16.dp),
                                            colors = ButtonDefaults.buttonColors(
                                                containerColor = if (emergencyProfileFocusTarget == PROFILE_FOCUS_EMERGENCY_CONTACT) {
                                                    ProfileBlue
                                                } else {
                                                    ProfileCardSoft
                                                },
                                                contentColor = ProfileWhite
                                            )
                                        ) {
                                            // The label composable is built from the saving-flag
                                            // holder and invoked inside the button's content.
                                            with(SaveEmergencyContactLabel(isSavingEmergencyContactState)) { invoke() }
                                        }
                                    }
                                    if (emergencyProfileFocusTarget == PROFILE_FOCUS_EMERGENCY_CONTACT) {
                                        Text(
                                            text = "Enter the WhatsApp number and tap Save.",
                                            color = ProfileBlue,
                                            fontSize = 12.sp
                                        )
                                    }
                                }

                                // Holds the outcome of saving the contact, and is shown under
                                // whichever view is active.
                                if (emergencyStatusMessage.isNotBlank()) {
                                    Text(text = emergencyStatusMessage, color = ProfileMuted, fontSize = 12.sp)
                                }

                                // The PIN editor receives plain values and callbacks. The
                                // factories bind the change and edit callbacks to this screen's
                                // holders, and onSave below holds the validation and the server
                                // call.
                                EmergencyCancelPinInlineEditor(
                                    hasEmergencyCancelPin = hasEmergencyCancelPin,
                                    isEditingEmergencyPin = isEditingEmergencyPin,
                                    currentEmergencyCancelPin = currentEmergencyCancelPin,
                                    onCurrentEmergencyCancelPinChange = CurrentCancelPinFilter(currentEmergencyCancelPinState, safetyPinStatusMessageState),
                                    emergencyCancelPin = emergencyCancelPin,
                                    onEmergencyCancelPinChange = EmergencyCancelPinFilter(emergencyCancelPinState, safetyPinStatusMessageState),
                                    confirmEmergencyCancelPin = confirmEmergencyCancelPin,
                                    onConfirmEmergencyCancelPinChange = ConfirmCancelPinFilter(confirmEmergencyCancelPinState, safetyPinStatusMessageState),
                                    statusMessage = safetyPinStatusMessage,
                                    isLoading = isLoadingSafetyPins,
                                    isSaving = isSavingSafetyPins,
                                    highlightEditButton = emergencyProfileFocusTarget == PROFILE_FOCUS_EMERGENCY_PIN && !isEditingEmergencyPin,
                                    onEditClick = BeginEmergencyPinEdit(
                                        emergencyProfileFocusTargetState,
                                        currentEmergencyCancelPinState,
                                        emergencyCancelPinState,
                                        confirmEmergencyCancelPinState,
                                        safetyPinStatusMessageState,
                                        isEditingEmergencyPinState
                                    ),
                                    onCancelClick = CancelEmergencyPinEdit(
                                        currentEmergencyCancelPinState,
                                        emergencyCancelPinState,
                                        confirmEmergencyCancelPinState,
                                        safetyPinStatusMessageState,
                                        isEditingEmergencyPinState
                                    ),
                                    onSave = {
                                        coroutineScope.launch {
                                            // Ignores taps while a save is in flight, or while the
                                            // PIN status is still loading and it is not yet known
                                            // whether a current PIN is required.
                                            if (isSavingSafetyPins || isLoadingSafetyPins) {
                                                return@launch
                                            }
                                            // A validation message doubles as the status text.
                                            // null becomes an empty string, which the next check
                                            // treats as passing.
                                            safetyPinStatusMessage = validateEmergencyCancelPinChange(
                                                currentEmergencyCancelPin,
                                                emergencyCancelPin,
                                                confirmEmergencyCancelPin,
                                                hasEmergencyCancelPin
                                            ) ?: ""
                                            if (safetyPinStatusMessage.isNotBlank()) {
                                                return@launch
                                            }
                                            // While this flag is set, the editor disables its
                                            // Edit, Cancel and Save buttons and labels Save as
                                            // "Saving...".
                                            isSavingSafetyPins = true
                                            // Sends the trimmed values, the same ones the
                                            // validator checked.
                                            val result = EmergencyPinApi.updatePinSettings(
                                                currentPin = currentEmergencyCancelPin.trim(),
                                                newPin = emergencyCancelPin.trim(),
                                                confirmPin = confirmEmergencyCancelPin.trim()
                                            )
                                            // Cleared before branching, so both outcomes re-enable
                                            // the buttons.
                                            isSavingSafetyPins = false
                                            // On success every PIN field is wiped and editing
                                            // ends. hasEmergencyCancelPin is set locally rather
                                            // than fetched again, so the status row reads saved at
                                            // once and the next edit asks for the current PIN.
                                            if (result.isSuccess) {
                                                currentEmergencyCancelPin = ""
                                                emergencyCancelPin = ""
                                                confirmEmergencyCancelPin = ""
                                                isEditingEmergencyPin = false
                                                hasEmergencyCancelPin = true
                                                safetyPinStatusMessage = "Cancellation PIN saved successfully."
                                            } else {
                                                // On failure the typed PINs stay in place so the
                                                // user can retry, and the server's message is shown
                                                // when there is one.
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
                                // Opens the dialer with the support number filled in. ACTION_DIAL
                                // does not place the call itself, so the user still confirms in
                                // the dialer.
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

    // The dialog is declared outside the main Box so it overlays the whole screen. It is shown for
    // as long as showConfirmEmergencyContactDialog stays true.
    if (showConfirmEmergencyContactDialog) {
        AlertDialog(
            onDismissRequest = { showConfirmEmergencyContactDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        coroutineScope.launch {
                            // A tap while a save is running only shows "Saving..." and does not
                            // start a second request.
                            if (isSavingEmergencyContact) {
                                emergencyStatusMessage = "Saving..."
                                return@launch
                            }
                            emergencyStatusMessage = ""
                            isSavingEmergencyContact = true
                            // The trimmed number is sent. The field itself is replaced with the
                            // trimmed text only after the server accepts it.
                            val result = EmergencyContactApi.updateEmergencyContact(
                                emergencyContactPhone.trim()
                            )
                            isSavingEmergencyContact = false
                            // Success copies the trimmed value into both the editable and the
                            // saved copy and leaves edit mode, which switches the card back to the
                            // read-only row.
                            if (result.isSuccess) {
                                showConfirmEmergencyContactDialog = false
                                emergencyContactPhone = emergencyContactPhone.trim()
                                savedEmergencyContactPhone = emergencyContactPhone
                                isEditingEmergencyContact = false
                                emergencyStatusMessage = "WhatsApp number saved successfully."
                            } else {
                                // The dialog closes on either outcome. On failure the field keeps
                                // the typed number so it can be corrected, and the server message
                                // or a fixed text is shown under it.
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
                    // Edit only closes the dialog, which returns to the text field that is still
                    // open.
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
 * Draws the rating card from plain values, so it does not depend on the trips API type. A blank
 * trust label becomes "New Profile". The feedback line shows a percentage only when there is at
 * least one rating, so with 0 ratings any positivePercent is not shown.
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

/**
 * Label above value, used for every read-only field. The value is capped at two lines with an
 * ellipsis, so a long email does not stretch the card.
 */
@Composable
private fun ProfileRow(label: String, value: String?) {
    Column {
        Text(text = label, color = ProfileMuted, fontSize = 11.sp)
        // Missing or blank values are shown as a dash
        Text(
            text = value?.ifBlank { null } ?: "-",
            color = ProfileWhite,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Shows a verification status; a missing or blank value is shown as "pending".
@Composable
private fun VerificationProfileRow(label: String, value: String?) {
    val raw = value?.trim().orEmpty().ifBlank { "pending" }
    // Only "verified", in any letter case, gets the badge, and it is then shown in lowercase.
    // Other statuses such as "Pending" keep their original casing.
    val isVerified = raw.equals("verified", ignoreCase = true)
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
            // The badge from R.drawable.ic_verified is drawn only for the verified tier, 6dp to
            // the right of the text.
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

/**
 * A stateless editor for the cancel PIN: all text, flags and messages come from the caller, and
 * every change goes back through the callbacks. isEditingEmergencyPin switches between a status
 * row with an Edit or Set button and the entry form. hasEmergencyCancelPin decides whether the
 * current-PIN field and the "New" wording appear. The children are emitted straight into the
 * caller's column, so they share its 8dp spacing.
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
    isLoading: Boolean,
    isSaving: Boolean,
    highlightEditButton: Boolean = false,
    onEditClick: () -> Unit,
    onCancelClick: () -> Unit,
    onSave: () -> Unit
) {
    // Moves between fields on the Next key, and drops focus before saving or cancelling.
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    Spacer(Modifier.height(6.dp))
    Text(
        "Emergency Cancel PIN",
        color = ProfileWhite,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp
    )
    Text(
        "Required to cancel active emergency tracking. Reverse-PIN keeps tracking active and flags escalation. Dial-A-Trip is not an emergency service; in immediate danger, call 112 or 10111.",
        color = ProfileMuted,
        fontSize = 12.sp,
        lineHeight = 17.sp
    )
    // Loading takes precedence, so the saved or not-set value stays hidden while the status is
    // being checked.
    ProfileRow(
        "Cancel PIN Status",
        when {
            isLoading -> "Checking..."
            hasEmergencyCancelPin -> "Emergency Cancel PIN saved"
            else -> "Emergency Cancel PIN not set"
        }
    )

    if (!isEditingEmergencyPin) {
        // Entering edit mode is blocked only while a save is in progress, not while the status is
        // loading.
        Button(
            onClick = onEditClick,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSaving,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ProfileCardSoft, contentColor = ProfileWhite),
            border = if (highlightEditButton) {
                BorderStroke(2.dp, ProfileBlue.copy(alpha = 0.96f))
            } else {
                null
            }
        ) {
            Text(if (hasEmergencyCancelPin) "Edit Emergency PIN" else "Set Emergency PIN")
        }
        if (highlightEditButton) {
            Text(
                if (hasEmergencyCancelPin) {
                    "Tap Edit Emergency PIN to change your cancel PIN."
                } else {
                    "Tap Set Emergency PIN to create your cancel PIN."
                },
                color = ProfileBlue,
                fontSize = 12.sp
            )
        }
    } else {
        // The current PIN is only asked for when one already exists.
        if (hasEmergencyCancelPin) {
            // Every PIN field uses masked text and the numeric password keyboard. The keyboard
            // type only suggests digits, so the validator still checks that each character is a
            // digit.
            OutlinedTextField(
                value = currentEmergencyCancelPin,
                onValueChange = onCurrentEmergencyCancelPinChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Current Emergency Cancel PIN") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.NumberPassword,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
                singleLine = true
            )
        }
        OutlinedTextField(
            value = emergencyCancelPin,
            onValueChange = onEmergencyCancelPinChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(if (hasEmergencyCancelPin) "New Emergency Cancel PIN" else "Emergency Cancel PIN") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Next
            ),
            keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Down) }),
            singleLine = true
        )
        // The Done key on this last field submits directly, the same as tapping Save PIN.
        OutlinedTextField(
            value = confirmEmergencyCancelPin,
            onValueChange = onConfirmEmergencyCancelPinChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Confirm Emergency Cancel PIN") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.NumberPassword,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(onDone = {
                keyboardController?.hide()
                focusManager.clearFocus(force = false)
                onSave()
            }),
            singleLine = true
        )
        Text(
            "Use 4 to 6 digits. Avoid PINs that read the same backwards.",
            color = ProfileMuted,
            fontSize = 12.sp
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Cancel and Save both hide the keyboard and clear focus before calling back, so the
            // keyboard does not stay up after the form collapses.
            Button(
                onClick = {
                    keyboardController?.hide()
                    focusManager.clearFocus(force = false)
                    onCancelClick()
                },
                modifier = Modifier.weight(1f),
                enabled = !isSaving,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ProfileCardSoft, contentColor = ProfileWhite)
            ) {
                Text("Cancel")
            }
            Button(
                onClick = {
                    keyboardController?.hide()
                    focusManager.clearFocus(force = false)
                    onSave()
                },
                modifier = Modifier.weight(1f),
                enabled = !isSaving,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ProfileBlue, contentColor = ProfileWhite)
            ) {
                // The label follows the caller's isSaving flag, which the screen raises only
                // around the network call.
                Text(if (isSaving) "Saving..." else "Save PIN")
            }
        }
    }

    // Shown in both modes, so the success message stays visible after the form closes, and
    // validation errors appear under the entry form.
    if (statusMessage.isNotBlank()) {
        Text(statusMessage, color = ProfileMuted, fontSize = 12.sp)
    }
}
