package com.example.dialatrip

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.dialatrip.screens.CameraCaptureScreen
import com.example.dialatrip.screens.PassengerCaptureGuideType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraCaptureTest {
    @get:Rule
    val compose = mainThreadComposeRule()

    @Test
    fun aProfileShotIsAskedForTakenTurnedUprightShrunkAndHandedBack() {
        var captured: Uri? = null
        var backs = 0
        val scenario = hostScreen {
            CameraCaptureScreen(
                guideType = PassengerCaptureGuideType.PASSENGER_PROFILE,
                title = "Profile Photo",
                instruction = "Fit your face inside the guide",
                onBack = { backs++ },
                onCaptured = { captured = it }
            )
        }
        compose.onNodeWithText("Camera permission is required").assertExists()

        allowCamera(scenario)
        compose.onNodeWithText("Fit your face inside the guide").assertExists()
        compose.onNodeWithContentDescription("Capture").performClick()
        compose.waitFor { captured != null }

        // The camera's 1600 x 1200 landscape shot, tagged as taken upright, comes back portrait
        // with its longest side at the profile's 1200.
        assertEquals("file", captured!!.scheme)
        val photo = BitmapFactory.decodeFile(captured!!.path)
        assertEquals(900, photo.width)
        assertEquals(1200, photo.height)

        compose.onNodeWithContentDescription("Back").performClick()
        assertEquals(1, backs)
    }
}
