/*
 * Resets the shared drag total to zero, discarding any distance accumulated so far.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class PassengerDriverOfferSwipeAreaCancel(
    private val offerDragAmount: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        offerDragAmount.value = 0f
    }
}
