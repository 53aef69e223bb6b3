/*
 * Walks a signed-out user through registration to the map: validation toasts in order, camera
 * permission, profile photo and Green ID Book captures, then terms acceptance. It finally reads
 * the new profile row from the backend to check how the entered values were stored. tapButton
 * scrolls before clicking, since buttons may sit below the visible part of the form. capture waits
 * until the form is back after each shot.
 */
package com.example.dialatrip

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class RegisterScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(SignedOut()).around(compose)

    private fun tapButton(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Waits for the camera screen with this title, presses the shutter, then waits until the
     * registration form shows again.
     */
    private fun capture(title: String) {
        compose.waitForShown(title)
        compose.onNodeWithContentDescription("Capture").performClick()
        compose.waitForShown("Create Account")
    }

    @Test
    fun aPassengerRegistersWithPhotoAndIdBookAndLandsOnTheMap() {
        val email = TestBackend.uniqueEmail()
        compose.waitForShown("Welcome Back")
        tapButton("Create account")
        compose.waitForShown("Create Account")

        tapButton("Register")
        // With every field empty, the first check to fail is the first name.
        assertEquals("Enter first name", lastToast())
        compose.onNodeWithText("First name").performTextInput("Thandi")
        compose.onNodeWithText("Surname").performTextInput("Mokoena")
        // Typed in capitals, while the saved session email is expected in lower case.
        compose.onNodeWithText("Email").performTextInput(email.uppercase())
        compose.onNodeWithText("Phone number").performTextInput("+27 82 123 4567")
        // Twelve digits, so the length check fails; the extra digit typed below makes thirteen,
        // because performTextInput adds to the existing text.
        compose.onNodeWithText("ID number").performTextInput("900101500908")
        compose.onNodeWithText("Password").performTextInput("secret123")
        tapButton("Register")
        assertEquals("ID number must be 13 digits", lastToast())
        compose.onNodeWithText("ID number").performTextInput("9")
        tapButton("Register")
        assertEquals("Capture profile photo", lastToast())

        tapButton("Capture Photo")
        // The first tap only asks for camera permission, and allowCamera answers the system
        // prompt.
        compose.waitForShown("Camera permission is required")
        allowCamera(compose.activity)
        capture("Profile Photo")
        compose.onNodeWithText("Retake Photo").assertExists()

        tapButton("Green ID Book")
        tapButton("Capture Document")
        capture("Fit your Green ID Book inside the guide and take a clear upright photo.")
        compose.onNodeWithText("Retake Document").assertExists()

        tapButton("Register")
        // With both captures done, registration still waits on the terms checkbox.
        assertEquals("Accept Terms & Privacy Policy", lastToast())

        // Taps 12 px in from the left edge of the toggleable node rather than at its centre, where
        // performClick would tap.
        compose.onNode(isToggleable()).performScrollTo().performTouchInput { click(centerLeft + Offset(12f, 0f)) }

        tapButton("Register")
        compose.waitForShown("Pickup")

        assertTrue(SessionManager.loadSession(context))
        assertEquals(email.lowercase(), SessionManager.userEmail)
        val profile = Json.parseToJsonElement(TestBackend.service("GET", "profiles?id=eq.${SessionManager.userId}"))
            .jsonArray.single().jsonObject
        assertEquals("Thandi", profile["first_name"]!!.jsonPrimitive.content)
        // The phone number is stored without the spaces it was typed with, and the account starts
        // as pending verification.
        assertEquals("+27821234567", profile["phone"]!!.jsonPrimitive.content)
        assertEquals("pending", profile["verification_status"]!!.jsonPrimitive.content)
        // Both uploads left http URLs on the profile row.
        assertTrue(profile["profile_photo_url"]!!.jsonPrimitive.content.startsWith("http"))
        assertTrue(profile["id_document_url"]!!.jsonPrimitive.content.startsWith("http"))
    }
}
