package com.example.dialatrip.screens

private class SuspendedAccountCardSupportClick(
    private val onSupportClick: () -> Unit
) : () -> Unit {
    /**
     * Forwards the click unchanged; it passes no arguments and keeps no state.
     */
    override fun invoke() {
        onSupportClick()
    }
}
