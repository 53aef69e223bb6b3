package com.example.dialatrip.screens

import android.content.Context
import androidx.compose.runtime.MutableState

// Geocodes the text currently entered for Pit Stop 3; blocking, run off the main thread
fun geocodePitStop3(context: Context, pitStop3: MutableState<String>): Pair<Double, Double>? {
    // Reads the field when the call runs, not when it was queued.
    return geocodeAddress(context, pitStop3.value)
}
