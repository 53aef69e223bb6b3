/*
 * Ignores its Offset argument and only resets the shared drag total to zero when invoked.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class PassengerDriverOfferSwipeAreaReset(
    private val offerDragAmount: MutableState<Float>
) : (Offset) -> Unit {
    override fun invoke(it: Offset) {
        offerDragAmount.value = 0f
    }
}
