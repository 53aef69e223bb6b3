/*
 * Another empty no-argument callback whose invocation does nothing.
 */
package com.example.dialatrip.screens

internal object PassengerDriverOfferCompactCardNoOp2 : () -> Unit {
    override fun invoke() {
    }
}
