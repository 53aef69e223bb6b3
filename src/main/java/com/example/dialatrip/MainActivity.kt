/*
 * Sets up the osmdroid map library and then gates the passenger app behind a server version check
 * before the navigation graph is shown. At startup the activity points osmdroid at a cache folder,
 * clears that folder once per required reset code, and initialises the session before composing
 * any UI. The composed content starts in a checking state; a single background check then picks
 * one of three outcomes: a blocking update screen, the app with an update dialog over it, or the
 * app alone. Both update prompts open the server-supplied link in an external viewer and show a
 * toast if nothing can handle it.
 */
package com.example.dialatrip

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.dialatrip.navigation.AppNavGraph
import java.io.File
import kotlin.io.deleteRecursively
import org.osmdroid.config.Configuration

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid is configured before any composable can create a map, so that every map uses
        // these cache paths and this user agent from its first tile request.
        configureOsmDroidForDialATrip()
        SessionManager.init(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFF3AA0FF))) {
                // Wrapping the navigation graph means no screen of the app is composed until the
                // version check has produced a result other than a required update.
                PassengerVersionGate {
                    AppNavGraph()
                }
            }
        }
    }
}

private const val OSM_TILE_CACHE_RESET_PREFS = "dialatrip_osm_tile_cache_reset"
private const val OSM_TILE_CACHE_RESET_LAST_VERSION_KEY = "last_reset_version_code"
private const val OSM_TILE_CACHE_RESET_REQUIRED_VERSION_CODE = 8

/**
 * Both cache folders sit under the app's cache directory, so the system may also clear them on its
 * own; the one-time reset below works on the same two paths.
 */
fun ComponentActivity.configureOsmDroidForDialATrip() {
    val osmBasePath = File(cacheDir, "osmdroid")
    val osmTileCache = File(osmBasePath, "tiles")

    Configuration.getInstance().apply {
        this.osmdroidBasePath = osmBasePath
        this.osmdroidTileCache = osmTileCache
        // osmdroid sends this value as the User-Agent header when it downloads tiles.
        userAgentValue = "Dial-A-Trip-Passenger/1.5.2 (support@passenger-app.example; https://passenger-app.example)"
    }

    // Wipe the osmdroid cache once until the stored reset version reaches the required one.
    resetOsmTileCacheOnce(osmBasePath, osmTileCache)
}

/**
 * Runs on every launch but only acts until the stored code reaches the required one. The stored
 * value defaults to 0 when absent, so a fresh install (0 < required) resets once and then writes
 * the required code, and later launches return at the first check.
 */
private fun ComponentActivity.resetOsmTileCacheOnce(
    osmBasePath: File,
    osmTileCache: File,
) {
    val prefs = getSharedPreferences(OSM_TILE_CACHE_RESET_PREFS, Context.MODE_PRIVATE)
    if (prefs.getInt(OSM_TILE_CACHE_RESET_LAST_VERSION_KEY, 0) >= OSM_TILE_CACHE_RESET_REQUIRED_VERSION_CODE) return

    // Failures while deleting or recreating folders are swallowed, and the code below is still
    // written, so the reset is not attempted again on the next launch.
    runCatching {
        // The tile folder sits inside the base folder, so deleting the base folder alone would
        // also remove it; both are recreated afterwards so osmdroid finds existing directories.
        osmTileCache.deleteRecursively()
        osmBasePath.deleteRecursively()
        osmBasePath.mkdirs()
        osmTileCache.mkdirs()
    }

    // apply() writes the new value asynchronously; the in-memory preferences already hold it for
    // any later read in this process.
    prefs.edit()
        .putInt(OSM_TILE_CACHE_RESET_LAST_VERSION_KEY, OSM_TILE_CACHE_RESET_REQUIRED_VERSION_CODE)
        .apply()
}

/**
 * Each state maps to exactly one screen in PassengerVersionGate; only the two update states carry
 * the server's version details.
 */
sealed interface PassengerVersionGateState {
    data object Checking : PassengerVersionGateState
    data object Ready : PassengerVersionGateState
    data class UpdateRequired(val versionInfo: VersionCheckApi.AppVersionInfo) : PassengerVersionGateState
    data class SoftUpdate(val versionInfo: VersionCheckApi.AppVersionInfo) : PassengerVersionGateState
}

@Composable
fun PassengerVersionGate(
    onAppReady: @Composable () -> Unit,
) {
    // State is held with remember, not rememberSaveable, so a newly created activity starts again
    // from Checking and repeats the check.
    var state by remember { mutableStateOf<PassengerVersionGateState>(PassengerVersionGateState.Checking) }
    var showSoftUpdateDialog by remember { mutableStateOf(true) }

    // The Unit key makes the check run once when the gate enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // getOrNull turns a failed check into null, which falls through to Ready, so a network or
        // parsing failure lets the user into the app.
        val info = VersionCheckApi.checkVersion().getOrNull()
        // A required update is tested first, so when both flags are true the blocking screen wins
        // over the dialog.
        state = when {
            info?.mustUpdate == true -> PassengerVersionGateState.UpdateRequired(info)
            info?.updateAvailable == true -> PassengerVersionGateState.SoftUpdate(info)
            else -> PassengerVersionGateState.Ready
        }
        // Resetting the flag guarantees the dialog is visible when SoftUpdate is first shown.
        showSoftUpdateDialog = true
    }

    when (val currentState = state) {
        PassengerVersionGateState.Checking -> PassengerUpdateCheckingScreen()
        PassengerVersionGateState.Ready -> onAppReady()
        is PassengerVersionGateState.UpdateRequired -> PassengerForceUpdateScreen(currentState.versionInfo)
        is PassengerVersionGateState.SoftUpdate -> {
            // The app content is composed under the dialog, so the user can keep using it after
            // dismissing the reminder.
            Box(modifier = Modifier.fillMaxSize()) {
                onAppReady()
                // Once dismissed, the flag stays false for the life of this composition, so the
                // dialog does not return until the gate is created again.
                if (showSoftUpdateDialog) {
                    PassengerSoftUpdateDialog(
                        info = currentState.versionInfo,
                        onLater = { showSoftUpdateDialog = false }
                    )
                }
            }
        }
    }
}

@Composable
private fun PassengerUpdateCheckingScreen() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF070B12)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(44.dp),
                color = Color(0xFF3AA0FF)
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = "Checking passenger app version...",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun PassengerSoftUpdateDialog(
    info: VersionCheckApi.AppVersionInfo,
    onLater: () -> Unit,
) {
    val context = LocalContext.current
    // A message that is empty or only whitespace is replaced by a fixed default; any other message
    // is shown without its surrounding whitespace.
    val message = info.updateMessage.trim().ifBlank {
        "A new Dial-A-Trip Passenger update is available."
    }

    // Tapping outside the dialog or pressing back calls the same handler as Later, so every
    // dismissal only hides the dialog.
    AlertDialog(
        onDismissRequest = onLater,
        confirmButton = {
            Button(
                onClick = {
                    try {
                        // Opening the link does not close the dialog or change the gate state; it
                        // stays visible when the user returns.
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl))
                        )
                    } catch (_: Exception) {
                        // startActivity throws when no app can handle the link, which is caught
                        // here so the click cannot crash the app.
                        Toast.makeText(context, "Could not open update link", Toast.LENGTH_LONG).show()
                    }
                }
            ) {
                Text("Update")
            }
        },
        dismissButton = {
            TextButton(onClick = onLater) {
                Text("Later")
            }
        },
        title = {
            Text("Passenger App Update Available")
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The left version comes from the installed build and the right one from the
                // server response.
                Text(
                    text = "Current: v${VersionInfo.VERSION_NAME}  •  Available: v${info.latestVersionName}",
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(message)
                Text(
                    text = "You can continue for now, but this reminder will show again each time you open the app until you update.",
                    fontSize = 12.sp
                )
            }
        }
    )
}

@Composable
private fun PassengerForceUpdateScreen(
    info: VersionCheckApi.AppVersionInfo,
) {
    val context = LocalContext.current
    // The same blank-message fallback as the dialog, with wording that tells the user the update
    // cannot be skipped.
    val message = info.updateMessage.trim().ifBlank {
        "A new Dial-A-Trip Passenger update is required before continuing."
    }

    // This screen has no path to the app content: the gate stays in UpdateRequired for as long as
    // this composition lives, and the only action offered is opening the update link.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF070B12))
            .padding(18.dp),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, Color(0xFF3AA0FF).copy(alpha = 0.72f), RoundedCornerShape(24.dp)),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF101722))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(54.dp)
                        .background(Color(0x223AA0FF), CircleShape)
                        .border(1.dp, Color(0xFF3AA0FF), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "↓",
                        color = Color(0xFF3AA0FF),
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center
                    )
                }

                Text(
                    text = "Passenger App Update Required",
                    color = Color.White,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center
                )

                // The label says Required, but the version shown is the server's latest version
                // name.
                Text(
                    text = "Current: v${VersionInfo.VERSION_NAME}  •  Required: v${info.latestVersionName}",
                    color = Color(0xFFB9C7D8),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )

                Text(
                    text = message,
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp
                )

                Button(
                    onClick = {
                        try {
                            // Launching the link leaves the screen in place, so returning without
                            // updating shows the same blocking screen again.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl))
                            )
                        } catch (_: Exception) {
                            Toast.makeText(context, "Could not open update link", Toast.LENGTH_LONG).show()
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF3AA0FF),
                        contentColor = Color.White
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp)
                ) {
                    Text(
                        text = "Update Now",
                        fontWeight = FontWeight.Bold,
                        fontSize = 15.sp
                    )
                }

                Text(
                    text = "This update is required before you can continue using the Passenger App.",
                    color = Color(0xFFB9C7D8),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 15.sp
                )
            }
        }
    }
}
