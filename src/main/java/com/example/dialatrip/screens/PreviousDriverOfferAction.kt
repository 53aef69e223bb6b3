/*
 * Moves back to the previous driver offer, stopping at index 0.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState
import com.example.dialatrip.TripsApi

internal class PreviousDriverOfferAction(
    private val currentDriverOfferIndex: MutableState<Int>,
    private val driverOffers: MutableState<List<TripsApi.TripOfferItem>>,
    private val currentDriverOfferId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (currentDriverOfferIndex.value > 0) {
            currentDriverOfferIndex.value =
                currentDriverOfferIndex.value - 1
            // The id is looked up at the new index. getOrNull gives null if the list has become
            // shorter than that index.
            currentDriverOfferId.value =
                driverOffers.value.getOrNull(currentDriverOfferIndex.value)?.offerId
        }
    }
}
