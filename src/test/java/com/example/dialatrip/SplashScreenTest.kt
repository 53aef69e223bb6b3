/*
 * Launches MainActivity signed out while the backend advertises a passenger version one above the
 * app's own. It checks that the splash shows the optional update, keeps the login screen back
 * until the offer is put off, and then opens login.
 */
package com.example.dialatrip

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.Dispatchers
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(SignedOut { setPassengerVersion(VersionInfo.VERSION_CODE + 1) }).around(compose)

    @Test
    fun withoutASessionTheOfferedUpdateIsPutOffAndLoginOpens() {
        compose.waitForShown("Update Available")
        compose.onNodeWithText("Welcome Back").assertDoesNotExist()
        compose.waitForShown("Passenger App Update Available")
        // Two "Later" buttons are on screen at first, one in the update dialog and one on the
        // splash. Clicking the first leaves exactly one, which onNodeWithText requires.
        compose.onAllNodesWithText("Later").onFirst().performClick()
        compose.onNodeWithText("Later").performClick()
        compose.waitForShown("Welcome Back")
    }
}
