package com.example.dialatrip

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.dialatrip.screens.V15_UPDATE_PREFS
import com.example.dialatrip.screens.V15_UPDATE_SEEN_KEY
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import org.osmdroid.views.MapView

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

typealias MainActivityRule = AndroidComposeTestRule<*, MainActivity>

/**
 * MainActivity's compose rule with the effects' coroutines resumed on the main thread, as on a
 * device; the default test dispatcher resumes them on whichever thread a call returned from.
 */
@OptIn(ExperimentalTestApi::class)
fun mainActivityComposeRule() = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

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
