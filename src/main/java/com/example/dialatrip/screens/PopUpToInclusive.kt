/*
 * A shared popUpTo setup that also pops the target destination itself.
 */
package com.example.dialatrip.screens

import androidx.navigation.PopUpToBuilder

internal object PopUpToInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }
}
