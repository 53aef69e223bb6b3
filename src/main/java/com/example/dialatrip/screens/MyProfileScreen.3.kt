package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dialatrip.ErrorLoggerApi
import com.example.dialatrip.PassengerProfileApi
import com.example.dialatrip.SessionManager
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Unknown keys are skipped so cached JSON with extra fields still decodes instead of being treated
 * as no cache.
 */
private val profileCacheJson = Json { ignoreUnknownKeys = true }

@Serializable
private data class CachedPassengerProfileDisplay(
    val fullName: String,
    val dateOfBirth: String,
    val phoneNumber: String,
    val email: String,
    val emergencyContacts: List<CachedEmergencyContactDisplay>
)

@Serializable
private data class CachedEmergencyContactDisplay(
    val name: String,
    val number: String
)

private fun loadCachedProfile(context: Context): CachedPassengerProfileDisplay? {
    val cachedJson = SessionManager.getCachedProfileJson(context).orEmpty()
    if (cachedJson.isBlank()) return null

    /**
     * A corrupt or incompatible cached payload gives null, the same as having no cache, rather
     * than throwing.
     */
    return runCatching {
        profileCacheJson.decodeFromString<CachedPassengerProfileDisplay>(cachedJson)
    }.getOrNull()
}

private fun saveCachedProfile(
    context: Context,
    display: CachedPassengerProfileDisplay
) {
    // If encoding fails, nothing is written and any earlier cached payload stays as it was.
    val payload = runCatching {
        profileCacheJson.encodeToString(display)
    }.getOrNull() ?: return

    SessionManager.saveCachedProfileJson(context, payload)
}

private suspend fun loadProfile(
    context: Context,
    cachedProfile: MutableState<CachedPassengerProfileDisplay?>,
    profileMessage: MutableState<String>,
    loading: MutableState<Boolean>,
    forceRefresh: Boolean = false
) {
    // The session is reloaded first so the id and email come from what is stored now, not from
    // older in-memory values.
    SessionManager.loadSession(context)
    val userId = SessionManager.getUserId()
    val email = SessionManager.getUserEmail()

    // Either a user id or an email is enough to query; only when both are blank is the displayed
    // profile cleared and the load skipped.
    if (userId.isBlank() && email.isBlank()) {
        cachedProfile.value = null
        profileMessage.value = "No active session found"
        loading.value = false
        return
    }

    // The spinner is turned on only for an explicit refresh, but every path below turns it off, so
    // a background load never leaves it stuck.
    if (forceRefresh) {
        loading.value = true
    }

    // A cached profile stays on screen during a refresh, so the old message is cleared only when
    // nothing is cached yet.
    if (cachedProfile.value == null) {
        profileMessage.value = ""
    }

    PassengerProfileApi.getPassengerProfile(userId, email)
        .onSuccess { profile ->
            if (profile == null) {
                // A missing profile replaces neither the shown cache nor the stored cache; the
                // message appears only when there is nothing else to show.
                if (cachedProfile.value == null) {
                    profileMessage.value = "Profile not found"
                }
            } else {
                val display = profile.toCachedDisplay()
                cachedProfile.value = display
                profileMessage.value = ""
                // The profile is written to the cache only after a successful fetch, so the next
                // screen open starts from the latest known data.
                saveCachedProfile(context, display)
            }
            loading.value = false
        }
        .onFailure { error ->
            ErrorLoggerApi.logError(
                screen = "MyProfileScreen",
                action = "load_passenger_profile",
                message = error.message ?: error::class.java.simpleName,
                details = ErrorLoggerApi.buildDetails(
                    "user_id" to userId,
                    "email" to email
                )
            )
            // On failure the cached profile stays visible and no error is shown; the error text
            // appears only on a first load with no cache.
            if (cachedProfile.value == null) {
                profileMessage.value = error.message ?: "Failed to load profile"
            }
            loading.value = false
        }
}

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
                screen = "MyProfileScreen",
                action = "load_emergency_pin_status",
                message = error.message ?: error::class.java.simpleName
            )
            pinMessage.value = error.message ?: "Could not load emergency PIN status"
        }
    // Reset after both outcomes; on failure, hasCancelPin keeps its previous value and only the
    // message changes.
    pinLoading.value = false
}

@Composable
private fun DetailRow(
    label: String,
    value: String
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = label,
            fontSize = 12.sp,
            color = Color.Gray,
            fontWeight = FontWeight.Medium
        )
        Card(
            colors = CardDefaults.cardColors(
                containerColor = Color(0xFFF8F9FC)
            ),
            shape = RoundedCornerShape(14.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, Color(0xFFE6E9F1)),
            modifier = Modifier.fillMaxWidth()
        ) {
            // Blank values, including whitespace-only ones, show "Not set" so the card never
            // renders empty.
            Text(
                text = value.ifBlank { "Not set" },
                fontSize = 15.sp,
                color = Color.Black,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp)
            )
        }
    }
}

@Composable
private fun MyProfileTopBar(onBackClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.linearGradient(listOf(Color(0xFF2A55C5), Color(0xFF2D88E8)))
            )
            .padding(horizontal = 20.dp, vertical = 22.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = onBackClick,
            modifier = Modifier.size(41.dp)
        ) {
            Icon(
                painter = painterResource(android.R.drawable.ic_menu_revert),
                contentDescription = "Back",
                tint = Color.White,
                modifier = Modifier.size(21.dp)
            )
        }

        Spacer(modifier = Modifier.width(14.dp))

        Text(
            text = "My Profile",
            color = Color.White,
            fontWeight = FontWeight.Bold,
            fontSize = 24.sp
        )
    }
}

@Composable
private fun ProfileCard(
    content: @Composable () -> Unit
) {
    Card(
        colors = CardDefaults.cardColors(containerColor = Color.White),
        shape = RoundedCornerShape(28.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = { content() }
        )
    }
}

@Composable
private fun ActionButton(
    text: String,
    iconRes: Int,
    enabled: Boolean = true,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val bgColor = if (enabled) Color(0xFF2A55C5) else Color(0xFFDCE2F0)

    Card(
        onClick = onClick,
        colors = CardDefaults.cardColors(containerColor = bgColor),
        shape = RoundedCornerShape(24.dp),
        enabled = enabled,
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        modifier = modifier.height(54.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = text,
                tint = if (enabled) Color.White else Color.Gray,
                modifier = Modifier.size(16.dp)
            )

            Spacer(modifier = Modifier.width(6.dp))

            // Two 13sp lines fit inside the fixed 54dp button height; longer labels are cut with
            // an ellipsis.
            Text(
                text = text,
                color = if (enabled) Color.White else Color.Gray,
                fontWeight = FontWeight.Bold,
                fontSize = 11.sp,
                lineHeight = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun MyProfileBottomBar(
    selectedTab: String,
    onHomeClick: () -> Unit,
    onCancelPinClick: () -> Unit,
    onMyTripsClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp)
            .background(Color.White),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceEvenly
    ) {
        // The selected state matches on the exact title text, so selectedTab must use these same
        // strings.
        BottomNavItem(
            title = "Home",
            iconRes = android.R.drawable.ic_menu_compass,
            selected = selectedTab == "Home",
            onClick = onHomeClick
        )

        BottomNavItem(
            title = "Cancel PIN",
            iconRes = android.R.drawable.ic_lock_lock,
            selected = selectedTab == "Cancel PIN",
            onClick = onCancelPinClick
        )

        BottomNavItem(
            title = "My Trips",
            iconRes = android.R.drawable.ic_menu_recent_history,
            selected = selectedTab == "My Trips",
            onClick = onMyTripsClick
        )
    }
}
