/*
 * Checks the passenger's My Profile screen, opened from the map menu, and the PIN-change
 * validator. The passenger rule seeds a profile row, one completed trip and three passenger
 * ratings. It also caches a placeholder profile, so the screen first shows cached data and the
 * server load then replaces it. The focus test instead writes a focus target into preferences
 * before launch. It then checks that the screen scrolls to the emergency area, shows the hint once
 * and clears the target. Waits use the looper-stepping helpers imported from the main test
 * package.
 */
package com.example.dialatrip.screens

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.dialatrip.MainActivity
import com.example.dialatrip.SessionManager
import com.example.dialatrip.SignedInPassenger
import com.example.dialatrip.TestBackend
import com.example.dialatrip.openFromMenu
import com.example.dialatrip.waitForShown
import com.example.dialatrip.waitOnLooper
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MyProfileScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The lambda runs after sign-in, so SessionManager.userId is set; the !! fails the setup
     * otherwise.
     */
    private val passenger = SignedInPassenger { context ->
        val passengerId = SessionManager.userId!!
        TestBackend.service(
            "POST", "profiles",
            """{"id":"$passengerId","first_name":"Thandi","surname":"Mokoena","email":"thandi@example.com",
            "phone":"0821234567","id_number":"9001015800086","verification_status":"verified"}"""
        )
        TestBackend.service("POST", "trips", """{"passenger_id":"$passengerId","status":"completed"}""")
        // With ratings 1, 1 and -1, two of the three are positive, which the screen shows as 67%
        // positive over 3 ratings.
        listOf(1, 1, -1).forEach {
            TestBackend.service("POST", "trip_ratings", """{"rated_role":"passenger","rated_id":"$passengerId","rating":$it}""")
        }
        // The cached name differs from the server row, so seeing the full name later proves the
        // screen loaded from the server and rewrote the cache.
        SessionManager.saveCachedProfileJson(context, """{"fullName":"Cached Name"}""")
    }
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(passenger).around(compose)

    private fun waitForText(text: String) = compose.waitForShown(text)

    /**
     * Finds the text field whose label matches and scrolls it into view before it is used.
     */
    private fun field(label: String): SemanticsNodeInteraction =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo()

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun loadedProfileTrustContactPinSupportAndBack() {
        val passengerId = passenger.userId
        compose.openFromMenu("My Profile")
        waitForText("Thandi Mokoena")
        assertTrue(SessionManager.getCachedProfileJson(context)!!.contains("Thandi Mokoena"))
        // The id number is masked to its first six and last two digits, so 9001015800086 shows as
        // 900101*****86.
        compose.onNodeWithText("900101*****86").assertExists()
        compose.onNodeWithContentDescription("Verified").assertExists()
        waitForText("⭐ Good Passenger")
        compose.onNodeWithText("✔ 1 completed trips").assertExists()
        compose.onNodeWithText("👍 67% positive feedback • 3 ratings").assertExists()

        // The typed "+27 82 555-0101" is normalised, with the spaces and the hyphen removed,
        // leaving +27825550101 in the field and in the saved row.
        field("WhatsApp Number").performTextInput("+27 82 555-0101")
        compose.onNode(hasSetTextAction() and hasText("+27825550101")).assertExists()
        tap("Save")
        // Save opens a confirmation, and Save to Profile writes emergency_contact_phone.
        compose.onNodeWithText("Save to Profile").performClick()
        waitForText("WhatsApp number saved successfully.")
        val row = TestBackend.service("GET", "profiles?id=eq.$passengerId&select=emergency_contact_phone")
        assertEquals("""[{"emergency_contact_phone":"+27825550101"}]""", row)

        waitForText("Set Emergency PIN")
        tap("Set Emergency PIN")
        field("Emergency Cancel PIN").performTextInput("1221")
        field("Confirm Emergency Cancel PIN").performTextInput("1221")
        // 1221 reads the same reversed, so saving is refused with that message.
        tap("Save PIN")
        compose.onNodeWithText("Choose a PIN that is different when reversed").assertExists()
        field("Emergency Cancel PIN").performTextReplacement("1357")
        field("Confirm Emergency Cancel PIN").performTextReplacement("1357")
        tap("Save PIN")
        waitForText("Cancellation PIN saved successfully.")
        // Editing needs the current PIN 1357 and then the new PIN 2468 typed twice.
        tap("Edit Emergency PIN")
        field("Current Emergency Cancel PIN").performTextInput("1357")
        field("New Emergency Cancel PIN").performTextInput("2468")
        field("Confirm Emergency Cancel PIN").performTextInput("2468")
        tap("Save PIN")
        waitForText("Cancellation PIN saved successfully.")
        compose.onNodeWithText("Emergency Cancel PIN saved").assertExists()

        tap("Call Support")
        val dial = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // Call Support starts a dial intent for the support number rather than placing a call.
        assertEquals("tel:0100000000", dial.dataString)

        compose.onNodeWithContentDescription("Back").performClick()
        waitForText("Pickup")
    }

    @Test
    fun pinChangeRules() {
        // validateEmergencyCancelPinChange returns an error message, or null when the change is
        // allowed.
        fun check(current: String, new: String, confirm: String, hasPin: Boolean) =
            validateEmergencyCancelPinChange(current, new, confirm, hasPin)

        // Each case trips one check: a blank current PIN when one exists, a current length outside
        // 4 to 6, an empty new PIN, a bad new length, an empty confirmation, a mismatch, a new PIN
        // equal to the current one, and a palindrome such as 12321.
        assertEquals("Enter your current Emergency Cancel PIN", check(" ", "1357", "1357", true))
        assertEquals("Current Emergency Cancel PIN must be 4 to 6 digits", check("123", "1357", "1357", true))
        assertEquals("Enter new Emergency Cancel PIN", check("", "", "", false))
        assertEquals("Emergency Cancel PIN must be 4 to 6 digits", check("", "1234567", "1234567", false))
        assertEquals("Confirm new Emergency Cancel PIN", check("", "1357", "", false))
        assertEquals("Emergency Cancel PINs do not match", check("", "1357", "1358", false))
        assertEquals("New Emergency Cancel PIN cannot match the current PIN", check("1357", "1357", "1357", true))
        assertEquals("Choose a PIN that is different when reversed", check("", "12321", "12321", false))
        // A new PIN with surrounding spaces passes when its trimmed value matches the
        // confirmation, and with no existing PIN the empty current value is not checked.
        assertNull(check("", " 1357 ", "1357", false))
        assertNull(check("1357", "2468", "2468", true))
    }
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MyProfileFocusTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is the preferences file the screen reads its focus target from; writing it before
     * launch opens the profile focused on the emergency area.
     */
    private val focusPrefs = context.getSharedPreferences("dialatrip_profile_focus", Context.MODE_PRIVATE)
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(SignedInPassenger { context ->
        SessionManager.saveCachedProfileJson(context, """{"fullName":"Cached Name"}""")
        focusPrefs.edit().putString("focus_target", "emergency_pin").commit()
    }).around(compose)

    @Test
    fun aFocusHintFromTheMapScrollsToAndHighlightsTheEmergencyAreaOnce() {
        compose.openFromMenu("My Profile")
        // assertIsDisplayed throws until the section is in view, so runCatching turns it into a
        // condition for the looper poll.
        compose.waitOnLooper {
            runCatching { compose.onNodeWithText("Emergency Contact & Cancel PIN").assertIsDisplayed() }.isSuccess
        }
        compose.onNodeWithText("Tap Set Emergency PIN to create your cancel PIN.").assertExists()
        // The focus target is removed once it is used, so the hint applies only a single time.
        assertNull(focusPrefs.getString("focus_target", null))
        // The server has no profile row for this passenger, so the cached one stays.
        compose.onNodeWithText("Cached Name").assertExists()

        // The hint disappears after a while, so the looper is stepped one second at a time, within
        // a 20-second limit, until its text is gone.
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.onAllNodes(hasText("Tap Set Emergency PIN to create your cancel PIN.")).fetchSemanticsNodes().isEmpty()
        }
    }
}
