/*
 * On release, fires at most one swipe callback chosen by the drag total's sign, then zeroes the
 * total.
 */
package com.example.dialatrip.screens

import androidx.compose.runtime.MutableState

internal class PassengerDriverOfferSwipeRelease(
    private val onSwipeNext: () -> Unit,
    private val onSwipePrevious: () -> Unit,
    private val offerDragAmount: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
                        // A total of -50 calls onSwipeNext; values from -42 to 42 inclusive fire
                        // neither callback.
                        if (offerDragAmount.value < -42f) {
                            onSwipeNext()
                        } else if (offerDragAmount.value > 42f) {
                            onSwipePrevious()
                        }
                        offerDragAmount.value = 0f
    }
}
