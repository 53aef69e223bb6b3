/*
 * Drives the Help overlay of the launched MainActivity for a signed-in passenger, and each test
 * starts with Help already open. The tests check the external intents that Help starts and where
 * Back leads from Help and from My Trips. Terms and Privacy Policy are each scrolled to their last
 * section before leaving them.
 */
package com.example.dialatrip

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.espresso.Espresso
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Help is the map menu's overlay; Back from Terms or Privacy opened from it lands on Help again. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HelpScreensTest {
    /**
     * Declared before rules, because the RuleChain is built from it when the test object is
     * constructed; Dispatchers.Main is passed as the effect context.
     */
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(SignedInPassenger()).around(compose)

    @Before
    fun openHelpFromTheMap() {
        compose.waitForShown("Pickup")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitForShown("Help & Support")
        // More than one node carries this text, so the one with a click action is chosen.
        compose.onAllNodesWithText("Help & Support").filterToOne(hasClickAction()).performClick()
        compose.waitForShown("Support & Assistance")
    }

    /**
     * Robolectric records started activities instead of launching them; this pops the next
     * recorded one in order.
     */
    private fun nextStartedIntent(): Intent = shadowOf(compose.activity.application).nextStartedActivity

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
        // Back from Help returns to the map itself, with no exit prompt shown.
        Espresso.pressBack()
        compose.onNodeWithText("Support & Assistance").assertDoesNotExist()
        compose.onNodeWithText("Exit App").assertDoesNotExist()

        compose.onNodeWithContentDescription("Menu").performClick()
        compose.waitForShown("Help & Support")
        compose.onAllNodesWithText("Help & Support").filterToOne(hasClickAction()).performClick()
        // Help links to My Trips, and Back from there goes to the map, not back to Help.
        compose.onNodeWithText("Open My Trips").performScrollTo().performClick()
        compose.waitForShown("Completed, unpaid and cancelled trip history")
        Espresso.pressBack()
        compose.waitForShown("Pickup")
    }

    @Test
    fun termsReadFromHelpToTheLastSectionAndBack() {
        compose.onNodeWithText("Terms & Conditions").performScrollTo().performClick()
        compose.waitForShown("Effective date: 13 April 2026")
        compose.onNodeWithText("1. Platform Role").assertExists()
        // performScrollTo fails when no node matches, so this also checks that the last section
        // exists.
        compose.onNodeWithText("29. Location Services").performScrollTo()

        // Terms is left with its toolbar Back button, while Privacy Policy below is left with the
        // system Back.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForShown("Support & Assistance")
        compose.onNodeWithText("1. Platform Role").assertDoesNotExist()
    }

    @Test
    fun privacyPolicyReadFromHelpToTheLastSectionAndBack() {
        compose.onNodeWithText("Privacy Policy").performScrollTo().performClick()
        compose.waitForShown("1. Account Details")
        compose.onNodeWithText("4. Emergency Contact and Tracking").assertExists()
        compose.onNodeWithText("9. Contacting Support").performScrollTo()

        Espresso.pressBack()
        compose.waitForShown("Support & Assistance")
        compose.onNodeWithText("1. Account Details").assertDoesNotExist()
    }
}
