package com.example.dialatrip.screens

import androidx.navigation.PopUpToBuilder

/**
 * Used as a popUpTo builder. With inclusive set, the named destination itself is also removed from
 * the back stack, not just the entries above it.
 */
private object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }
}
