package com.example.dialatrip

import android.content.Intent
import androidx.compose.material3.Text
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
class VersionGateTest {
    @get:Rule
    val compose = mainThreadComposeRule()

    @Before
    fun startBackend() {
        TestBackend.server
    }

    private fun nextOpenedLink(): Intent =
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity

    @Test
    fun aNewerVersionIsOfferedOverTheAppUntilLater() {
        setPassengerVersion(VersionInfo.VERSION_CODE + 1)
        hostScreen { PassengerVersionGate { Text("app") } }

        compose.waitForText("Passenger App Update Available")
        compose.onNodeWithText("Faster pickups").assertExists()
        compose.onNodeWithText("app").assertExists()
        compose.onNodeWithText("Update").performClick()
        val link = nextOpenedLink()
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://updates.example/passenger.apk", link.dataString)

        compose.onNodeWithText("Later").performClick()
        compose.onNodeWithText("Passenger App Update Available").assertDoesNotExist()
        compose.onNodeWithText("app").assertExists()
    }

    @Test
    fun aForcedUpdateLeavesNoWayIntoTheApp() {
        setPassengerVersion(VersionInfo.VERSION_CODE + 1, forceUpdate = true)
        hostScreen { PassengerVersionGate { Text("app") } }

        compose.waitForText("Passenger App Update Required")
        compose.onNodeWithText("app").assertDoesNotExist()
        compose.onNodeWithText("Update Now").performClick()
        assertEquals("https://updates.example/passenger.apk", nextOpenedLink().dataString)

        Espresso.pressBackUnconditionally()
        compose.onNodeWithText("Passenger App Update Required").assertExists()
        compose.onNodeWithText("app").assertDoesNotExist()
    }
}
