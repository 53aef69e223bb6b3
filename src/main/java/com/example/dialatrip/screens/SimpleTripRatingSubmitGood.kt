/*
 * Passes 1 to onSubmit, the highest of the three rating values.
 */
package com.example.dialatrip.screens

internal class SimpleTripRatingSubmitGood(
    private val onSubmit: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        onSubmit(1)
    }
}
