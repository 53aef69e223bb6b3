/*
 * Wraps a comparator and consults offerId only when the wrapped one returns zero. For example, two
 * offers with equal offeredAt are then ordered by offerId.
 */
package com.example.dialatrip.screens

import com.example.dialatrip.TripsApi
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class ThenByOfferIdComparator(
    private val comparator: Comparator<TripsApi.TripOfferItem>,
) : Comparator<TripsApi.TripOfferItem> {
    override fun compare(o1: TripsApi.TripOfferItem, o2: TripsApi.TripOfferItem): Int {
        val base: Int = comparator.compare(o1, o2)
        return if (base != 0) base else compareValues(o1.offerId, o2.offerId)
    }

}
