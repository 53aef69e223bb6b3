/*
 * Distinguishes the two passenger identity document kinds: ID card and green book.
 */
package com.example.dialatrip.screens

internal enum class PassengerIdDocumentType { ID_CARD, GREEN_BOOK }
