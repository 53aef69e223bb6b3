/*
 * Navigation options that pop the back stack up to the "register" route, configured by
 * PopUpToInclusive.
 */
package com.example.dialatrip.screens

import androidx.navigation.NavOptionsBuilder

internal object RegisterRetryNavOptions : (NavOptionsBuilder) -> Unit {
override fun invoke(options: NavOptionsBuilder) {
    options.popUpTo("register", PopUpToInclusive)
}
}
