package com.example.dialatrip

import android.Manifest
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ActivityScenario
import com.example.dialatrip.screens.ContactScreen
import com.example.dialatrip.screens.LoginScreen
import com.example.dialatrip.screens.PrivacyPolicyScreen
import com.example.dialatrip.screens.RegisterScreen
import com.example.dialatrip.screens.SplashScreen
import com.example.dialatrip.screens.TermsScreen
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import org.robolectric.Shadows.shadowOf

/**
 * The entry screens under the app's routes, joined as AppNavGraph joins them, with stand-in text
 * for the map (which opens Help) and My Trips, until MainActivity can start them.
 */
fun hostEntryRoutes(start: String): ActivityScenario<ComponentActivity> = hostScreen {
    val navController = rememberNavController()
    NavHost(navController = navController, startDestination = start) {
        composable("splash") { SplashScreen(navController) }
        composable("login") { LoginScreen(navController) }
        composable("register") { RegisterScreen(navController) }
        composable("map") { TextButton(onClick = { navController.navigate("help") }) { Text("map") } }
        composable("my_trips") { Text("my trips") }
        composable("terms") { TermsScreen(onBack = { navController.popBackStack() }) }
        composable("privacy") { PrivacyPolicyScreen(onBack = { navController.popBackStack() }) }
        composable("help") {
            ContactScreen(
                onBack = { navController.popBackStack() },
                onOpenMyTrips = { navController.navigate("my_trips") },
                onOpenTerms = { navController.navigate("terms") },
                onOpenPrivacy = { navController.navigate("privacy") }
            )
        }
    }
}

/**
 * A compose rule whose effects (LaunchedEffect, rememberCoroutineScope) run on the main thread as
 * the app's do; the plain rule's resume on whichever thread finished their work. Delays take real
 * time, frames stay on the rule's clock.
 */
@OptIn(ExperimentalTestApi::class)
fun mainThreadComposeRule(): ComposeTestRule = createEmptyComposeRule(object : CoroutineDispatcher() {
    private val mainThread = Handler(Looper.getMainLooper())

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        mainThread.post(block)
    }
})

/** Waits, running the main thread's work, until [condition] holds. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(20_000) {
    waitForIdle()
    condition()
}

fun ComposeTestRule.waitForText(text: String) =
    waitFor { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** The user allows the camera in the system prompt the screen opened. */
fun allowCamera(scenario: ActivityScenario<ComponentActivity>) = scenario.onActivity { allowCamera(it) }

fun allowCamera(activity: android.app.Activity) {
    val request = shadowOf(activity).lastRequestedPermission
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    activity.onRequestPermissionsResult(
        request.requestCode,
        request.requestedPermissions,
        intArrayOf(PackageManager.PERMISSION_GRANTED)
    )
}

/** The passenger app's app_versions row as the admins set it; null leaves no row. */
fun setPassengerVersion(latestVersionCode: Int?, forceUpdate: Boolean = false) {
    TestBackend.service("DELETE", "app_versions?app=eq.passenger")
    if (latestVersionCode == null) return
    TestBackend.service(
        "POST",
        "app_versions",
        """{"app":"passenger","latest_version_code":$latestVersionCode,"latest_version_name":"1.6.0",
           "min_supported_version_code":1,"force_update":$forceUpdate,
           "apk_url":"https://updates.example/passenger.apk","update_message":"Faster pickups"}"""
    )
}
