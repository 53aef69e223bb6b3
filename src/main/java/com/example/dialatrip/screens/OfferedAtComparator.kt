/*
 * Orders trip offers by offeredAt text; a null offeredAt counts as an empty string, so it sorts
 * before any non-empty value.
 */
package com.example.dialatrip.screens

import com.example.dialatrip.TripsApi
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class OfferedAtComparator : Comparator<TripsApi.TripOfferItem> {
    override fun compare(o1: TripsApi.TripOfferItem, o2: TripsApi.TripOfferItem): Int = compareValues(o1.offeredAt ?: "", o2.offeredAt ?: "")

}
