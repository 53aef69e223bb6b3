/*
 * Submits a trip rating through TripsApi and clears the submitting flag once the call returns. On
 * success it closes the rating dialog and records the trip as rated; on failure it logs and shows
 * the error.
 */
package com.example.dialatrip.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.dialatrip.TripsApi
import kotlinx.coroutines.CoroutineScope

internal suspend fun submitTripRating(
    tripId: String,
    rating: Int,
    isSubmittingTripRating: MutableState<Boolean>,
    context: Context,
    ratedTripIds: MutableState<Set<String>>,
    showTripRatingDialog: MutableState<Boolean>,
    ratingTripId: MutableState<String?>,
    statusMessage: MutableState<String>,
    scope: CoroutineScope
) {
    val result = TripsApi.submitTripRating(tripId, rating)
    isSubmittingTripRating.value = false
    result.onSuccess {
        // Assigns a new set so the state value changes. Adding an id that is already present
        // leaves the set's contents the same.
        ratedTripIds.value = ratedTripIds.value + tripId
        showTripRatingDialog.value = false
        ratingTripId.value = null
        statusMessage.value = "Thank you for rating your trip"
        Toast.makeText(context, "Rating submitted", Toast.LENGTH_SHORT).show()
    }.onFailure {
        // Logged under submit_trip_rating. The dialog and ratingTripId stay as they were.
        logPassengerScreenFailure(scope, "submit_trip_rating", it)
        statusMessage.value = it.message ?: "Could not submit rating"
    }
}
