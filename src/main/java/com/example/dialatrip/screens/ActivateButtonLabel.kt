/*
 * Button label driven by the shared activating flag: it shows a progress word while an emergency
 * request runs and the action word otherwise.
 */
package com.example.dialatrip.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ActivateButtonLabel(
    isActivatingEmergency: MutableState<Boolean>
)     {
                            Text(if (isActivatingEmergency.value) "Preparing..." else "Activate")
    }
