/*
 * Records a cash payment to the driver for the active trip and is meant to be used as a click
 * handler. It ignores repeated taps, raises a shared in-progress flag, and calls the trip API in a
 * coroutine. When the call returns it clears the flag. On success it marks the trip as confirmed
 * and closes the pay dialog; on failure it logs the error and shows its message.
 */
package com.example.dialatrip.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.dialatrip.TripsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CashPaymentAction(
    private val scope: CoroutineScope,
    private val activeTrip: MutableState<TripsApi.TripItem?>,
    private val isMarkingDriverPaymentPaid: MutableState<Boolean>,
    private val paidConfirmedTripIds: MutableState<Set<String>>,
    private val driverPaymentDetails: MutableState<TripsApi.DriverPaymentDetails?>,
    private val statusMessage: MutableState<String>,
    private val context: Context,
    private val showPayDriverDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Does nothing when there is no active trip, when a save is already running, or when this
        // trip is already confirmed as paid.
        val trip = activeTrip.value ?: return
        if (isMarkingDriverPaymentPaid.value) return
        if (paidConfirmedTripIds.value.contains(trip.id)) return

        // Uses the amount from the loaded driver payment details and falls back to the trip's
        // estimated fare when no details are loaded.
        val amount = driverPaymentDetails.value?.amount
            ?: trip.estimatedFare

        // The flag is set before launching, so the guard above ignores further taps until the
        // request returns.
        isMarkingDriverPaymentPaid.value = true
        statusMessage.value = "Recording cash payment confirmation..."

        scope.launch {
            val result = TripsApi.recordTripDirectPayment(
                trip.id,
                amount
            )

            // The flag is cleared on both outcomes, so the button works again after a failure.
            isMarkingDriverPaymentPaid.value = false

            result.onSuccess {
                // A new set is assigned rather than changed in place, so the state holder sees a
                // new value.
                paidConfirmedTripIds.value = paidConfirmedTripIds.value + trip.id
                showPayDriverDialog.value = false
                statusMessage.value = "Cash payment marked as paid"
                Toast.makeText(
                    context,
                    "Cash payment marked as paid",
                    Toast.LENGTH_SHORT
                ).show()
            }.onFailure { throwable ->
                logPassengerScreenFailure(
                    scope,
                    "record_cash_payment_confirmation",
                    throwable
                )
                statusMessage.value = throwable.message
                    ?: "Could not record cash payment confirmation"
            }
        }
    }
}
