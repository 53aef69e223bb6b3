package com.example.dialatrip

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.dialatrip.screens.V15_UPDATE_PREFS
import com.example.dialatrip.screens.V15_UPDATE_SEEN_KEY
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.rules.ExternalResource
import java.time.Duration
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf

/**
 * Put outside the MainActivity compose rule: starts the stand-in and saves a new passenger's session
 * (the v1.5 notice already seen, no update offered) before the activity is launched; beforeLaunch adds more.
 */
class SignedInPassenger(private val beforeLaunch: (Context) -> Unit = {}) : ExternalResource() {
    lateinit var session: AuthApi.AuthSession
    val userId: String get() = session.user!!.id!!

    override fun before() {
        TestBackend.server
        TestBackend.service("DELETE", "app_versions?app=eq.passenger")
        val context = ApplicationProvider.getApplicationContext<Context>()
        session = TestBackend.signInNewPassenger(context)
        context.getSharedPreferences(V15_UPDATE_PREFS, Context.MODE_PRIVATE).edit().putBoolean(V15_UPDATE_SEEN_KEY, true).commit()
        beforeLaunch(context)
    }
}

/** Put outside the MainActivity compose rule: starts the stand-in, with no session saved and no update offered; beforeLaunch adds more. */
class SignedOut(private val beforeLaunch: (Context) -> Unit = {}) : ExternalResource() {
    override fun before() {
        TestBackend.server
        TestBackend.service("DELETE", "app_versions?app=eq.passenger")
        beforeLaunch(ApplicationProvider.getApplicationContext())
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

/** The user allows the camera in the system prompt the screen opened. */
fun allowCamera(activity: Activity) {
    val request = shadowOf(activity).lastRequestedPermission
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    activity.onRequestPermissionsResult(
        request.requestCode,
        request.requestedPermissions,
        intArrayOf(PackageManager.PERMISSION_GRANTED)
    )
}

/** The passenger app's app_versions row as the admins set it. */
fun setPassengerVersion(latestVersionCode: Int, forceUpdate: Boolean = false) {
    TestBackend.service(
        "POST",
        "app_versions",
        """{"app":"passenger","latest_version_code":$latestVersionCode,"latest_version_name":"1.6.0",
           "min_supported_version_code":1,"force_update":$forceUpdate,
           "apk_url":"https://updates.example/passenger.apk","update_message":"Faster pickups"}"""
    )
}
