package com.example.dialatrip

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelpScreensTest {
    @get:Rule
    val compose = mainThreadComposeRule()

    @Before
    fun openHelpFromTheMap() {
        TestBackend.server
        hostEntryRoutes(start = "map")
        compose.onNodeWithText("map").performClick()
        compose.waitForText("Help & Support")
    }

    private fun nextStartedIntent(): Intent =
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity

    @Test
    fun helpOpensSupportEmailWhatsAppAndMyTripsAndGoesBack() {
        compose.onNodeWithContentDescription("Email support").performClick()
        nextStartedIntent().let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("mailto:help@support.example", it.dataString)
        }
        compose.onNodeWithContentDescription("WhatsApp support").performClick()
        nextStartedIntent().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://wa.me/00000000000", it.dataString)
        }

        compose.onNodeWithText("Open My Trips").performScrollTo().performClick()
        compose.waitForText("my trips")
        Espresso.pressBack()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("map")
    }

    @Test
    fun termsReadFromHelpToTheLastSectionAndBack() {
        compose.onNodeWithText("Terms & Conditions").performScrollTo().performClick()
        compose.waitForText("Effective date: 13 April 2026")
        compose.onNodeWithText("1. Platform Role").assertExists()
        compose.onNodeWithText("29. Location Services").performScrollTo()

        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForText("Help & Support")
    }

    @Test
    fun privacyPolicyReadFromHelpToTheLastSectionAndBack() {
        compose.onNodeWithText("Privacy Policy").performScrollTo().performClick()
        compose.waitForText("1. Account Details")
        compose.onNodeWithText("4. Emergency Contact and Tracking").assertExists()
        compose.onNodeWithText("9. Contacting Support").performScrollTo()

        Espresso.pressBack()
        compose.waitForText("Help & Support")
    }
}
