package com.example.dialatrip

import android.graphics.BitmapFactory
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The camera as registering opens it for the profile photo. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CameraCaptureTest {
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(SignedOut()).around(compose)

    private fun tapButton(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun aProfileShotIsAskedForTakenTurnedUprightShrunkAndHandedBack() {
        compose.waitForShown("Welcome Back")
        tapButton("Create account")
        compose.waitForShown("Create Account")
        tapButton("Capture Photo")
        compose.waitForShown("Camera permission is required")

        allowCamera(compose.activity)
        compose.waitForShown("Fit your face inside the guide and take a clear upright photo.")
        compose.onNodeWithContentDescription("Capture").performClick()
        compose.waitForShown("Retake Photo")

        // The camera's own shot is written to the app's private cache, not to shared storage.
        assertEquals(1, compose.activity.cacheDir.list()!!.count { it.startsWith("dialatrip_passenger_profile_") })
        // The camera's 1600 x 1200 landscape shot, tagged as taken upright, comes back portrait
        // with its longest side at the profile's 1200.
        val shot = compose.activity.cacheDir.listFiles { file -> file.name.startsWith("passenger_profile_") }!!.single()
        val photo = BitmapFactory.decodeFile(shot.path)
        assertEquals(900, photo.width)
        assertEquals(1200, photo.height)

        tapButton("Retake Photo")
        compose.waitForShown("Profile Photo")
        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitForShown("Retake Photo")
    }
}
