/*
 * Enumerates two capture modes, PROFILE_PHOTO and ID_DOCUMENT, with no extra state.
 */
package com.example.dialatrip.screens

internal enum class RegisterCaptureMode {
    PROFILE_PHOTO,
    ID_DOCUMENT
}
