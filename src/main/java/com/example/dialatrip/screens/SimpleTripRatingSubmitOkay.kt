/*
 * Passes 0 to onSubmit, between the bad (-1) and good (1) values.
 */
package com.example.dialatrip.screens

internal class SimpleTripRatingSubmitOkay(
    private val onSubmit: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        onSubmit(0)
    }
}
