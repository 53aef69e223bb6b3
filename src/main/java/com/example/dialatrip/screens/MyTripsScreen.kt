/*
 * Shows the signed-in passenger's trip history as a list of expandable cards. On entry,
 * MyTripsScreen fills the list from a JSON cache held by SessionManager, then calls refreshTrips,
 * which fetches from TripsApi, replaces the list and rewrites the cache; the header's refresh
 * button runs the same path. The trips list, expansion map, loading flag and error text are
 * Compose state owned by MyTripsScreen and changed directly by refreshTrips, so each change
 * recomposes the screen. Cards and their expanded panels share top-level helpers for status labels
 * and colours, fares, waiting charges and timestamps, and the same helpers build the plain-text
 * summary that is copied to the clipboard.
 */
package com.example.dialatrip.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.dialatrip.ErrorLoggerApi
import com.example.dialatrip.SessionManager
import com.example.dialatrip.TripsApi
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Charge per minute of waiting, used by waitingCharge; 7.5 total waiting minutes gives 7.5 * 2.0 =
 * 15.0.
 */
private const val WaitingRatePerMinute = 2.0

/**
 * Palette used by the composables below; statusColor picks among the accent colours further down.
 */
private val TripsBackground = Color(0xFF080D14)
private val TripsHeader = Color(0xFF070D15)
private val TripsCardDark = Color(0xFF101722)
private val TripsCardSoft = Color(0xFF151E2D)
private val TripsCardLifted = Color(0xFF111A28)

private val TripsBlue = Color(0xFF3AA0FF)
private val TripsBlueBorder = Color(0xFF153B67)
private val TripsWhite = Color.White
private val TripsMuted = Color(0xFFAEB8CC)
private val TripsGreen = Color(0xFF66BB6A)
private val TripsRed = Color(0xFFEF5350)
private val TripsOrange = Color(0xFFFFB74D)

/**
 * Reads and writes the cache with the same settings: unknown keys are skipped, null properties are
 * left out on write and missing nullable ones read back as null, and default values are written so
 * a saved list decodes with the same fields.
 */
private val MyTripsJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

// Any unreadable or missing cache yields an empty list.
private fun loadTripsCache(context: Context): List<TripsApi.TripItem> {
    // A null from the session store becomes an empty string, so the blank check covers both a
    // missing and an empty cache.
    val raw = SessionManager.getCachedTripsJson(context).orEmpty()
    if (raw.isBlank()) return emptyList()
    // Decoding failures such as malformed JSON or a different shape are swallowed and fall back to
    // an empty list, so callers only see cached trips or none.
    return runCatching {
        MyTripsJson.decodeFromString(ListSerializer(TripsApi.TripItem.serializer()), raw)
    }.getOrElse { emptyList() }
}

private fun saveTripsCache(context: Context, trips: List<TripsApi.TripItem>) {
    // If encoding throws, the function returns without writing, so the previously stored JSON
    // stays as it was.
    val raw = runCatching {
        MyTripsJson.encodeToString(ListSerializer(TripsApi.TripItem.serializer()), trips)
    }.getOrNull() ?: return
    // Replaces the stored JSON with the whole list; it is only called after a successful fetch, so
    // the cache mirrors the latest server list.
    SessionManager.saveCachedTripsJson(context, raw)
}

/**
 * Matching ignores surrounding spaces and case, so " Completed " gives "PAID"; two raw values
 * share "On The Way", two share "In Transit", and null or any unlisted value gives "Unknown".
 */
private fun myTripStatusLabel(status: String?): String {
    return when (status?.trim()?.lowercase(Locale.getDefault())) {
        "requested" -> "Requested"
        "accepted" -> "Accepted"
        "on_the_way", "arriving" -> "On The Way"
        "pickup_reached" -> "Pickup Reached"
        "in_progress", "in_transit" -> "In Transit"
        "pit_stop_reached" -> "Pit Stop Reached"
        "waiting_at_pit_stop" -> "Waiting"
        "dropoff_reached" -> "Dropoff Reached"
        "completed" -> "PAID"
        "unpaid" -> "UNPAID"
        "cancelled" -> "Cancelled"
        else -> "Unknown"
    }
}

private fun statusColor(status: String?): Color {
    // Uses the same trimmed, lower-cased keys as myTripStatusLabel: requested and unpaid are
    // orange, every in-trip state is blue, completed is green, cancelled red, and null or anything
    // else muted.
    return when (status?.trim()?.lowercase(Locale.getDefault())) {
        "requested" -> TripsOrange
        "accepted", "on_the_way", "arriving", "pickup_reached", "in_progress",
        "in_transit", "pit_stop_reached", "waiting_at_pit_stop",
        "dropoff_reached" -> TripsBlue
        "completed" -> TripsGreen
        "unpaid" -> TripsOrange
        "cancelled" -> TripsRed
        else -> TripsMuted
    }
}

/**
 * Rounds to whole units before formatting, so the decimals always print as zero: 123.45 becomes
 * 123 and prints "R 123.00", and 99.5 rounds up to "R 100.00". Locale.US keeps the decimal point
 * whatever the device locale.
 */
private fun formatMoney(value: Double): String =
    String.format(Locale.US, "R %.2f", value.roundToInt().toDouble())

private fun formatWaitingMinutes(value: Double): String {
    // Zero or negative minutes print as "0 min" with no decimal; otherwise one decimal place is
    // shown, for example 12 prints "12.0 min".
    return if (value <= 0.0) "0 min" else String.format(Locale.US, "%.1f min", value)
}

private fun waitingCharge(trip: TripsApi.TripItem): Double {
    // Charges on the combined waiting time, not on the pit-stop and destination parts separately.
    return trip.totalWaitingMinutes * WaitingRatePerMinute
}

private fun originalEstimate(trip: TripsApi.TripItem): Double {
    // Fare before any waiting charge: fareBeforeWaiting when the server sent it, otherwise
    // estimatedFare.
    return trip.fareBeforeWaiting ?: trip.estimatedFare
}

// When fareBeforeWaiting is known, estimatedFare already includes the waiting charge.
private fun finalFare(trip: TripsApi.TripItem): Double {
    // With estimatedFare 100 and 5 waiting minutes, a null fareBeforeWaiting gives 100 + 5 * 2.0 =
    // 110, while a fareBeforeWaiting of 90 leaves the total at 100.
    return if (trip.fareBeforeWaiting != null) {
        trip.estimatedFare
    } else {
        trip.estimatedFare + waitingCharge(trip)
    }
}

private fun formatDistanceKm(value: Double): String {
    // One decimal with US formatting, so 12.34 prints "12.3 km".
    return String.format(Locale.US, "%.1f km", value)
}

private fun formatEstimatedTime(minutes: Double): String {
    // Rounds to whole minutes and floors negatives at zero; under an hour prints minutes,
    // otherwise zero-padded hours and minutes, so 45.4 gives "45 min" and 125.6 rounds to 126 and
    // gives "02:06".
    val total = minutes.roundToInt().coerceAtLeast(0)
    if (total < 60) return "$total min"
    val hours = total / 60
    val mins = total % 60
    return String.format(Locale.US, "%02d:%02d", hours, mins)
}

private fun routeSummary(trip: TripsApi.TripItem): String {
    // Compact distance and estimated time, shown in the card's one-line Route summary.
    return "${formatDistanceKm(trip.estimatedDistanceKm)} • ${formatEstimatedTime(trip.estimatedDurationMin)}"
}

private fun formatDateTime(value: String?): String {
    // Null or blank prints "-"; a value that parses as an ISO date-time with offset is moved to
    // the device time zone and shown to the minute, and anything that fails to parse is returned
    // unchanged.
    if (value.isNullOrBlank()) return "-"
    return runCatching {
        OffsetDateTime.parse(value)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    }.getOrDefault(value)
}

private fun parseDateTime(value: String?): OffsetDateTime? {
    // A null value becomes an empty string, which fails to parse and yields null, so absent and
    // malformed timestamps are treated alike.
    return runCatching { OffsetDateTime.parse(value.orEmpty()) }.getOrNull()
}

private fun formatActualTravelTime(trip: TripsApi.TripItem): String {
    // Start prefers the pickup-reached time and falls back to acceptance; end prefers
    // dropoff-reached and falls back to completion.
    val startedAt = parseDateTime(trip.pickupReachedAt) ?: parseDateTime(trip.acceptedAt)
    val finishedAt = parseDateTime(trip.dropoffReachedAt) ?: parseDateTime(trip.completedAt)
    val minutes = if (startedAt != null && finishedAt != null) {
        // Whole minutes, truncated; a finish earlier than the start is clamped to 0 instead of
        // showing a negative time.
        Duration.between(startedAt, finishedAt).toMinutes().coerceAtLeast(0L)
    } else {
        null
    }
    // 45 minutes prints "45 min" and 135 prints "2h 15m"; "-" means an endpoint is missing, which
    // ExpandedTripDetails checks for to fall back to the estimate.
    return when {
        minutes == null -> "-"
        minutes < 60L -> "$minutes min"
        else -> "${minutes / 60}h ${minutes % 60}m"
    }
}

private fun driverDisplayName(trip: TripsApi.TripItem): String {
    // Full name first, then email, each trimmed; blank strings count as missing, and "-" is used
    // when both are.
    return trip.driverFullName?.trim()?.takeIf { it.isNotBlank() }
        ?: trip.driverEmail?.trim()?.takeIf { it.isNotBlank() }
        ?: "-"
}

private fun finalUpdateText(trip: TripsApi.TripItem): String {
    val status = myTripStatusLabel(trip.status)
    // Completed and unpaid trips use completedAt, cancelled trips use completedAt or createdAt
    // when that prints "-", and every other status uses createdAt.
    val value = when (trip.status.trim().lowercase(Locale.getDefault())) {
        "completed", "unpaid" -> formatDateTime(trip.completedAt)
        "cancelled" -> formatDateTime(trip.completedAt).takeIf { it != "-" } ?: formatDateTime(trip.createdAt)
        else -> formatDateTime(trip.createdAt)
    }
    // When the chosen time prints "-", only the status label is returned, so the text never ends
    // with a bare dash.
    return if (value == "-") status else "$status • $value"
}

private fun requestTypeLabel(trip: TripsApi.TripItem): String {
    // The type is compared trimmed and lower-cased; "small_parcel" and "parcel" show "Parcel", any
    // other type shows a passenger count, defaulting to 1 when null, so "1 Pax".
    val type = trip.requestType.trim().lowercase(Locale.US)
    return if (type == "small_parcel" || type == "parcel") {
        "Parcel"
    } else {
        "${trip.passengerCount ?: 1} Pax"
    }
}

private fun copyTripDetailsText(context: Context, label: String, text: String) {
    // The clipboard service is cast directly; the clip is plain text under the given label,
    // followed by a short toast confirming the copy.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    Toast.makeText(context, "Trip details copied", Toast.LENGTH_SHORT).show()
}

private fun buildPassengerTripDisputeText(trip: TripsApi.TripItem, status: String): String {
    // A pit stop line is added only when pitStopCount reaches its index and its address is not
    // blank, so a count of 2 with an empty second address lists only stop 1.
    val pitStops = buildList {
        if (trip.pitStopCount >= 1 && !trip.pitStopAddress.isNullOrBlank()) {
            add("Pit Stop 1: ${trip.pitStopAddress}")
        }
        if (trip.pitStopCount >= 2 && !trip.pitStop2Address.isNullOrBlank()) {
            add("Pit Stop 2: ${trip.pitStop2Address}")
        }
        if (trip.pitStopCount >= 3 && !trip.pitStop3Address.isNullOrBlank()) {
            add("Pit Stop 3: ${trip.pitStop3Address}")
        }
    }

    // Values come from the same helpers as the on-screen panel, so the copied text and the card
    // agree on fares, waiting and times.
    return buildString {
        appendLine("Dial-A-Trip Trip Details")
        appendLine("Trip ID: ${trip.id}")
        appendLine("Status: $status")
        appendLine("Request Type: ${requestTypeLabel(trip)}")
        appendLine("Passenger: You")
        appendLine("Driver: ${driverDisplayName(trip)}")
        appendLine("Pickup: ${trip.pickupAddress}")
        appendLine("Destination: ${trip.dropoffAddress}")
        if (pitStops.isNotEmpty()) {
            pitStops.forEach { appendLine(it) }
        } else {
            // Written only when no pit stop line qualified above.
            appendLine("Pit Stops: None")
        }
        appendLine("Return: ${if (trip.isReturnTrip) "Yes" else "No"}")
        appendLine("Route: ${formatDistanceKm(trip.estimatedDistanceKm)} • ${formatEstimatedTime(trip.estimatedDurationMin)}")
        appendLine("Original Estimate: ${formatMoney(originalEstimate(trip))}")
        appendLine("Final Total: ${formatMoney(finalFare(trip))}")
        appendLine("Pit Stop Waiting: ${formatWaitingMinutes(trip.pitStopWaitingMinutes)}")
        appendLine("Destination Waiting: ${formatWaitingMinutes(trip.destinationWaitingMinutes)}")
        appendLine("Total Waiting: ${formatWaitingMinutes(trip.totalWaitingMinutes)}")
        appendLine("Waiting Charge: ${formatMoney(waitingCharge(trip))}")
        // The cancelledBy field is shown as the reason, or "-" when blank.
        appendLine("Reason: ${trip.cancelledBy?.trim()?.takeIf { it.isNotBlank() } ?: "-"}")
        appendLine("Created: ${formatDateTime(trip.createdAt)}")
        appendLine("Accepted: ${formatDateTime(trip.acceptedAt)}")
        appendLine("Pickup Reached: ${formatDateTime(trip.pickupReachedAt)}")
        appendLine("Dropoff Reached: ${formatDateTime(trip.dropoffReachedAt)}")
        appendLine("Completed: ${formatDateTime(trip.completedAt)}")
        // The last line uses append instead of appendLine, and the final trim removes any
        // surrounding whitespace.
        append("Final Update: ${finalUpdateText(trip)}")
    }.trim()
}

/**
 * Screen entry point; owns the list, per-trip expansion flags, loading flag and error text as
 * Compose state, which refreshTrips changes directly.
 */
@Composable
fun MyTripsScreen(navController: NavController) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A snapshot list, so clear and addAll inside refreshTrips recompose the LazyColumn.
    val trips = remember { mutableStateListOf<TripsApi.TripItem>() }
    // Keyed by trip id, so a card's expanded state follows its trip when the list is replaced
    // after a refresh; ids with no entry read as collapsed.
    val expandedMap = remember { mutableStateMapOf<String, Boolean>() }
    // Starts true so the spinner shows until either the cache or the network has answered.
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf("") }

    // Runs once when the screen enters composition: cached trips show at once and the spinner is
    // cleared, then the network refresh runs, forcing the spinner only when there was no cache.
    LaunchedEffect(Unit) {
        val cached = loadTripsCache(context)
        if (cached.isNotEmpty()) {
            trips.addAll(cached)
            isLoading.value = false
        }
        refreshTrips(
            context = context,
            trips = trips,
            errorMessage = errorMessage,
            isLoading = isLoading,
            showLoading = cached.isEmpty()
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(TripsBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The refresh runs in the remembered scope, so it is cancelled if the screen leaves
        // composition; the spinner is requested only while the list is empty.
        MyTripsHeader(
            onBack = { navController.popBackStack() },
            onRefresh = {
                scope.launch {
                    refreshTrips(
                        context = context,
                        trips = trips,
                        errorMessage = errorMessage,
                        isLoading = isLoading,
                        showLoading = trips.isEmpty()
                    )
                }
            }
        )

        // Order matters: spinner and error text appear only while the list is empty, so a failed
        // refresh over cached trips keeps the list visible.
        when {
            isLoading.value && trips.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = TripsBlue)
                }
            }

            errorMessage.value.isNotBlank() && trips.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text = errorMessage.value, color = TripsWhite)
                }
            }

            trips.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(text = "No trips yet", color = TripsWhite)
                }
            }

            else -> {
                LazyColumn(
                    contentPadding = PaddingValues(start = 8.dp, top = 5.dp, end = 8.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    // Trip ids are item keys and must be unique, since LazyColumn rejects
                    // duplicate keys; the toggle uses != true so a trip with no entry opens on its
                    // first tap.
                    items(trips, key = { it.id }) { item ->
                        PassengerTripHistoryCard(
                            context = context,
                            item = item,
                            expanded = expandedMap[item.id] == true,
                            onToggleExpanded = {
                                expandedMap[item.id] = expandedMap[item.id] != true
                            },
                            onCollapse = { expandedMap[item.id] = false }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Loads the session, fetches the passenger's trips and updates the shared state; on failure the
 * list already on screen is left as it is.
 */
private suspend fun refreshTrips(
    context: Context,
    trips: MutableList<TripsApi.TripItem>,
    errorMessage: MutableState<String>,
    isLoading: MutableState<Boolean>,
    showLoading: Boolean
) {
    // The session is reloaded from storage before reading the user id and email, so the latest
    // saved login is used.
    SessionManager.loadSession(context)
    val userId = SessionManager.userId.trim()
    val email = SessionManager.userEmail.trim()

    // Either identifier is enough; only when both are blank is the list emptied and "No active
    // session" shown, without calling the API.
    if (userId.isBlank() && email.isBlank()) {
        trips.clear()
        errorMessage.value = "No active session"
        isLoading.value = false
        return
    }

    // With showLoading false the flag is left alone, so background refreshes over cached trips do
    // not bring back the spinner.
    if (showLoading) isLoading.value = true
    TripsApi.getTripsForPassenger(
        userId,
        email
    ).onSuccess {
        // Replaces instead of merging, so trips missing from the server response also disappear
        // here and from the cache saved next.
        trips.clear()
        trips.addAll(it)
        saveTripsCache(context, it)
        errorMessage.value = ""
        isLoading.value = false
    }.onFailure {
        // The failure is reported to ErrorLoggerApi with the user id, email and whether trips were
        // on screen; a missing message falls back to the exception's class name.
        ErrorLoggerApi.logError(
            "MyTripsScreen",
            "load_passenger_trips",
            it.message ?: it.javaClass.simpleName,
            ErrorLoggerApi.buildDetails(
                "user_id" to userId,
                "email" to email,
                "has_cached_trips" to trips.isNotEmpty()
            )
        )
        // Error text is set only when there is nothing to show, matching the screen's when order;
        // the loading flag is cleared in both outcomes.
        if (trips.isEmpty()) errorMessage.value = it.message ?: "Failed to load"
        isLoading.value = false
    }
}

/**
 * Top bar with back and refresh buttons around a title column; statusBarsPadding keeps it below
 * the system status bar.
 */
@Composable
private fun MyTripsHeader(
    onBack: () -> Unit,
    onRefresh: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TripsHeader)
            .statusBarsPadding()
            .padding(start = 8.dp, top = 7.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        HeaderCircleButton(onClick = onBack) {
            Icon(
                imageVector = Icons.Filled.ArrowBack,
                contentDescription = "Back",
                tint = TripsWhite,
                modifier = Modifier.size(24.dp)
            )
        }

        // weight(1f) gives the titles all the width left between the two fixed-size buttons; the
        // subtitle is cut to one line with an ellipsis.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 9.dp),
            verticalArrangement = Arrangement.spacedBy(1.dp)
        ) {
            Text(
                text = "My Trips",
                color = TripsWhite,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.2.sp
            )
            Text(
                text = "Completed, unpaid and cancelled trip history",
                color = TripsMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        HeaderCircleButton(onClick = onRefresh) {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = "Refresh",
                tint = TripsWhite,
                modifier = Modifier.size(24.dp)
            )
        }
    }
}

/**
 * Fixed 42 dp round button; clipping before background and clickable keeps both the fill and the
 * press ripple circular.
 */
@Composable
private fun HeaderCircleButton(
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    Box(
        modifier = Modifier
            .size(42.dp)
            .clip(CircleShape)
            .background(Color(0xFF1A2435))
            .border(1.dp, TripsBlueBorder, CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

/**
 * One trip card: a tap anywhere toggles expansion, the border takes the status colour at partial
 * opacity, and animateContentSize animates the height change as details appear or disappear.
 */
@Composable
private fun PassengerTripHistoryCard(
    context: Context,
    item: TripsApi.TripItem,
    expanded: Boolean,
    onToggleExpanded: () -> Unit,
    onCollapse: () -> Unit
) {
    // Colour and label are computed once and passed to the pill, the Final Status value and the
    // expanded panel, so all three match.
    val statusColor = statusColor(item.status)
    val statusText = myTripStatusLabel(item.status)

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize()
            .clickable(onClick = onToggleExpanded),
        shape = RoundedCornerShape(15.dp),
        colors = CardDefaults.cardColors(containerColor = TripsCardDark),
        border = BorderStroke(1.dp, statusColor.copy(alpha = 0.55f))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 7.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                StatusPill(statusText = statusText, statusColor = statusColor)
                Text(
                    text = formatDateTime(item.createdAt),
                    color = TripsMuted,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 6.dp)
                )
                Icon(
                    imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                    contentDescription = if (expanded) "Collapse" else "Expand",
                    tint = TripsMuted,
                    modifier = Modifier.size(24.dp)
                )
            }

            // Two equal-weight columns; Route, Final Total and Final Status are held to one line
            // while addresses and the driver may take the default two.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    SummaryValue("Driver", driverDisplayName(item))
                    SummaryValue("Pickup", item.pickupAddress)
                    SummaryValue("Route", routeSummary(item), maxLines = 1)
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp)
                ) {
                    SummaryValue("Final Total", formatMoney(finalFare(item)), maxLines = 1)
                    SummaryValue("Destination", item.dropoffAddress)
                    SummaryValue("Final Status", statusText, valueColor = statusColor, maxLines = 1)
                }
            }

            // onCollapse sets the flag to false outright instead of toggling, so the panel's
            // Collapse button can only close the card.
            if (expanded) {
                ExpandedTripDetails(
                    context = context,
                    item = item,
                    status = statusText,
                    statusColor = statusColor,
                    onCollapse = onCollapse
                )
            }
        }
    }
}

@Composable
private fun StatusPill(statusText: String, statusColor: Color) {
    // Rounded label with a translucent fill of the status colour and a stronger border in the same
    // colour.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(22.dp))
            .background(statusColor.copy(alpha = 0.16f))
            .border(1.dp, statusColor.copy(alpha = 0.75f), RoundedCornerShape(15.dp))
            .padding(horizontal = 9.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = statusText,
            color = statusColor,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

@Composable
private fun SummaryValue(
    label: String,
    value: String?,
    valueColor: Color = TripsWhite,
    maxLines: Int = 2
) {
    // Blank or null values print "-"; text beyond maxLines ends with an ellipsis, and the default
    // of two lines suits addresses.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            text = label,
            color = TripsMuted,
            fontSize = 9.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.2.sp
        )
        Text(
            text = value?.trim()?.takeIf { it.isNotBlank() } ?: "-",
            color = valueColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = maxLines,
            lineHeight = 14.sp
        )
    }
}

/**
 * Full breakdown shown inside an expanded card, ending with buttons that copy the plain-text
 * summary and collapse the card.
 */
@Composable
private fun ExpandedTripDetails(
    context: Context,
    item: TripsApi.TripItem,
    status: String,
    statusColor: Color,
    onCollapse: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF162033)),
        border = BorderStroke(1.dp, TripsBlueBorder.copy(alpha = 0.75f))
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(5.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            DetailPairRow(
                "Driver", driverDisplayName(item),
                "Passenger", "You"
            )
            DetailPairRow(
                "Pickup", item.pickupAddress,
                "Destination", item.dropoffAddress
            )
            // Only the first pit stop is shown here, and only when hasPitStop is set, whereas the
            // copied text checks pitStopCount for up to three stops.
            if (item.hasPitStop && !item.pitStopAddress.isNullOrBlank()) {
                DetailFullRow("Pit Stop", item.pitStopAddress)
            }
            if (item.isReturnTrip) {
                DetailFullRow("Return Trip", "Yes - return to pickup")
            }
            // Measured time between pickup and dropoff is preferred; when either timestamp is
            // missing, formatActualTravelTime returns "-" and the estimated duration is shown
            // instead.
            DetailPairRow(
                "Trip Duration", formatActualTravelTime(item).takeIf { it != "-" } ?: formatEstimatedTime(item.estimatedDurationMin),
                "Route", formatDistanceKm(item.estimatedDistanceKm)
            )
            DetailPairRow(
                "Original Estimate", formatMoney(originalEstimate(item)),
                "Final Total", formatMoney(finalFare(item))
            )
            DetailPairRow(
                "Pit Stop Waiting", formatWaitingMinutes(item.pitStopWaitingMinutes),
                "Destination Waiting", formatWaitingMinutes(item.destinationWaitingMinutes)
            )
            DetailPairRow(
                "Total Waiting", formatWaitingMinutes(item.totalWaitingMinutes),
                "Waiting Charge", formatMoney(waitingCharge(item))
            )
            // The status value is tinted with the card's status colour; Reason shows cancelledBy
            // or "-".
            DetailPairRow(
                "Status", status,
                "Reason", item.cancelledBy?.trim()?.takeIf { it.isNotBlank() } ?: "-",
                leftValueColor = statusColor
            )
            DetailPairRow(
                "Accepted", formatDateTime(item.acceptedAt),
                "Completed", formatDateTime(item.completedAt)
            )
            DetailPairRow(
                "Pickup Reached", formatDateTime(item.pickupReachedAt),
                "Dropoff Reached", formatDateTime(item.dropoffReachedAt)
            )
            DetailFullRow("Final Update", finalUpdateText(item), valueColor = statusColor)

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The copied text is built at tap time from the current item and the status label
                // already computed for the card.
                TextButton(
                    onClick = {
                        copyTripDetailsText(
                            context = context,
                            label = "My Trip Details",
                            text = buildPassengerTripDisputeText(item, status)
                        )
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Icon(Icons.Filled.ContentCopy, contentDescription = "Copy", modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Copy Details")
                }
                TextButton(
                    onClick = onCollapse,
                    modifier = Modifier.weight(1f)
                ) {
                    Icon(Icons.Filled.ExpandLess, contentDescription = "Collapse", modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Collapse")
                }
            }
        }
    }
}

@Composable
private fun DetailPairRow(
    leftLabel: String,
    leftValue: String?,
    rightLabel: String,
    rightValue: String?,
    leftValueColor: Color = TripsWhite,
    rightValueColor: Color = TripsWhite
) {
    // Two labelled boxes side by side, each taking half the row width; value colours default to
    // white.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top
    ) {
        DetailBox(
            label = leftLabel,
            value = leftValue,
            valueColor = leftValueColor,
            modifier = Modifier.weight(1f)
        )
        DetailBox(
            label = rightLabel,
            value = rightValue,
            valueColor = rightValueColor,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun DetailFullRow(
    label: String,
    value: String?,
    valueColor: Color = TripsWhite
) {
    // A single labelled box stretched across the row, for values too long to share a line.
    DetailBox(label = label, value = value, valueColor = valueColor, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun DetailBox(
    label: String,
    value: String?,
    valueColor: Color,
    modifier: Modifier = Modifier
) {
    // Shared labelled cell: the label is cut to one line, but the value has no line limit, so long
    // addresses wrap in full; blank or null values print "-".
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(TripsCardLifted)
            .padding(horizontal = 7.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(
            text = label,
            color = TripsMuted,
            fontSize = 9.sp,
            letterSpacing = 0.1.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = value?.trim()?.takeIf { it.isNotBlank() } ?: "-",
            color = valueColor,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 14.sp
        )
    }
}
