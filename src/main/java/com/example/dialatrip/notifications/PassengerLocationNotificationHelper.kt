/*
 * Builds the ongoing notification, registering its low-importance channel first. The wording is
 * picked from the two flags.
 */
package com.example.dialatrip.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * The ongoing notification of PassengerLocationService, worded for an emergency or a trip.
 */
object PassengerLocationNotificationHelper {
    private const val CHANNEL_ID = "passenger_location"

    fun buildNotification(context: Context, emergencyActive: Boolean, hasTrip: Boolean): Notification {
        // Runs on every build, so the channel exists before the builder uses CHANNEL_ID. When
        // getSystemService returns null, no channel is created.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Trip and safety location", NotificationManager.IMPORTANCE_LOW)
        )
        // emergencyActive is checked first, so with both flags true the emergency wording wins.
        val (title, text) = when {
            emergencyActive -> "Emergency active" to "Your live location is being shared for your safety."
            hasTrip -> "Trip in progress" to "Your location is shared with your driver during the trip."
            else -> "Dial-A-Trip" to "Location sharing is running."
        }
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)
            .build()
    }
}
