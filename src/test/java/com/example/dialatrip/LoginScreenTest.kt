package com.example.dialatrip

import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule
    val compose = mainThreadComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun startBackend() {
        TestBackend.server
    }

    @Test
    fun rememberedDetailsLogInToTheMapAfterAWrongPasswordIsRefused() {
        val email = TestBackend.uniqueEmail()
        val account = runBlocking { AuthApi.register(email, "secret123").getOrThrow() }
        SessionManager.saveRememberedLoginDetails(context, email, "secret123", remember = true)
        hostEntryRoutes(start = "login")

        compose.onNodeWithText("Create account").performScrollTo().performClick()
        compose.waitForText("Create Account")
        Espresso.pressBack()
        compose.waitForText("Welcome Back")

        compose.onNodeWithText(email).assertExists()
        compose.onNodeWithContentDescription("Toggle password").performClick()
        compose.onNodeWithText("secret123").assertExists()

        compose.onNodeWithText("secret123").performTextReplacement("wrong-password")
        compose.onNodeWithText("Log In").performScrollTo().performClick()
        compose.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid login credentials", ShadowToast.getTextOfLatestToast())
        assertFalse(SessionManager.loadSession(context))

        compose.onNodeWithText("wrong-password").performTextReplacement("secret123")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("Log In").performScrollTo().performClick()
        compose.waitForText("map")

        assertTrue(SessionManager.loadSession(context))
        assertEquals(account.user!!.id, SessionManager.userId)
        assertEquals(email, SessionManager.userEmail)
        assertFalse(SessionManager.shouldRememberLogin(context))
        assertEquals("", SessionManager.getRememberedEmail(context))
    }
}
