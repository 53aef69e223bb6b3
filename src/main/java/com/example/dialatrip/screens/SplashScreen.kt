/*
 * Plays a one-shot splash animation while a version check runs, then sends the user to the map or
 * login screen, or keeps them on an update dialog. The first effect fetches the version info and
 * sets a completion flag. The second effect reruns on every progress change and navigates only
 * after the check is complete and no update is offered. Every path that can navigate goes through
 * continueToApp, which uses a shared flag so navigation happens at most once and is refused while
 * a mandatory update is pending.
 */
package com.example.dialatrip.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.example.dialatrip.R
import com.example.dialatrip.SessionManager
import com.example.dialatrip.VersionCheckApi
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(
    navController: NavController
) {

    val context = LocalContext.current
    // Stays null before the check finishes and also when it fails, because getOrNull turns a
    // failure into null. A failed check therefore continues as if no update exists.
    val versionInfo = remember { mutableStateOf<VersionCheckApi.AppVersionInfo?>(null) }
    // Keeps the timer, the animation end and the dialog buttons from navigating more than once.
    val navigationDone = remember { mutableStateOf(false) }
    val versionCheckComplete = remember { mutableStateOf(false) }

    val composition by rememberLottieComposition(
        LottieCompositionSpec.RawRes(R.raw.dialatrip_splash)
    )

    val progress by animateLottieCompositionAsState(
        composition = composition,
        iterations = 1,
        isPlaying = true
    )

    LaunchedEffect(Unit) {
        val result = VersionCheckApi.checkVersion()
        versionInfo.value = result.getOrNull()
        versionCheckComplete.value = true
    }

    // Because progress is a key, this effect is cancelled and restarted on every animation frame,
    // which drops any pending delay. Only a run that starts once progress has stopped changing can
    // finish its delay and navigate.
    LaunchedEffect(composition, progress, versionCheckComplete.value, versionInfo.value) {
        if (!versionCheckComplete.value) return@LaunchedEffect

        val update = versionInfo.value
        // While an update is offered, only the dialog buttons can navigate.
        if (update != null && update.updateAvailable) return@LaunchedEffect

        // Animation could not be loaded: wait a fixed time instead
        if (composition == null) {
            delay(2200)
            continueToApp(context, navController, navigationDone, versionInfo)
            return@LaunchedEffect
        }

        // The comparison uses 0.99 rather than 1f, so a final frame just under 1f still counts.
        // The 250 ms pause holds the last frame briefly.
        if (progress >= 0.99f) {
            delay(250)
            continueToApp(context, navController, navigationDone, versionInfo)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF00112F)),
        contentAlignment = Alignment.Center
    ) {
        composition?.let {
            LottieAnimation(
                composition = it,
                progress = { progress },
                modifier = Modifier.fillMaxSize()
            )
        }
    }

    val update = versionInfo.value
    // For a mandatory update there is no dismiss button and dismissing does nothing, so opening
    // the update link is the only action left.
    if (versionCheckComplete.value && update != null && update.updateAvailable) {
        AlertDialog(
            onDismissRequest = {
                if (!update.mustUpdate) {
                    continueToApp(context, navController, navigationDone, versionInfo)
                }
            },
            title = {
                Text(if (update.mustUpdate) "Update Required" else "Update Available")
            },
            text = {
                Text(
                    update.updateMessage.ifBlank {
                        if (update.mustUpdate) {
                            "Please update Dial-A-Trip to continue."
                        } else {
                            "A new Dial-A-Trip update is available."
                        }
                    }
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        openUpdateLink(context, versionInfo)
                    }
                ) {
                    Text("Update Now")
                }
            },
            dismissButton = {
                if (!update.mustUpdate) {
                    TextButton(
                        onClick = {
                            continueToApp(context, navController, navigationDone, versionInfo)
                        }
                    ) {
                        Text("Later")
                    }
                }
            }
        )
    }
}

private fun openUpdateLink(
    context: Context,
    versionInfo: androidx.compose.runtime.MutableState<VersionCheckApi.AppVersionInfo?>
) {
    // When the URL is missing or blank, the button does nothing.
    val apkUrl = versionInfo.value?.apkUrl.orEmpty()

    if (apkUrl.isNotBlank()) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))
        // Lets the view intent start even when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}

private fun continueToApp(
    context: Context,
    navController: NavController,
    navigationDone: androidx.compose.runtime.MutableState<Boolean>,
    versionInfo: androidx.compose.runtime.MutableState<VersionCheckApi.AppVersionInfo?>
) {
    if (navigationDone.value) return

    val update = versionInfo.value
    // A mandatory update blocks navigation entirely, so the user stays on the splash screen with
    // the dialog.
    if (update != null && update.mustUpdate) return

    navigationDone.value = true

    // Goes to "map" when loadSession reports a saved session and to "login" otherwise. It also
    // pops "splash" off the back stack, so pressing back does not return here.
    navController.navigate(if (SessionManager.loadSession(context)) "map" else "login") {
        popUpTo("splash") {
            inclusive = true
        }
    }
}
