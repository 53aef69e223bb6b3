package com.example.dialatrip.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import java.io.IOException
import java.util.Locale

private val CoordinateText = Regex("""\s*-?\d+(\.\d+)?\s*,\s*-?\d+(\.\d+)?\s*""")

// Geocodes an address → (lat, lng) or null; blocking, run off the main thread
internal fun geocodeAddress(context: Context, address: String): Pair<Double, Double>? {

    val query = address.trim()

    // A blank query returns null without calling the Geocoder, so the caller shows its "could not
    // find" message.
    if (query.isBlank()) return null

    return android.location.Geocoder(context, java.util.Locale.getDefault()).geocodeQuery(query)

}

@Suppress("DEPRECATION")
internal fun Geocoder.geocodeQuery(query: String): Pair<Double, Double>? {
    return try {
        getFromLocationName(query, 1)?.firstOrNull()?.let { Pair(it.latitude, it.longitude) }
    } catch (_: IOException) {
        null
    }
}

// Up to five matches for the typed text, the nearest to the bias point first
@Suppress("DEPRECATION")
internal fun geocodeAddressSuggestions(
    context: Context,
    query: String,
    biasLat: Double?,
    biasLng: Double?
): List<AddressSuggestionItem> {
    if (query.isBlank()) return emptyList()
    val addresses = try {
        Geocoder(context, Locale.getDefault()).getFromLocationName(query.trim(), 5).orEmpty()
    } catch (_: IOException) {
        emptyList()
    }
    val suggestions = addresses.map {
        AddressSuggestionItem(
            label = it.getAddressLine(0) ?: it.featureName ?: query.trim(),
            latitude = it.latitude,
            longitude = it.longitude
        )
    }.distinctBy { it.label }
    if (biasLat == null || biasLng == null) return suggestions
    return suggestions.sortedBy {
        val distance = FloatArray(1)
        Location.distanceBetween(biasLat, biasLng, it.latitude, it.longitude, distance)
        distance[0]
    }
}

// The address line of a point, or its "lat, lng" text when the Geocoder knows none
@Suppress("DEPRECATION")
internal fun reverseGeocode(context: Context, lat: Double, lng: Double): String {
    val addressLine = try {
        Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1)?.firstOrNull()?.getAddressLine(0)
    } catch (_: IOException) {
        null
    }
    return addressLine?.takeIf { it.isNotBlank() } ?: coordinateText(lat, lng)
}

internal fun coordinateText(lat: Double, lng: Double): String =
    String.format(Locale.US, "%.5f, %.5f", lat, lng)

// The newest last known fix of the GPS, network and passive providers
internal fun getBestLastKnownLocation(context: Context): Location? {
    if (!context.hasLocationPermission()) return null
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER)
        .mapNotNull {
            try {
                locationManager.getLastKnownLocation(it)
            } catch (_: SecurityException) {
                null
            } catch (_: IllegalArgumentException) {
                null
            }
        }
        .maxByOrNull { it.time }
}

internal fun Context.hasLocationPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

// Typed text, not the "lat, lng" text a live location fills in
internal fun String.looksLikeManualAddress(): Boolean = isNotBlank() && !CoordinateText.matches(this)

// A field keeps one line of text
internal fun requestFieldStoredValue(text: String): String = text.replace(Regex("[\\r\\n]+"), " ")
