/*
 * Records a PayShap payment to the driver for a trip and updates the shared screen state from the
 * result. It must run inside a coroutine. It clears the in-progress flag whatever the outcome. On
 * success it adds the trip to the confirmed set and closes the pay dialog; on failure it logs the
 * error through the given scope.
 */
package com.example.dialatrip.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.dialatrip.TripsApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun recordPayShapPaymentConfirmation(
    trip: TripsApi.TripItem,
    amount: Double,
    isMarkingDriverPaymentPaid: MutableState<Boolean>,
    context: Context,
    paidConfirmedTripIds: MutableState<Set<String>>,
    showPayDriverDialog: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    scope: CoroutineScope
) {
    val result = TripsApi.recordTripDirectPayment(
        trip.id,
        amount
    )

    // The flag is cleared before the result is checked, so it is reset even when the call fails.
    isMarkingDriverPaymentPaid.value = false

    result.onSuccess {
        paidConfirmedTripIds.value = paidConfirmedTripIds.value + trip.id
        showPayDriverDialog.value = false
        statusMessage.value = "PayShap payment marked as paid"
        Toast.makeText(
            context,
            "PayShap payment marked as paid",
            Toast.LENGTH_SHORT
        ).show()
    }.onFailure { throwable ->
        logPassengerScreenFailure(
            scope,
            "record_payshap_payment_confirmation",
            throwable
        )
        // Shows the error's own message when there is one, otherwise a fixed fallback text.
        statusMessage.value = throwable.message
            ?: "Could not record PayShap payment confirmation"
    }
}
