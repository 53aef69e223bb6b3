/*
 * Launches MainActivity with a saved session and a stale file in osmdroid's tile cache. It checks
 * that the map opens with osmdroid's base path and tile cache under the app cache directory and
 * that the stale file is gone. The reset must be recorded as 8 in its preferences, and the
 * session's user id must be loaded.
 */
package com.example.dialatrip

import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.osmdroid.config.Configuration
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    private val passenger = SignedInPassenger { context ->
        File(context.cacheDir, "osmdroid/tiles").mkdirs()
        // Written before launch, so its removal shows that the cache was reset.
        File(context.cacheDir, "osmdroid/tiles/stale.sqlite").writeText("old tiles")
    }
    private val compose = mainActivityComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(passenger).around(compose)

    @Test
    fun aSavedSessionOpensTheMapWithOsmdroidSetUpAndItsTileCacheResetOnce() {
        compose.waitForText("Pickup")
        val activity = compose.activity
        assertEquals(File(activity.cacheDir, "osmdroid"), Configuration.getInstance().osmdroidBasePath)
        assertEquals(File(activity.cacheDir, "osmdroid/tiles"), Configuration.getInstance().osmdroidTileCache)
        assertFalse(File(activity.cacheDir, "osmdroid/tiles/stale.sqlite").exists())
        val resetPrefs = activity.getSharedPreferences("dialatrip_osm_tile_cache_reset", Context.MODE_PRIVATE)
        assertEquals(8, resetPrefs.getInt("last_reset_version_code", 0))
        assertEquals(passenger.userId, SessionManager.userId)
    }
}
