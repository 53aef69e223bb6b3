/*
 * Suspend function object that turns the picked latitude and longitude into a String by calling
 * reverseGeocode with the stored context.
 */
package com.example.dialatrip.screens

import android.content.Context
import kotlinx.coroutines.CoroutineScope

internal class PickedAddressLookup(
    private val context: Context,
    private val pickedLat: Double,
    private val pickedLng: Double,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        return reverseGeocode(context, pickedLat, pickedLng)
    }

}
