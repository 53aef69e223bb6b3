/*
 * Forwards each invocation straight to onSupportClick, adding no behaviour of its own.
 */
package com.example.dialatrip.screens

internal class SuspendedAccountCardSupportClick(
    private val onSupportClick: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onSupportClick()
    }
}
