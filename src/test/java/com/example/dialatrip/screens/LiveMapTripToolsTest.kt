/*
 * Exercises the map's trip tools, start-up notices and saved emergency state through MainActivity,
 * reading and writing backend rows with TestBackend.service. Each class chains a SignedInPassenger
 * setup outside a compose rule whose coroutines use Dispatchers.Main, so seeded data is in place
 * before launch. Most waits go through the private extensions at the end, which step the main
 * looper forward in 100 ms slices until a node appears. tapInDialog clicks only the one clickable
 * match inside a dialog. Tests then check backend rows, shared preferences, toasts, and the
 * intents Robolectric recorded as started activities or services.
 */
package com.example.dialatrip.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.example.dialatrip.EmergencyContactApi
import com.example.dialatrip.MainActivity
import com.example.dialatrip.MainActivityRule
import com.example.dialatrip.SafetyApi
import com.example.dialatrip.SessionManager
import com.example.dialatrip.SignedInPassenger
import com.example.dialatrip.TestBackend
import com.example.dialatrip.TestTrips
import com.example.dialatrip.TripsApi
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The map's trip tools through MainActivity against the stand-in. The screen's coroutines run on the
 * main looper, as in the app, so a toast after a network call is shown from the main thread; the
 * waits move that looper's clock on. No screen-width qualifier: past 320dp a dialog holding a text
 * field never gets idle under Robolectric (robolectric#8460).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LiveMapTripToolsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val passenger = SignedInPassenger {
        shadowOf(context as android.app.Application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.FOREGROUND_SERVICE_LOCATION,
        )
        addProfile()
    }
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(passenger).around(compose)

    private fun waitFor(condition: () -> Boolean) = compose.waitOnLooper(condition)

    private fun waitForText(text: String) = compose.waitForShown(text)

    /**
     * Waits for the text first, then clicks the single clickable node that carries it; filterToOne
     * fails if no such node or more than one matches.
     */
    private fun tap(text: String) {
        waitForText(text)
        compose.onAllNodesWithText(text).filterToOne(hasClickAction()).performClick()
    }

    private fun tapInDialog(text: String) = compose.tapInDialog(text)

    /**
     * Creates a trip for the signed-in passenger, and getOrThrow makes a failed create fail the
     * test at once.
     */
    private fun newTrip(): TripsApi.TripItem = runBlocking { TripsApi.createTrip(TestTrips.request()).getOrThrow() }

    private fun tripRow(id: String): String = TestBackend.service("GET", "trips?id=eq.$id")

    /** The trip at the dropoff, with a driver whose PayShap details the stand-in knows. */
    private fun tripAtDropoff(): TripsApi.TripItem {
        val trip = newTrip()
        val driverId = UUID.randomUUID().toString()
        // The driver profile gets a fresh id and an email built from that id, so repeated calls
        // never clash; the PATCH then links this driver to the trip and moves it to
        // dropoff_reached.
        TestBackend.service(
            "POST", "driver_profiles",
            """{"id":"$driverId","email":"lindi-$driverId@example.com","full_name":"Lindi Driver",
            "payshap_reference":"LINDI01","payshap_phone":"0825550199","bank_name":"First Bank"}"""
        )
        TestBackend.service(
            "PATCH", "trips?id=eq.${trip.id}",
            """{"status":"dropoff_reached","driver_id":"$driverId","driver_full_name":"Lindi Driver"}"""
        )
        return trip
    }

    /**
     * Works like the service queue: each call removes the activity intents it returns.
     */
    private fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(compose.activity.application).nextStartedActivity }.toList()

    private fun emergencyPrefs() = context.getSharedPreferences(EMERGENCY_PREFS, Context.MODE_PRIVATE)

    /**
     * Saves the passenger's emergency contact number ahead of the emergency flows; tests that skip
     * this step reach the no-contact path.
     */
    private fun setEmergencyContact() = runBlocking { EmergencyContactApi.updateEmergencyContact("+27 82 555 0123").getOrThrow() }

    @Test
    fun theTripIsSharedThenSharingStops() {
        val trip = newTrip()
        tap("Share Trip")
        tapInDialog("Share")
        // Polls the trip row until share_enabled turns true, stepping the looper between reads.
        waitFor { tripRow(trip.id).contains("\"share_enabled\":true") }
        waitForText("Trip sharing enabled")
        val shared = startedActivities().single { it.action == Intent.ACTION_CHOOSER }
        // The chooser wraps the real send intent in EXTRA_INTENT, and that intent's EXTRA_TEXT is
        // the link, which must equal the share_url stored on the row.
        val link = shared.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(tripRow(trip.id).contains("\"share_url\":\"$link\""))

        tap("Stop Sharing")
        tapInDialog("Stop Sharing")
        waitForText("Trip sharing disabled")
        assertTrue(tripRow(trip.id).contains("\"share_enabled\":false"))
        compose.onNodeWithText("Share Trip").assertExists()
    }

    @Test
    fun anEmergencyOnATripAlertsTheContactAndIsTracked() {
        setEmergencyContact()
        val trip = newTrip()
        waitForText("Waiting for a driver")
        tap("Emergency")
        tapInDialog("Activate")
        // The active emergency id appears in shared preferences once activation finishes, and its
        // presence is the signal to go on.
        waitFor { emergencyPrefs().getString("passenger_active_emergency_id", null) != null }
        val emergencyId = emergencyPrefs().getString("passenger_active_emergency_id", null)!!
        val event = TestBackend.service("GET", "emergency_events?id=eq.$emergencyId")
        assertTrue(event.contains("\"trip_id\":\"${trip.id}\""))
        assertTrue(event.contains("\"emergency_contact_phone\":\"+27 82 555 0123\""))

        val whatsApp = startedActivities().single { it.action == Intent.ACTION_VIEW }
        // The wa.me link drops the plus sign and spaces, so "+27 82 555 0123" becomes 27825550123;
        // the query carries the message, which names the trip id.
        assertEquals("https://wa.me/27825550123", whatsApp.data.toString().substringBefore("?"))
        assertTrue(whatsApp.data!!.getQueryParameter("text")!!.contains("Trip ID: ${trip.id}"))

        val services = mutableListOf<Intent>()
        // Services are collected into a list across polls because each nextStartedService pull
        // removes the intent; without the list, a matching intent pulled in an earlier poll would
        // be lost.
        waitFor {
            services += generateSequence { shadowOf(compose.activity.application).nextStartedService }
            services.any { it.getStringExtra("extra_emergency_id") == emergencyId }
        }
        val tracking = services.last { it.getStringExtra("extra_emergency_id") == emergencyId }
        assertEquals(trip.id, tracking.getStringExtra("extra_trip_id"))
        // The tracking deadline passed to the service must lie more than 44 minutes after the
        // current time.
        assertTrue(tracking.getLongExtra("extra_emergency_until_ms", 0L) > System.currentTimeMillis() + 44 * 60_000L)
        compose.onNodeWithText("Cancel Emergency").assertExists()
    }

    @Test
    fun anEmergencyWithNoContactLeadsToMyProfile() {
        tap("Emergency")
        tapInDialog("Activate")
        waitForText("No Emergency Contact")
        tapInDialog("Add Contact")
        waitForText("My Profile")
        waitForText("Enter the WhatsApp number and tap Save.")
        // "[]" means no emergency event row exists for the passenger, so activating without a
        // contact writes nothing.
        assertEquals("[]", TestBackend.service("GET", "emergency_events?user_id=eq.${passenger.userId}"))
    }

    @Test
    fun anEmergencyWithoutATripIsCancelledWithThePinAndAReason() {
        setEmergencyContact()
        // Sets 2468 as the passenger's cancel PIN before the emergency is activated.
        runBlocking { SafetyApi.setEmergencySafetyPins("passenger", "2468", null).getOrThrow() }
        tap("Emergency")
        tapInDialog("Activate")
        waitForText("Cancel Emergency")
        val emergencyId = emergencyPrefs().getString("passenger_active_emergency_id", null)!!
        // With no trip open, the event row stores trip_id as null.
        assertTrue(TestBackend.service("GET", "emergency_events?id=eq.$emergencyId").contains("\"trip_id\":null"))
        // single() also proves that the chat link was the only activity started.
        assertEquals(Intent.ACTION_VIEW, startedActivities().single().action)

        tap("Cancel Emergency")
        waitForText("Emergency Cancel PIN")
        // 1357 is not the saved PIN, so after a reason is chosen the screen reports it as
        // incorrect and keeps the PIN field.
        compose.onNodeWithText("Emergency Cancel PIN").performTextInput("1357")
        tapInDialog("Cancel Emergency")
        tapInDialog("I am safe now")
        waitForText("Incorrect Emergency Cancel PIN")

        // performTextReplacement swaps the wrong PIN for 2468 instead of appending to it.
        compose.onNodeWithText("Emergency Cancel PIN").performTextReplacement("2468")
        tapInDialog("Cancel Emergency")
        tapInDialog("I am safe now")
        waitForText("Emergency cancelled")
        val event = TestBackend.service("GET", "emergency_events?id=eq.$emergencyId")
        assertTrue(event.contains("\"status\":\"cancelled\"") && event.contains("\"cancel_reason\":\"I am safe now\""))
        // A successful cancel clears the stored id, and the map shows Emergency again in place of
        // Cancel Emergency.
        assertEquals(null, emergencyPrefs().getString("passenger_active_emergency_id", null))
        compose.onNodeWithText("Emergency").assertExists()
    }

    @Test
    fun cancellingAnEmergencyWithNoPinLeadsToSettingOne() {
        setEmergencyContact()
        tap("Emergency")
        tapInDialog("Activate")
        tap("Cancel Emergency")
        waitForText("Emergency Cancel PIN Required")
        // Set PIN leads to the profile screen's PIN hint while the emergency stays active, with
        // its id still stored.
        tapInDialog("Set PIN")
        waitForText("Tap Set Emergency PIN to create your cancel PIN.")
        assertTrue(emergencyPrefs().getString("passenger_active_emergency_id", null) != null)
    }

    @Test
    fun anIssueIsReported() {
        tap("Report")
        waitForText("What happened?")
        // The padded text must be stored trimmed, and with no trip open the report's trip_id is
        // null.
        compose.onNodeWithText("What happened?").performTextInput("  The driver took a wrong turn  ")
        tapInDialog("Submit")
        waitForText("Report submitted")
        assertEquals("Report submitted", ShadowToast.getTextOfLatestToast())
        val reports = TestBackend.service("GET", "app_reports?reporter_id=eq.${passenger.userId}")
        assertTrue(reports.contains("\"description\":\"The driver took a wrong turn\"") && reports.contains("\"trip_id\":null"))
    }

    @Test
    fun theDriverIsPaidByPayShapAfterSeeingTheDetails() {
        val trip = tripAtDropoff()
        tap("Pay Driver")
        waitForText("PayShap reference: LINDI01")
        // The reference and number come from the driver_profiles row that tripAtDropoff seeded.
        compose.onNodeWithText("Amount: R 230.00").assertExists()
        compose.onNodeWithText("PayShap number: 0825550199").assertExists()
        tapInDialog("PayShap")
        // Paying by PayShap marks the trip completed with paid_amount 230, the same as the amount
        // shown.
        waitFor { tripRow(trip.id).contains("\"status\":\"completed\"") }
        waitForText("PayShap payment marked as paid")
        assertTrue(tripRow(trip.id).contains("\"paid_amount\":230"))
    }

    @Test
    fun thePaidTripIsRated() {
        val trip = tripAtDropoff()
        tap("Pay Driver")
        waitForText("PayShap reference: LINDI01")
        tapInDialog("Cash")
        waitForText("Rate Your Trip")
        assertEquals("Cash payment marked as paid", ShadowToast.getTextOfLatestToast())
        // Tapping Good is stored as rating 1 on the trip row.
        tapInDialog("Good")
        waitForText("Thank you for rating your trip")
        assertTrue(tripRow(trip.id).contains("\"rating\":1"))
        compose.onNodeWithText("Rate Your Trip").assertDoesNotExist()
    }

    @Test
    fun theMenuOpensReferADriverMyContractsAndHelp() {
        waitForText("Pickup")
        compose.onNodeWithContentDescription("Menu").performClick()
        tap("Refer A Driver")
        waitFor { compose.onAllNodes(hasText("Email a Referral")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Refer a driver poster").assertExists()
        // The button is scrolled into view before the click, and the mail intent it starts must be
        // a SENDTO to the mailto address.
        compose.onNodeWithText("Email a Referral").performScrollTo().performClick()
        val email = startedActivities().last()
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals("mailto:help@support.example", email.data.toString())
        // Back closes the referral screen without raising the Exit App dialog.
        Espresso.pressBack()
        compose.onNodeWithText("Email a Referral").assertDoesNotExist()
        compose.onNodeWithText("Exit App").assertDoesNotExist()

        compose.onNodeWithContentDescription("Menu").performClick()
        tap("My Contracts")
        // My Contracts only shows a toast.
        assertEquals("Coming Soon!", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithContentDescription("Menu").performClick()
        tap("Help & Support")
        waitForText("Support & Assistance")
        tap("Open My Trips")
        waitForText("Completed, unpaid and cancelled trip history")
    }
}

/** A suspended passenger who has not seen the v1.5 notice, on a trip whose driver was banned. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LiveMapNoticesTest {
    private val banMessage = "Your driver has been removed for safety reasons. Stay safe and contact support."
    private lateinit var trip: TripsApi.TripItem
    private val passenger = SignedInPassenger { context ->
        context.getSharedPreferences(V15_UPDATE_PREFS, Context.MODE_PRIVATE).edit().clear().commit()
        addProfile()
        // Marks the profile suspended, which the screen shows as an Account Suspended card.
        TestBackend.service("PATCH", "profiles?id=eq.${SessionManager.userId}", """{"is_suspended":true}""")
        trip = runBlocking { TripsApi.createTrip(TestTrips.request()).getOrThrow() }
        // The accepted trip carries a driver ban alert text, which is shown in a dialog after the
        // notice.
        TestBackend.service(
            "PATCH", "trips?id=eq.${trip.id}",
            """{"status":"accepted","driver_id":"${UUID.randomUUID()}","driver_full_name":"Banned Driver",
            "driver_ban_safety_alert":"$banMessage"}"""
        )
    }
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(passenger).around(compose)

    private fun waitForText(text: String) = compose.waitForShown(text)

    private fun tapInDialog(text: String) = compose.tapInDialog(text)

    @Test
    fun theNoticeTheBanAlertTheSuspendedCardAndTheExitDialog() {
        waitForText("What's New in v1.5")
        tapInDialog("Later")
        // Tapping Later still records the notice as seen.
        assertTrue(compose.activity.getSharedPreferences(V15_UPDATE_PREFS, Context.MODE_PRIVATE).getBoolean(V15_UPDATE_SEEN_KEY, false))
        waitForText(banMessage)
        tapInDialog("OK")
        compose.onNodeWithText(banMessage).assertDoesNotExist()

        waitForText("Account Suspended")
        compose.onNodeWithText("Cancel").performClick()
        tapInDialog("Yes, Cancel")
        // Steps the main looper 30 times by 100 ms, three seconds in all, then checks that nothing
        // changed: Cancel is still shown and the row is still accepted, so a suspended passenger's
        // cancel never reaches the trip.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        compose.onNodeWithText("Cancel").assertExists()
        assertTrue(TestBackend.service("GET", "trips?id=eq.${trip.id}").contains("\"status\":\"accepted\""))
        compose.onNodeWithText("Contact Support").performClick()
        waitForText("Support & Assistance")
        compose.onNodeWithContentDescription("Back").performClick()
        // Waits for the support screen to leave after Back is tapped.
        compose.waitOnLooper { compose.onAllNodes(hasText("Support & Assistance")).fetchSemanticsNodes().isEmpty() }

        // Back on the map opens the exit dialog, and Exit finishes the activity.
        Espresso.pressBack()
        tapInDialog("Exit")
        assertTrue(compose.activity.isFinishing)
    }
}

/** An emergency an earlier start saved, its tracking window ended 15 minutes ago. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LiveMapSavedEmergencyTest {
    /**
     * The saved emergency's window ended 15 minutes before launch, so start-up must drop it.
     */
    private val passenger = SignedInPassenger { context -> saveEmergency(context, System.currentTimeMillis() - 15 * 60_000L) }
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(passenger).around(compose)

    private fun saveEmergency(context: Context, untilMs: Long) = context.getSharedPreferences(EMERGENCY_PREFS, Context.MODE_PRIVATE)
        .edit().putString("passenger_active_emergency_id", UUID.randomUUID().toString())
        .putLong("passenger_active_emergency_until_ms", untilMs).commit()

    @Test
    fun anEndedEmergencyIsDroppedAndARunningOneIsRestored() {
        compose.waitForShown("Emergency")
        compose.onNodeWithText("Cancel Emergency").assertDoesNotExist()
        val prefs = compose.activity.getSharedPreferences(EMERGENCY_PREFS, Context.MODE_PRIVATE)
        assertEquals(null, prefs.getString("passenger_active_emergency_id", null))

        // A window ending 30 minutes ahead is written, and recreating the activity must restore
        // the emergency, showing Cancel Emergency in place of Emergency.
        saveEmergency(compose.activity, System.currentTimeMillis() + 30 * 60_000L)
        compose.activityRule.scenario.recreate()
        compose.waitForShown("Cancel Emergency")
        compose.onNodeWithText("Emergency").assertDoesNotExist()
    }
}

/** Runs the main looper on, 100 ms a step, until the condition holds. */
private fun MainActivityRule.waitOnLooper(condition: () -> Boolean) = waitUntil(15_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    condition()
}

private fun MainActivityRule.waitForShown(text: String) =
    waitOnLooper { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

private fun MainActivityRule.tapInDialog(text: String) {
    waitForShown(text)
    // Restricting the match to clickable nodes under a dialog picks the dialog's button when the
    // same text also shows behind it, as Cancel Emergency does on the map and in its dialog.
    onAllNodesWithText(text).filterToOne(hasClickAction() and hasAnyAncestor(isDialog())).performClick()
}

/** The signed-in passenger's own profile row, as registering leaves it. */
internal fun addProfile() = TestBackend.service(
    "POST", "profiles",
    """{"id":"${SessionManager.userId}","first_name":"Naledi","surname":"Khumalo","email":"${SessionManager.userEmail}",
    "phone":"0825550100","verification_status":"verified"}"""
)
