package com.example.dialatrip

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun unauthorizedIsA401OrJwtExpiryTextAnywhereInTheResult() {
        // A 401 alone is enough, whatever the body says.
        assertTrue(SessionManager.AuthenticatedCallResult<Unit>(statusCode = 401).isUnauthorized)
        // A non-401 status still counts when the body carries the JWT expiry text.
        assertTrue(SessionManager.AuthenticatedCallResult<Unit>(500, responseBody = "{\"message\":\"JWT expired\"}").isUnauthorized)
        // The expiry check spans the fields together: "jwt" is only in the body and "expired" is
        // only in the error message, yet the result is unauthorized.
        assertTrue(
            SessionManager.AuthenticatedCallResult<Unit>(400, responseBody = "jwt", errorMessage = "token expired").isUnauthorized
        )
        // A 403 without expiry text is not treated as a lost session.
        assertFalse(SessionManager.AuthenticatedCallResult<Unit>(403, responseBody = "forbidden").isUnauthorized)
    }

    @Test
    fun aThrowableFailsA2xxAndWinsOverMessageAndBody() {
        val error = IllegalStateException("decode failed")
        // The status is 2xx, but the throwable alone makes the result unsuccessful, and it wins
        // over both errorMessage and the body.
        val withThrowable = SessionManager.AuthenticatedCallResult<Unit>(200, "{}", errorMessage = "other", throwable = error)
        assertFalse(withThrowable.isSuccessful)
        assertEquals(error, withThrowable.toException())
        // With no throwable, errorMessage is used before the body.
        assertEquals("other", SessionManager.AuthenticatedCallResult<Unit>(500, "body", errorMessage = "other").toException().message)
        // With only a body, the message is built from the status code and the body.
        assertEquals("Request failed (500): body", SessionManager.AuthenticatedCallResult<Unit>(500, "body").toException().message)
        // With neither a message nor a body, the argument of toException becomes the message.
        assertEquals("fallback", SessionManager.AuthenticatedCallResult<Unit>(500).toException("fallback").message)
    }

    @Test
    fun rememberedLoginMovesFromTheOldStoreOnce() {
        // The old plain file is seeded with commit, not apply, so the write is on disk before the
        // first read below.
        context.getSharedPreferences("dial_a_trip_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("remember_login", true)
            .putString("remembered_email", "old@example.com")
            .putString("remembered_password", "secret1")
            .commit()

        // The first read finds the old keys and answers from them.
        assertTrue(SessionManager.shouldRememberLogin(context))
        assertEquals("old@example.com", SessionManager.getRememberedEmail(context))
        assertEquals("secret1", SessionManager.getRememberedPassword(context))
        val legacy = context.getSharedPreferences("dial_a_trip_prefs", Context.MODE_PRIVATE)
        // After that read the old keys are gone, so the move can happen only once.
        assertFalse(legacy.contains("remember_login") || legacy.contains("remembered_email"))

        SessionManager.saveRememberedLoginDetails(context, "old@example.com", "secret1", remember = false)
        assertFalse(SessionManager.shouldRememberLogin(context))
        // A password that is not stored reads back as an empty string, not null.
        assertEquals("", SessionManager.getRememberedPassword(context))
    }

    @Test
    fun aKeystoreErrorLeavesTheRememberedPasswordUnwritten() {
        // Removing the provider from the JVM's security providers makes every keystore call in the
        // save below fail.
        Security.removeProvider("AndroidKeyStore")
        SessionManager.saveRememberedLoginDetails(context, "new@example.com", "secret1", remember = true)

        // The email is still saved when encryption fails.
        assertEquals("new@example.com", SessionManager.getRememberedEmail(context))
        assertEquals("", SessionManager.getRememberedPassword(context))
        val plain = context.getSharedPreferences("secure_login_credentials_fallback", Context.MODE_PRIVATE)
        // The password must not turn up in clear in the fallback file either.
        assertFalse(plain.all.values.contains("secret1"))
    }

    @Test
    fun tileCacheIsWipedOnceForTheRequiredVersion() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
        // A stale tile is placed where osmdroid's tile cache lives under the activity's cacheDir.
        val staleTile = File(activity.cacheDir, "osmdroid/tiles/stale.png").apply { parentFile!!.mkdirs(); writeText("x") }

        activity.configureOsmDroidForDialATrip()
        // The first configuration deletes the old tiles but leaves an empty tiles directory in
        // place.
        assertFalse(staleTile.exists())
        assertTrue(File(activity.cacheDir, "osmdroid/tiles").isDirectory)

        staleTile.writeText("kept")
        // The wipe is remembered, so a second configuration keeps a tile written after it.
        activity.configureOsmDroidForDialATrip()
        assertTrue(staleTile.exists())
    }
}
