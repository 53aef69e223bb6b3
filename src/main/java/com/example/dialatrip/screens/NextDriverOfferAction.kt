/*
 * Moves to the next driver offer, updating the index and offer id together, and stops at the last
 * offer.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState
import com.example.dialatrip.TripsApi

internal class NextDriverOfferAction(
    private val currentDriverOfferIndex: MutableState<Int>,
    private val driverOffers: MutableState<List<TripsApi.TripOfferItem>>,
    private val currentDriverOfferId: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // An empty list has lastIndex -1, so nothing moves. With 3 offers, index 2 stays at 2.
        if (currentDriverOfferIndex.value <
            driverOffers.value.lastIndex
        ) {
            currentDriverOfferIndex.value =
                currentDriverOfferIndex.value + 1
            currentDriverOfferId.value =
                driverOffers.value.getOrNull(currentDriverOfferIndex.value)?.offerId
        }
    }
}
