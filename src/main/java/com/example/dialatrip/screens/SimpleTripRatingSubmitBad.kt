/*
 * Passes -1 to onSubmit, the lowest of the three rating values.
 */
package com.example.dialatrip.screens

internal class SimpleTripRatingSubmitBad(
    private val onSubmit: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        onSubmit(-1)
    }
}
