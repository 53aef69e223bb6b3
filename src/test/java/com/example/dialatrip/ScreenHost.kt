package com.example.dialatrip

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/**
 * Hosts a screen in a plain ComponentActivity, registered with Robolectric's package manager, for
 * the screens tested before MainActivity can start them.
 */
fun hostScreen(content: @Composable () -> Unit): ActivityScenario<ComponentActivity> {
    val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
    return ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { content() } }
}
