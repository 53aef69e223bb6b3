/*
 * Resolves the pit stop 3 field's current text to a coordinate pair through geocodeAddress, or
 * null.
 */
package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun geocodedPitStop3(
    context: Context,
    pitStop3: MutableState<String>,
): Pair<Double, Double>? = geocodeAddress(context, pitStop3.value)
