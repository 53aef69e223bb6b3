/*
 * Enumerates the three passenger capture guides: profile, ID card, green book.
 */
package com.example.dialatrip.screens

enum class PassengerCaptureGuideType { PASSENGER_PROFILE, PASSENGER_ID_CARD, PASSENGER_GREEN_BOOK }
