package com.example.dialatrip.screens

import androidx.navigation.PopUpToBuilder

private object PopUpToInclusive : (PopUpToBuilder) -> Unit {
override fun invoke(popUpTo: PopUpToBuilder) {
    // Inclusive also pops the target destination itself, not just those above it.
    popUpTo.inclusive = true
}
}
