package com.example.dialatrip.screens

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a response carrying only one spelling still decodes; no flag at
 * all means false.
 */
@Serializable
internal data class EmergencySafetyPinStatusResponse(
    @SerialName("has_cancel_pin") val hasCancelPin: Boolean? = null,
    @SerialName("cancel_pin_set") val cancelPinSet: Boolean? = null,
    @SerialName("hasCancelPin") val hasCancelPinCamel: Boolean? = null,
) {
    // The flag may arrive under any of the three field names; the first one present wins.
    fun toStatus(): EmergencySafetyPinStatus =
        EmergencySafetyPinStatus(
            hasCancelPin = hasCancelPin ?: cancelPinSet ?: hasCancelPinCamel ?: false,
        )
}
