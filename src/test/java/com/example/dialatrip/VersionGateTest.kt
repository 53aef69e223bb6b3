/*
 * Holds two Robolectric test classes that launch MainActivity signed out with a newer passenger
 * version advertised. In the first the update is optional: the gate dialog lies over the splash,
 * its Update button opens the download link as an ACTION_VIEW intent, and Later closes it, leaving
 * the splash's own notice. In the second the update is forced: only "Update Now" is offered, and
 * pressing back does not remove the gate.
 */
package com.example.dialatrip

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The gate MainActivity puts round the app; with no session the app under it is the splash. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class VersionGateTest {
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(SignedOut { setPassengerVersion(VersionInfo.VERSION_CODE + 1) }).around(compose)

    /**
     * This takes the next intent the shadow application recorded as started, so each call uses one
     * up.
     */
    private fun nextOpenedLink(): Intent =
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity

    /**
     * This matches only nodes inside the dialog whose tree holds the gate title, so texts such as
     * "Update" or "Later" on the splash underneath are not matched.
     */
    private fun inGate(text: String) =
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog() and hasAnyDescendant(hasText("Passenger App Update Available"))))

    @Test
    fun aNewerVersionIsOfferedOverTheAppUntilLater() {
        compose.waitForShown("Passenger App Update Available")
        // This text must appear inside the gate itself, not only somewhere on screen.
        inGate("Faster pickups").assertExists()
        compose.waitForShown("Update Available")
        inGate("Update").performClick()
        val link = nextOpenedLink()
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://updates.example/passenger.apk", link.dataString)

        inGate("Later").performClick()
        compose.onNodeWithText("Passenger App Update Available").assertDoesNotExist()
        // Once the gate is closed, the splash's own update notice stays visible.
        compose.onNodeWithText("Update Available").assertExists()
    }
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ForcedUpdateGateTest {
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(SignedOut { setPassengerVersion(VersionInfo.VERSION_CODE + 1, forceUpdate = true) })
        .around(compose)

    @Test
    fun aForcedUpdateLeavesNoWayIntoTheApp() {
        compose.waitForShown("Passenger App Update Required")
        // In the forced case the splash's short notice is absent; only the gate's title is shown.
        compose.onNodeWithText("Update Required").assertDoesNotExist()
        compose.onNodeWithText("Update Now").performClick()
        assertEquals("https://updates.example/passenger.apk", shadowOf(compose.activity.application).nextStartedActivity.dataString)

        // This variant does not throw if back closes the activity. The gate is still found
        // afterwards, so back does not dismiss it.
        Espresso.pressBackUnconditionally()
        compose.onNodeWithText("Passenger App Update Required").assertExists()
        compose.onNodeWithText("Update Required").assertDoesNotExist()
    }
}
