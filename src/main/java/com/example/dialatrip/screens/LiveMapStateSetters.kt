/*
 * Thin helpers that write Compose MutableState values for the live map screen, plus a failure
 * logger. Each setter only assigns the value it is given, so a caller can pass the state holder
 * around and update it outside the composable that owns it. Failures are sent to ErrorLoggerApi
 * under the LiveMapScreen source from a coroutine launched in the given scope, so the logging call
 * returns before the log is written.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState
import com.example.dialatrip.DriverProfileApi
import com.example.dialatrip.ErrorLoggerApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun setMenuExpanded(menuExpanded: MutableState<Boolean>, value: Boolean) {
    menuExpanded.value = value
}

internal fun setShowContactScreen(showContactScreen: MutableState<Boolean>, value: Boolean) {
    showContactScreen.value = value
}

internal fun setShowReferDriverScreen(showReferDriverScreen: MutableState<Boolean>, value: Boolean) {
    showReferDriverScreen.value = value
}

internal fun setStatusMessage(statusMessage: MutableState<String>, value: String) {
    statusMessage.value = value
}

internal fun setIsUpdatingShareState(isUpdatingShareState: MutableState<Boolean>, value: Boolean) {
    isUpdatingShareState.value = value
}

/**
 * Writes the same kind of status-message state as setStatusMessage; both are plain assignments.
 */
internal fun liveMapScreenSetStatusMessage(statusMessage: MutableState<String>, value: String) {
    statusMessage.value = value
}

internal fun liveMapScreenSetDriverProfile(
    driverProfile: MutableState<DriverProfileApi.DriverSafetyProfile?>,
    value: DriverProfileApi.DriverSafetyProfile?
) {
    driverProfile.value = value
}

internal fun liveMapScreenSetIsLoadingDriverProfile(isLoadingDriverProfile: MutableState<Boolean>, value: Boolean) {
    isLoadingDriverProfile.value = value
}

/**
 * Forwards to logPassengerScreenFailure with extraContext left at its null default.
 */
internal fun liveMapScreenLogPassengerScreenFailure(scope: CoroutineScope, event: String, throwable: Throwable) {
    logPassengerScreenFailure(scope, event, throwable)
}

// Sends the failure to the error log in the background; logging never fails its caller.
internal fun logPassengerScreenFailure(
    scope: CoroutineScope,
    event: String,
    throwable: Throwable,
    extraContext: String? = null
) {
    // The log runs as a child of scope, so it does not run if that scope is already cancelled.
    scope.launch {
        // When the throwable has no message, its simple class name is logged instead, and the full
        // class name always goes into the details as error_type.
        ErrorLoggerApi.logError(
            "LiveMapScreen",
            event,
            throwable.message ?: throwable.javaClass.simpleName,
            ErrorLoggerApi.buildDetails("error_type" to throwable.javaClass.name, "context" to extraContext)
        )
    }
}
