/*
 * Adds each reported drag delta to the shared total without reading the pointer change, so deltas
 * of -20 and -30 leave -50.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class PassengerDriverOfferSwipeDrag(
    private val offerDragAmount: MutableState<Float>
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        amount: Float
    ) {
                        offerDragAmount.value += amount
    }
}
