/*
 * Drives the login screen for an existing account whose email and password were saved as
 * remembered before launch. The test checks that the remembered details fill the form and that a
 * wrong password is refused with a toast and no saved session. Logging in after switching the
 * remember toggle off must open the map and clear the remembered email.
 */
package com.example.dialatrip

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val email = TestBackend.uniqueEmail()
    private lateinit var account: AuthApi.AuthSession
    /**
     * Declared before rules, because the RuleChain below is built from it when the test object is
     * constructed.
     */
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(SignedOut {
        // Runs in SignedOut.before, after the backend starts and before the activity launches, so
        // the login screen opens with these details remembered.
        account = runBlocking { AuthApi.register(email, "secret123").getOrThrow() }
        SessionManager.saveRememberedLoginDetails(context, email, "secret123", remember = true)
    }).around(compose)

    @Test
    fun rememberedDetailsLogInToTheMapAfterAWrongPasswordIsRefused() {
        compose.waitForShown("Welcome Back")
        // Going to registration and pressing Back must return to the login form.
        compose.onNodeWithText("Create account").performScrollTo().performClick()
        compose.waitForShown("Create Account")
        Espresso.pressBack()
        compose.waitForShown("Welcome Back")

        compose.onNodeWithText(email).assertExists()
        // The password is hidden until toggled, so its text can only be found after this click.
        compose.onNodeWithContentDescription("Toggle password").performClick()
        compose.onNodeWithText("secret123").assertExists()

        compose.onNodeWithText("secret123").performTextReplacement("wrong-password")
        compose.onNodeWithText("Log In").performScrollTo().performClick()
        compose.waitOnLooper { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Invalid login credentials", ShadowToast.getTextOfLatestToast())
        assertFalse(SessionManager.loadSession(context))

        compose.onNodeWithText("wrong-password").performTextReplacement("secret123")
        // The only toggleable node is the remember option, which starts on because of remember =
        // true; clicking it turns it off, which is why the remembered email is empty afterwards.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("Log In").performScrollTo().performClick()
        compose.waitForShown("Pickup")

        assertTrue(SessionManager.loadSession(context))
        assertEquals(account.user!!.id, SessionManager.userId)
        assertEquals(email, SessionManager.userEmail)
        assertFalse(SessionManager.shouldRememberLogin(context))
        assertEquals("", SessionManager.getRememberedEmail(context))
    }
}
