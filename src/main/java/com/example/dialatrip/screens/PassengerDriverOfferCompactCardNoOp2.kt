package com.example.dialatrip.screens

/**
 * Empty callback; invoking it does nothing and touches no state.
 */
private object PassengerDriverOfferCompactCardNoOp2 : () -> Unit {
    override fun invoke() {
    }
}
