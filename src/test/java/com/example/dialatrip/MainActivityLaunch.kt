package com.example.dialatrip

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.dialatrip.screens.V15_UPDATE_PREFS
import com.example.dialatrip.screens.V15_UPDATE_SEEN_KEY
import org.junit.rules.ExternalResource
import java.time.Duration
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf

/**
 * Put outside the MainActivity compose rule: starts the stand-in and saves a new passenger's session
 * (the v1.5 notice already seen) before the activity is launched; beforeLaunch adds more.
 */
class SignedInPassenger(private val beforeLaunch: (Context) -> Unit = {}) : ExternalResource() {
    lateinit var session: AuthApi.AuthSession
    val userId: String get() = session.user!!.id!!

    override fun before() {
        TestBackend.server
        val context = ApplicationProvider.getApplicationContext<Context>()
        session = TestBackend.signInNewPassenger(context)
        context.getSharedPreferences(V15_UPDATE_PREFS, Context.MODE_PRIVATE).edit().putBoolean(V15_UPDATE_SEEN_KEY, true).commit()
        beforeLaunch(context)
    }
}

/** Put outside the MainActivity compose rule: starts the stand-in, with no session saved; beforeLaunch adds more. */
class SignedOut(private val beforeLaunch: (Context) -> Unit = {}) : ExternalResource() {
    override fun before() {
        TestBackend.server
        beforeLaunch(ApplicationProvider.getApplicationContext())
    }
}

typealias MainActivityRule = AndroidComposeTestRule<*, MainActivity>

fun MainActivityRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/** The map screen's osmdroid view. */
val MainActivityRule.mapView: MapView
    get() {
        fun find(view: View): MapView? = view as? MapView ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
        }
        var found: MapView? = null
        waitUntil(15_000) { found = find(activity.window.decorView); found != null }
        return found!!
    }

/** Runs the main looper on, 100 ms a step, until the condition holds. */
fun MainActivityRule.waitOnLooper(condition: () -> Boolean) = waitUntil(20_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    condition()
}

fun MainActivityRule.waitForShown(text: String) =
    waitOnLooper { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** From the map, opens the hamburger menu's item [title]. */
fun MainActivityRule.openFromMenu(title: String) {
    waitForShown("Pickup")
    onNodeWithContentDescription("Menu").performClick()
    waitForShown(title)
    onAllNodesWithText(title).filterToOne(hasClickAction()).performClick()
}
