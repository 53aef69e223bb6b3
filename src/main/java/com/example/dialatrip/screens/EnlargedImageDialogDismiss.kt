package com.example.dialatrip.screens

import kotlin.jvm.internal.Lambda

internal class EnlargedImageDialogDismiss(private val onDismiss: () -> Unit) :
Lambda<Unit>(0),
Function0<Unit> {
    override fun invoke() {
        // Forwards the dismissal unchanged; the caller decides what closing means.
        onDismiss()
    }
}
