/*
 * Wraps the onDismiss lambda as a callback object that forwards each call.
 */
package com.example.dialatrip.screens


internal class EnlargedImageDialogDismiss(private val onDismiss: () -> Unit) :
Function0<Unit> {
    override fun invoke() {
        onDismiss()
    }
}
