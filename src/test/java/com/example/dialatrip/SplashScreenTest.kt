package com.example.dialatrip

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    @get:Rule
    val compose = mainThreadComposeRule()

    @Before
    fun startBackend() {
        TestBackend.server
    }

    @Test
    fun withoutASessionTheOfferedUpdateIsPutOffAndLoginOpens() {
        setPassengerVersion(VersionInfo.VERSION_CODE + 1)
        hostEntryRoutes(start = "splash")

        compose.waitForText("Update Available")
        compose.onNodeWithText("Welcome Back").assertDoesNotExist()
        compose.onNodeWithText("Later").performClick()
        compose.waitForText("Welcome Back")
    }

    @Test
    fun aSavedSessionOpensTheMap() {
        setPassengerVersion(VersionInfo.VERSION_CODE)
        TestBackend.signInNewPassenger(ApplicationProvider.getApplicationContext())
        hostEntryRoutes(start = "splash")

        compose.waitForText("map")
        compose.onNodeWithText("Welcome Back").assertDoesNotExist()
    }
}
