/*
 * Click handler that confirms a PayShap payment to the driver. It needs an active trip that is not
 * already being saved or confirmed, picks the amount, and sets the shared busy flag. It then hands
 * the work to recordPayShapPaymentConfirmation on the given scope. PayShapButtonText reads the
 * same flag to show its saving label.
 */
package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.dialatrip.TripsApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ConfirmPayShapPaymentAction(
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
        val trip = activeTrip.value ?: return
        // Stops double taps and stops the same trip id from being confirmed again.
        if (isMarkingDriverPaymentPaid.value || trip.id in paidConfirmedTripIds.value) return
        // Uses the amount from the driver payment details when loaded; if there are none, the
        // trip's estimatedFare is sent.
        val amount = driverPaymentDetails.value?.amount ?: trip.estimatedFare
        // Set synchronously before launching, so a second tap is already rejected by the guard
        // above.
        isMarkingDriverPaymentPaid.value = true
        statusMessage.value = "Recording PayShap payment confirmation..."
        scope.launch {
            recordPayShapPaymentConfirmation(
                trip = trip,
                amount = amount,
                isMarkingDriverPaymentPaid = isMarkingDriverPaymentPaid,
                context = context,
                paidConfirmedTripIds = paidConfirmedTripIds,
                showPayDriverDialog = showPayDriverDialog,
                statusMessage = statusMessage,
                scope = scope
            )
        }
    }
}
