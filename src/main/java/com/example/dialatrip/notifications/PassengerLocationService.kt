/*
 * Runs a foreground service that follows the passenger's position through the GPS and network
 * providers and sends it to the trip location endpoint, the emergency location endpoint, or both.
 * The companion's start() checks permissions and sends the ids in an Intent. onStartCommand stores
 * them, goes foreground, registers this listener and starts a keep-alive loop. Each new fix and
 * each loop tick calls pushLatestLocation, and pushMutex lets only one push run at a time. The
 * service stops itself when permissions or startForeground fail, or when no trip remains and the
 * emergency deadline has passed. The id fields and latestLocation are written on the callback
 * thread and read by the push coroutines.
 */
package com.example.dialatrip.notifications

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.dialatrip.ErrorLoggerApi
import com.example.dialatrip.PassengerLocationApi
import com.example.dialatrip.SafetyApi
import com.example.dialatrip.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Turns off deprecation warnings for the whole class, which includes overriding the deprecated
 * LocationListener.onStatusChanged.
 */
@Suppress("DEPRECATION")
class PassengerLocationService : Service(), LocationListener {

    /**
     * Set in onCreate, which the service lifecycle runs before any onStartCommand or location
     * callback.
     */
    private lateinit var locationManager: LocationManager
    /**
     * SupervisorJob keeps one failed push or log coroutine from cancelling the others. The IO
     * dispatcher carries the network calls. onDestroy cancels this scope, which ends the
     * keep-alive loop.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each start command overwrites this field and the next two. Pushes read them when they run,
     * not when the fix arrived.
     */
    private var currentTripId: String? = null
    private var currentEmergencyId: String? = null
    /**
     * An epoch-millisecond deadline. The emergency counts only while this is later than now, so 0
     * means none.
     */
    private var emergencyUntilMs: Long = 0L
    /**
     * Holds the most recent fix, whether from a callback or the last-known lookup. The keep-alive
     * loop sends it again.
     */
    private var latestLocation: Location? = null

    /**
     * Stays true once set, so later start commands for the same instance do not register the
     * listener a second time.
     */
    private var trackingStarted: Boolean = false
    private var keepAliveStarted: Boolean = false
    /**
     * Makes pushes from callbacks, the last-known lookup and the loop take turns. This also orders
     * the clearing of currentTripId after a failure.
     */
    private val pushMutex = Mutex()

    override fun onCreate() {
        super.onCreate()
        // Set up before any push, because pushLatestLocation calls SessionManager.loadSession each
        // time it runs.
        SessionManager.init(applicationContext)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request returns START_NOT_STICKY so the system does not bring the service back by
        // itself.
        if (intent?.action == ACTION_STOP) {
            stopSelfSafely()
            return START_NOT_STICKY
        }

        // Empty or whitespace-only ids become null. For example "  " trims to "" and is dropped,
        // and this also covers the "" that start() puts in for a missing id.
        val tripId = intent?.getStringExtra(EXTRA_TRIP_ID)?.trim().takeIf { !it.isNullOrBlank() }
        val emergencyId = intent?.getStringExtra(EXTRA_EMERGENCY_ID)?.trim().takeIf { !it.isNullOrBlank() }
        // When the system restarts a sticky service it passes a null intent. All three values are
        // then empty, so the restarted service reaches the stop branch below.
        val emergencyUntil = intent?.getLongExtra(EXTRA_EMERGENCY_UNTIL_MS, 0L) ?: 0L

        // Replaces the earlier state completely. A start without an emergency id clears an
        // emergency that was set before.
        currentTripId = tripId
        currentEmergencyId = emergencyId
        emergencyUntilMs = emergencyUntil

        // For example, emergency "e1" with a deadline of now plus 60000 is active, while the same
        // id with a deadline of 0 is not.
        val emergencyActive = isEmergencyActive()
        val hasTrip = !currentTripId.isNullOrBlank()
        if (!emergencyActive && !hasTrip) {
            stopSelfSafely()
            return START_NOT_STICKY
        }

        // Checked again here because the permission can be taken away between start() and this
        // command. The log runs on its own while the service stops at once.
        if (!hasFineOrCoarseLocationPermission()) {
            serviceScope.launch {
                logServiceFailure(
                    actionName = "startPassengerLocationService",
                    errorMessage = "Passenger location service not started because location permission is not granted"
                )
            }
            stopSelfSafely()
            return START_NOT_STICKY
        }

        if (!hasForegroundServiceLocationPermission()) {
            serviceScope.launch {
                logServiceFailure(
                    actionName = "startPassengerLocationService",
                    errorMessage = "Passenger location service not started because FOREGROUND_SERVICE_LOCATION is missing or not granted"
                )
            }
            stopSelfSafely()
            return START_NOT_STICKY
        }

        // The notification text depends on whether an emergency, a trip or both are active.
        val started = startForegroundSafely(
            emergencyActive = emergencyActive,
            hasTrip = hasTrip
        )

        if (!started) {
            stopSelfSafely()
            return START_NOT_STICKY
        }

        // The service goes foreground first. Location requests and the loop start only once that
        // has succeeded.
        startLocationUpdatesIfAllowed()
        startKeepAliveLoopIfNeeded()

        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Unregisters the listener, removes the notification and cancels the scope. Each call to
        // removeUpdates is wrapped so a failure there cannot stop the teardown.
        runCatching { locationManager.removeUpdates(this) }
        NotificationManagerCompat.from(applicationContext).cancel(NOTIFICATION_ID)
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Each fix starts its own push coroutine. The mutex queues them, so a burst of fixes is sent
     * one at a time in turn.
     */
    override fun onLocationChanged(location: Location) {
        latestLocation = location
        serviceScope.launch {
            pushLatestLocation(location)
        }
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit

    private fun startForegroundSafely(
        emergencyActive: Boolean,
        hasTrip: Boolean
    ): Boolean {
        val notification = PassengerLocationNotificationHelper.buildNotification(
            context = applicationContext,
            emergencyActive = emergencyActive,
            hasTrip = hasTrip
        )

        // startForeground can throw, for example when the system refuses a foreground start. The
        // error is logged, and false makes onStartCommand stop the service.
        return try {
            startForeground(
                NOTIFICATION_ID,
                notification
            )
            true
        } catch (throwable: Throwable) {
            serviceScope.launch {
                logServiceFailure(
                    actionName = "startForegroundPassengerLocationService",
                    errorMessage = "Passenger foreground location service could not start: ${throwable.message ?: throwable.javaClass.simpleName}",
                    throwable = throwable
                )
            }
            false
        }
    }

    /**
     * The default tripId and emergencyId are read from the current fields when the call is made.
     */
    private suspend fun logServiceFailure(
        actionName: String,
        errorMessage: String,
        throwable: Throwable? = null,
        tripId: String? = currentTripId,
        emergencyId: String? = currentEmergencyId
    ) {
        // Report at most one failure per minute.
        val now = System.currentTimeMillis()
        // For example, a failure at 10000 ms is logged and one at 50000 ms is dropped, because
        // 40000 is under 60000. The first failure always passes because the field starts at 0.
        if (now - lastServiceFailureLogAtMs < 60_000L) return
        lastServiceFailureLogAtMs = now

        ErrorLoggerApi.logError(
            screenName = "PassengerLocationService",
            actionName = actionName,
            errorMessage = errorMessage,
            errorDetails = ErrorLoggerApi.buildDetails(
                "trip_id" to tripId,
                "emergency_id" to emergencyId,
                "exception" to throwable?.javaClass?.simpleName,
                "exception_message" to throwable?.message,
                "stacktrace" to throwable?.stackTraceToString()
            )
        )
    }

    /**
     * One timestamp covers every kind of failure, so a push failure can hide a permission failure
     * that comes within the same minute.
     */
    private var lastServiceFailureLogAtMs: Long = 0L

    private fun isEmergencyActive(): Boolean {
        return !currentEmergencyId.isNullOrBlank() && emergencyUntilMs > System.currentTimeMillis()
    }

    private fun hasFineOrCoarseLocationPermission(): Boolean {
        val fineGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        val coarseGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Either a fine or a coarse grant is enough to request updates.
        return fineGranted || coarseGranted
    }

    private fun hasForegroundServiceLocationPermission(): Boolean {
        // FOREGROUND_SERVICE_LOCATION exists only from API 34, so older devices count as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true
        }

        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.FOREGROUND_SERVICE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun startLocationUpdatesIfAllowed() {
        if (trackingStarted) return

        if (!hasFineOrCoarseLocationPermission()) {
            stopSelfSafely()
            return
        }

        // Set before the requests, so even if both providers fail, a later command will not try
        // again.
        trackingStarted = true

        // Each provider has its own try, so a missing or failing GPS provider does not prevent
        // network updates. Updates come at most every 3000 ms, and only after a 5 m move.
        try {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                LOCATION_UPDATE_INTERVAL_MS,
                LOCATION_UPDATE_DISTANCE_M,
                this
            )
        } catch (throwable: Throwable) {
            serviceScope.launch {
                logServiceFailure(
                    actionName = "requestGpsLocationUpdates",
                    errorMessage = "Passenger GPS location updates could not start: ${throwable.message ?: throwable.javaClass.simpleName}",
                    throwable = throwable
                )
            }
        }

        try {
            locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                LOCATION_UPDATE_INTERVAL_MS,
                LOCATION_UPDATE_DISTANCE_M,
                this
            )
        } catch (throwable: Throwable) {
            serviceScope.launch {
                logServiceFailure(
                    actionName = "requestNetworkLocationUpdates",
                    errorMessage = "Passenger network location updates could not start: ${throwable.message ?: throwable.javaClass.simpleName}",
                    throwable = throwable
                )
            }
        }

        // Uses the newer of the two cached fixes by time so a push can go out before the first
        // callback. For example, a GPS fix with time 1000 and a network fix with time 2000 gives
        // the network fix. If both are null, nothing is sent yet.
        val lastKnown = listOfNotNull(
            runCatching {
                locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            }.getOrNull(),
            runCatching {
                locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            }.getOrNull()
        ).maxByOrNull { it.time }

        if (lastKnown != null) {
            latestLocation = lastKnown
            serviceScope.launch {
                pushLatestLocation(lastKnown)
            }
        }
    }

    /**
     * Waits one interval, then every 5000 ms checks whether a trip or a live emergency remains. If
     * neither does, it stops the service and leaves the loop, so an expired deadline is noticed
     * within about one interval.
     */
    private fun startKeepAliveLoopIfNeeded() {
        if (keepAliveStarted) return
        keepAliveStarted = true

        serviceScope.launch {
            delay(LOCATION_PUSH_INTERVAL_MS)
            while (true) {
                val hasTrip = !currentTripId.isNullOrBlank()
                val emergencyActive = isEmergencyActive()
                if (!hasTrip && !emergencyActive) {
                    stopSelfSafely()
                    break
                }

                // Sends the same fix again even when nothing has changed. A passenger standing
                // still triggers no callbacks because of the 5 m distance filter, and this keeps
                // the location updates flowing.
                latestLocation?.let { location ->
                    pushLatestLocation(location)
                }

                delay(LOCATION_PUSH_INTERVAL_MS)
            }
        }
    }

    private suspend fun pushLatestLocation(location: Location) {
        pushMutex.withLock {
            SessionManager.loadSession(applicationContext)

            val latitude = location.latitude
            val longitude = location.longitude
            // Accuracy is sent as null when the fix has none.
            val accuracy = if (location.hasAccuracy()) location.accuracy.toDouble() else null

            val activeTripId = currentTripId?.trim().takeIf { !it.isNullOrBlank() }
            if (activeTripId != null) {
                // The API returns a Result. A failure goes to one of two paths, depending on
                // whether the API says trip updates should stop.
                PassengerLocationApi.updatePassengerTripLocation(
                    tripId = activeTripId,
                    latitude = latitude,
                    longitude = longitude,
                    accuracyM = accuracy
                ).onFailure { throwable ->
                    if (PassengerLocationApi.shouldStopTripLocationUpdates(throwable)) {
                        // Cleared so later pushes skip the trip, unless a new start has set
                        // another. Tracking continues only while a trip or an emergency is active.
                        if (currentTripId == activeTripId) currentTripId = null
                        // Once the trip is cleared and no emergency is live, nothing is left to
                        // track, so the service stops.
                        if (currentTripId.isNullOrBlank() && !isEmergencyActive()) {
                            stopSelfSafely()
                        }
                    } else {
                        // Any other trip failure is only logged, under the one-per-minute limit,
                        // and the trip stays set.
                        logServiceFailure(
                            actionName = "pushPassengerTripLocation",
                            errorMessage = "Passenger trip location push failed: ${throwable.message ?: throwable.javaClass.simpleName}",
                            throwable = throwable,
                            tripId = activeTripId,
                            emergencyId = currentEmergencyId
                        )
                    }
                }
            }

            // The emergency push happens apart from the trip push, so one fix can go to both
            // endpoints. It stops being sent once the deadline passes, even if the id is still
            // set.
            val activeEmergencyId = currentEmergencyId?.trim().takeIf { !it.isNullOrBlank() && isEmergencyActive() }
            if (activeEmergencyId != null) {
                SafetyApi.updateEmergencyLocation(
                    emergencyId = activeEmergencyId,
                    role = "passenger",
                    lat = latitude,
                    lng = longitude,
                    accuracyM = accuracy
                ).onFailure { throwable ->
                    logServiceFailure(
                        actionName = "pushPassengerEmergencyLocation",
                        errorMessage = "Passenger emergency location push failed: ${throwable.message ?: throwable.javaClass.simpleName}",
                        throwable = throwable,
                        tripId = currentTripId,
                        emergencyId = activeEmergencyId
                    )
                }
            }
        }
    }

    /**
     * Each step is wrapped on its own so a failure in one still lets the others run. This is
     * called from both the main thread and the IO coroutines.
     */
    private fun stopSelfSafely() {
        runCatching { locationManager.removeUpdates(this) }
        runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
        runCatching { stopSelf() }
    }

    companion object {
        /**
         * Set on start intents, but onStartCommand treats any action other than ACTION_STOP as a
         * start.
         */
        private const val ACTION_START = "com.example.dialatrip.notifications.START_PASSENGER_LOCATION"
        private const val ACTION_STOP = "com.example.dialatrip.notifications.STOP_PASSENGER_LOCATION"
        private const val EXTRA_TRIP_ID = "extra_trip_id"
        private const val EXTRA_EMERGENCY_ID = "extra_emergency_id"
        private const val EXTRA_EMERGENCY_UNTIL_MS = "extra_emergency_until_ms"
        /**
         * Used both by startForeground and by the cancel in onDestroy.
         */
        private const val NOTIFICATION_ID = 24051
        private const val LOCATION_UPDATE_INTERVAL_MS = 3000L
        private const val LOCATION_UPDATE_DISTANCE_M = 5f
        private const val LOCATION_PUSH_INTERVAL_MS = 5000L

        /**
         * Repeats the service's own permission and state checks before calling
         * startForegroundService. A service that started that way and then stopped without going
         * foreground would be at fault.
         */
        fun start(
            context: Context,
            tripId: String?,
            emergencyId: String?,
            emergencyUntilMs: Long
        ) {
            val appContext = context.applicationContext
            val canRequestLocation =
                ContextCompat.checkSelfPermission(
                    appContext,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(
                        appContext,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED

            // Returns without any report when location permission is missing, and leaves a running
            // service as it is.
            if (!canRequestLocation) {
                return
            }

            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                ContextCompat.checkSelfPermission(
                    appContext,
                    Manifest.permission.FOREGROUND_SERVICE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }

            // With no trip and no live emergency the service would stop before startForeground,
            // which the system punishes with a crash, so a running one is told to stop instead.
            if (tripId.isNullOrBlank() && (emergencyId.isNullOrBlank() || emergencyUntilMs <= System.currentTimeMillis())) {
                stop(context)
                return
            }

            val intent = Intent(appContext, PassengerLocationService::class.java).apply {
                action = ACTION_START
                // Missing ids are sent as "", which onStartCommand turns back into null.
                putExtra(EXTRA_TRIP_ID, tripId?.trim().orEmpty())
                putExtra(EXTRA_EMERGENCY_ID, emergencyId?.trim().orEmpty())
                putExtra(EXTRA_EMERGENCY_UNTIL_MS, emergencyUntilMs)
            }

            // Failures of startForegroundService are swallowed, for example when the system does
            // not allow the start.
            runCatching {
                ContextCompat.startForegroundService(appContext, intent)
            }
        }

        /**
         * Sends the stop action through startService so that onStartCommand handles it with
         * stopSelfSafely. Any error from the call is swallowed.
         */
        fun stop(context: Context) {
            val intent = Intent(context.applicationContext, PassengerLocationService::class.java).apply {
                action = ACTION_STOP
            }

            runCatching {
                context.applicationContext.startService(intent)
            }
        }
    }
}
