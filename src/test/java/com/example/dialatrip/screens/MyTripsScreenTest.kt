/*
 * Checks the My Trips screen under Robolectric. Before MainActivity starts, it seeds the cached
 * trip list in SessionManager and trip rows in the test backend, then drives the screen with
 * Compose test actions. When signed in, the fetched trip must replace the cached one and be
 * written back to the cache, Refresh must pick up a newly inserted row, and Copy Details must fill
 * the clipboard and show a toast. With an unknown session, the failed fetch must be logged while
 * the cached trip stays on screen, and a refresh after the session is cleared must empty the list.
 */
package com.example.dialatrip.screens

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.dialatrip.MainActivity
import com.example.dialatrip.SessionManager
import com.example.dialatrip.SignedInPassenger
import com.example.dialatrip.SignedOut
import com.example.dialatrip.TestBackend
import com.example.dialatrip.TripsApi
import com.example.dialatrip.openFromMenu
import com.example.dialatrip.waitForShown
import com.example.dialatrip.waitOnLooper
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.builtins.ListSerializer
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

/**
 * Stores a one-item list, serialized as TripsApi.TripItem, as the cached trips JSON, so the screen
 * has something to show before any fetch returns.
 */
private fun cacheTrip(context: Context, pickup: String) = SessionManager.saveCachedTripsJson(
    context,
    Json.encodeToString(
        ListSerializer(TripsApi.TripItem.serializer()),
        listOf(TripsApi.TripItem(id = "cached-trip", status = "completed", pickupAddress = pickup))
    )
)

private fun insertTrip(passengerId: String, pickup: String): String {
    val rows = TestBackend.service(
        "POST", "trips",
        """{"passenger_id":"$passengerId","status":"completed","pickup_address":"$pickup",
        "dropoff_address":"5 Harbour Road","estimated_fare":120.0,"driver_full_name":"Sipho Driver"}"""
    )
    // Takes the id from the first element of the JSON array the backend call returns, so the test
    // can match it against the Trip ID line of the copied text; an empty reply throws here.
    return Json.parseToJsonElement(rows).jsonArray[0].jsonObject["id"]!!.jsonPrimitive.content
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MyTripsScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The setup block reads SessionManager.userId, so it needs a signed-in session when it runs; a
     * null id throws at once.
     */
    private val passenger = SignedInPassenger { context ->
        cacheTrip(context, "1 Cached Lane")
        insertTrip(SessionManager.userId!!, "10 Server Street")
    }
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * passenger wraps compose, so sign-in and seeding finish before MainActivity launches, and the
     * screen's first load sees both the cached trip and the server trip.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(passenger).around(compose)

    @Test
    fun serverTripsReplaceTheCachedOnesAndRefreshExpandAndCopy() {
        compose.openFromMenu("My Trips")
        compose.waitForShown("10 Server Street")
        compose.onNodeWithText("1 Cached Lane").assertDoesNotExist()
        assertTrue(SessionManager.getCachedTripsJson(context)!!.contains("10 Server Street"))

        val newTripId = insertTrip(passenger.userId, "20 Refresh Road")
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitForShown("20 Refresh Road")

        compose.onNodeWithText("20 Refresh Road").performClick()
        compose.onNodeWithText("Copy Details").performScrollTo().performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val copied = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The row was stored with status completed, yet the copied text must read Status: PAID, so
        // the screen maps one to the other when it formats details.
        assertTrue(copied, copied.startsWith("Dial-A-Trip Trip Details\nTrip ID: $newTripId\nStatus: PAID"))
        assertTrue(copied, copied.contains("Pickup: 20 Refresh Road\nDestination: 5 Harbour Road"))
        assertEquals("Trip details copied", ShadowToast.getTextOfLatestToast())
    }
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MyTripsUnknownSessionTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(SignedOut { context ->
        SessionManager.saveLoginSession(context, "unknown-user", "ghost@example.com", "bad-token", "bad-refresh")
        cacheTrip(context, "1 Cached Lane")
    }).around(compose)

    @Test
    fun cachedTripsStayWhenTheServerFailsAndGoWithoutASession() {
        compose.openFromMenu("My Trips")
        // Polls until the backend holds an error log for this email and load_passenger_trips; any
        // reply other than [] means the failed load was recorded, so the cache check below runs
        // only after the fetch has given up.
        compose.waitOnLooper {
            TestBackend.service("GET", "app_error_logs?action_name=eq.load_passenger_trips&user_email=eq.ghost@example.com") != "[]"
        }
        compose.onNodeWithText("1 Cached Lane").assertExists()

        // Unlike the server failure above, a missing session must drop the cached trip and show
        // the no-session message.
        SessionManager.clearSession(context)
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitForShown("No active session")
        compose.onNodeWithText("1 Cached Lane").assertDoesNotExist()
    }
}
