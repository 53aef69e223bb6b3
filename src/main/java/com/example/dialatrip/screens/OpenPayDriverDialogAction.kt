/*
 * Packages the pay-driver dialog opener as a no-argument callback object. It captures the
 * coroutine scope plus the active-trip, status, paid-trip, payment-detail, error and loading
 * states, so a click can run it without arguments.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState
import com.example.dialatrip.TripsApi
import kotlinx.coroutines.CoroutineScope

internal class OpenPayDriverDialogAction(
    private val scope: CoroutineScope,
    private val activeTrip: MutableState<TripsApi.TripItem?>,
    private val statusMessage: MutableState<String>,
    private val paidConfirmedTripIds: MutableState<Set<String>>,
    private val isMarkingDriverPaymentPaid: MutableState<Boolean>,
    private val showPayDriverDialog: MutableState<Boolean>,
    private val driverPaymentDetails: MutableState<TripsApi.DriverPaymentDetails?>,
    private val driverPaymentError: MutableState<String?>,
    private val isLoadingDriverPaymentDetails: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, so their order must match openPayDriverDialog's parameters;
        // swapping two of the Boolean states would still compile but mix up their meanings.
        openPayDriverDialog(
            scope,
            activeTrip,
            statusMessage,
            paidConfirmedTripIds,
            isMarkingDriverPaymentPaid,
            showPayDriverDialog,
            driverPaymentDetails,
            driverPaymentError,
            isLoadingDriverPaymentDetails
        )
    }
}
