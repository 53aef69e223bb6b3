/*
 * An empty no-argument callback: invoking it has no effect.
 */
package com.example.dialatrip.screens

internal object PassengerDriverOfferCompactCardNoOp1 : () -> Unit {
    override fun invoke() {
    }
}
