package com.example.dialatrip.screens

import androidx.compose.ui.graphics.Color
import com.example.dialatrip.PassengerProfileApi
import kotlinx.serialization.json.Json

private const val PROFILE_FOCUS_PREFS = "dialatrip_profile_focus"
private const val PROFILE_FOCUS_TARGET_KEY = "focus_target"
private const val PROFILE_FOCUS_EMERGENCY_PIN = "emergency_pin"
private const val PROFILE_FOCUS_EMERGENCY_CONTACT = "emergency_contact"
private val ProfileBackground = Color(0xFF10141C)
private val ProfileCardDark = Color(0xFF1A1E28)
private val ProfileCardSoft = Color(0xFF222735)
private val ProfileBlue = Color(0xFF3AA0FF)
private val ProfileWhite = Color.White
private val ProfileMuted = Color(0xFFB8C0D4)
/**
 * ignoreUnknownKeys lets cached JSON with extra fields still decode.
 */
private val profileCacheJson = Json { ignoreUnknownKeys = true }

// Keeps the first six and last two digits visible and masks the rest.
private fun maskIdNumber(id: String?): String {
    val digits = id.orEmpty().filter { it.isDigit() }
    // IDs with fewer than eight digits are shown unmasked, and input with no digits shows "-".
    if (digits.length < 8) return digits.ifBlank { "-" }

    val first = digits.take(6)
    val last = digits.takeLast(2)
    // A 13-digit ID keeps 6, masks 5 and keeps 2, e.g. "123456*****89".
    val hiddenCount = (digits.length - 8).coerceAtLeast(0)
    val hiddenMiddle = "*".repeat(hiddenCount)
    return "$first$hiddenMiddle$last"
}

/**
 * Returns the message for the first rule that fails, in the order checked, or null when the change
 * is acceptable. All three inputs are trimmed before checking.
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
        hasExistingPin && current.isBlank() ->
            "Enter your current Emergency Cancel PIN"

        hasExistingPin && current.length !in 4..6 ->
            "Current Emergency Cancel PIN must be 4 to 6 digits"

        new.isBlank() ->
            "Enter new Emergency Cancel PIN"

        new.length !in 4..6 ->
            "Emergency Cancel PIN must be 4 to 6 digits"

        confirm.isBlank() ->
            "Confirm new Emergency Cancel PIN"

        new != confirm ->
            "Emergency Cancel PINs do not match"

        hasExistingPin && current == new ->
            "New Emergency Cancel PIN cannot match the current PIN"

        // Rejects PINs that read the same reversed, such as "1221" or "12321".
        new == new.reversed() ->
            "Choose a PIN that is different when reversed"

        else -> null
    }
}

private fun PassengerProfileApi.PassengerProfile.toCachedDisplay(): CachedPassengerProfileDisplay =
    CachedPassengerProfileDisplay(
        name = listOfNotNull(firstName?.takeIf { it.isNotBlank() }, surname?.takeIf { it.isNotBlank() })
            .joinToString(" ")
            .ifBlank { "-" },
        email = email,
        phoneNumber = phoneNumber,
        maskedIdNumber = maskIdNumber(idNumber),
        verificationStatus = verificationStatus,
        profilePhotoUrl = profilePhotoUrl
    )
