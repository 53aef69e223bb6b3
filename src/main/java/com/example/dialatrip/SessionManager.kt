/*
 * Keeps the signed-in user's session (user id, email, access and refresh tokens) in memory,
 * mirrored in an app-private preferences file that also holds cached JSON strings, and keeps
 * remembered login details in a separate encrypted store. Most public methods first store the
 * application context, and refreshAccessToken and updateTokens depend on that stored context.
 * runAuthenticatedRequest gets a token, calls the request, and after an unauthorized result
 * refreshes once and retries. Refreshes run one at a time under a mutex, and a refresh that
 * succeeded in the last 30 seconds is reused so concurrent callers do not each spend the refresh
 * token. Session failures are reported to ErrorLoggerApi at most once a minute.
 */
package com.example.dialatrip

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object SessionManager {

    private const val PREF_NAME = "dial_a_trip_prefs"
    private const val KEY_CACHED_TRIPS_JSON = "cached_trips_json"
    private const val KEY_CACHED_PASSENGER_NAMES_JSON = "cached_passenger_names_json"
    private const val KEY_CACHED_DRIVER_NAMES_JSON = "cached_driver_names_json"
    private const val KEY_CACHED_PROFILE_JSON = "cached_profile_json"


    private const val KEY_IS_LOGGED_IN = "is_logged_in"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USER_EMAIL = "user_email"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_REMEMBERED_EMAIL = "remembered_email"
    private const val KEY_REMEMBERED_PASSWORD = "remembered_password"
    private const val KEY_REMEMBER_LOGIN = "remember_login"

    private const val SECURE_PREF_NAME = "secure_login_credentials"

    // Keep the most recent successful refresh in memory so concurrent authenticated
    // calls can reuse it instead of immediately racing with a second refresh request.
    private const val REFRESH_REUSE_WINDOW_MS = 30_000L

    /**
     * Serialises refreshAccessToken so that only one refresh request is in flight; a caller that
     * waited on the lock re-reads the tokens the earlier holder saved.
     */
    private val refreshMutex = Mutex()

    /**
     * Null until some context-taking method has run; while it is null, refreshAccessToken fails
     * and updateTokens does nothing.
     */
    private var appContext: Context? = null
    /**
     * Zero means no refresh has succeeded since the last login or clear, so the reuse window is
     * closed.
     */
    private var lastSuccessfulRefreshAtMs = 0L
    /**
     * One timestamp throttles failure logging for every action name, not per action.
     */
    private var lastRefreshFailureLogAtMs = 0L

    private fun nowMs(): Long {
        return System.currentTimeMillis()
    }

    private suspend fun logSessionFailure(
        actionName: String,
        errorMessage: String?,
        errorDetails: String? = null
    ) {
        val currentTime = nowMs()

        // Avoid flooding the error logging API during refresh/already-used loops.
        if (currentTime - lastRefreshFailureLogAtMs < 60_000L) {
            return
        }

        lastRefreshFailureLogAtMs = currentTime

        try {
            ErrorLoggerApi.logError(
                screenName = "SessionManager",
                actionName = actionName,
                errorMessage = errorMessage,
                errorDetails = errorDetails
            )
        } catch (_: Exception) {
            // Never crash the app from logging.
        }
    }
    /**
     * In-memory copies of the stored session; every loadSession call overwrites them from the
     * preferences file.
     */
    var userId: String = ""
        private set

    var userEmail: String = ""
        private set
    var accessToken: String = ""
        private set
    var refreshToken: String = ""
        private set

    /**
     * Returned by the request lambdas given to runAuthenticatedRequest; value is read only when
     * isSuccessful is true.
     */
    data class AuthenticatedCallResult<T>(
        val statusCode: Int,
        val responseBody: String = "",
        val value: T? = null,
        val errorMessage: String? = null,
        val throwable: Throwable? = null
    ) {
        /**
         * Any throwable counts as failure even with a 2xx status; for example, status 204 with no
         * throwable is success.
         */
        val isSuccessful: Boolean
            get() = throwable == null && statusCode in 200..299

        /**
         * Matches text across the body, the error message and the throwable message, so status 400
         * with body "JWT has expired" is also unauthorized and triggers a refresh.
         */
        val isUnauthorized: Boolean
            get() {
                val message = buildString {
                    append(responseBody)
                    append(" ")
                    append(errorMessage ?: "")
                    append(" ")
                    append(throwable?.message ?: "")
                }

                return statusCode == 401 ||
                        message.contains("jwt expired", ignoreCase = true) ||
                        message.contains("invalid jwt", ignoreCase = true) ||
                        (message.contains("jwt", ignoreCase = true) &&
                                message.contains("expired", ignoreCase = true))
            }

        /**
         * Prefers the carried throwable, then errorMessage, then the body; for example, status 500
         * with body "oops" and no message gives "Request failed (500): oops".
         */
        fun toException(defaultMessage: String = "Authenticated request failed"): Throwable {
            return throwable ?: IllegalStateException(
                when {
                    !errorMessage.isNullOrBlank() -> errorMessage
                    responseBody.isNotBlank() -> "Request failed ($statusCode): $responseBody"
                    else -> defaultMessage
                }
            )
        }
    }

    /**
     * Keeps the application context rather than the caller's context, so an activity passed in is
     * not held by this object.
     */
    private fun rememberContext(context: Context) {
        appContext = context.applicationContext
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Calling this at startup sets the context before any background refresh and loads the stored
     * session into memory.
     */
    fun init(context: Context) {
        rememberContext(context)
        loadSession(context)
    }

    /**
     * The androidx edit block applies the write without waiting for disk, while the in-memory
     * fields below change at once.
     */
    fun saveLoginSession(
        context: Context,
        userId: String,
        email: String,
        accessToken: String,
        refreshToken: String
    ) {
        rememberContext(context)

        prefs(context).edit {
            putBoolean(KEY_IS_LOGGED_IN, true)
            putString(KEY_USER_ID, userId)
            putString(KEY_USER_EMAIL, email)
            putString(KEY_ACCESS_TOKEN, accessToken)
            putString(KEY_REFRESH_TOKEN, refreshToken)
        }

        this.userId = userId
        this.userEmail = email
        this.accessToken = accessToken
        this.refreshToken = refreshToken
        // Reset so that the first forced refresh after a login contacts the server instead of
        // treating the new token as just refreshed.
        this.lastSuccessfulRefreshAtMs = 0L
    }

    /**
     * Overload for callers that do not know the user id; stores an empty user id.
     */
    fun saveLoginSession(
        context: Context,
        email: String,
        accessToken: String,
        refreshToken: String
    ) {
        saveLoginSession(
            context = context,
            userId = "",
            email = email,
            accessToken = accessToken,
            refreshToken = refreshToken
        )
    }

    /**
     * Builds a new MasterKey and encrypted preferences on every call. Callers check `is
     * EncryptedSharedPreferences` to know whether the fallback file is in use.
     */
    private fun securePrefs(context: Context): SharedPreferences {
        return try {
            val masterKey = MasterKey.Builder(context.applicationContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                context.applicationContext,
                SECURE_PREF_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (_: Exception) {
            // Falls back to plain app-private preferences when encrypted storage can't be created;
            // they never hold the password.
            context.getSharedPreferences("${SECURE_PREF_NAME}_fallback", Context.MODE_PRIVATE)
        }
    }

    /**
     * Moves remembered login details from the plain preferences file into the secure store. It is
     * skipped when the secure store already has the flag set to true, or when the legacy flag is
     * false.
     */
    private fun migrateRememberedLoginIfNeeded(context: Context) {
        val secure = securePrefs(context)
        if (secure.getBoolean(KEY_REMEMBER_LOGIN, false)) return

        val legacy = prefs(context)
        if (!legacy.getBoolean(KEY_REMEMBER_LOGIN, false)) return

        val email = legacy.getString(KEY_REMEMBERED_EMAIL, "") ?: ""
        val password = legacy.getString(KEY_REMEMBERED_PASSWORD, "") ?: ""

        secure.edit {
            putBoolean(KEY_REMEMBER_LOGIN, true)
            putString(KEY_REMEMBERED_EMAIL, email)
            // With the fallback store the password is not copied, and the legacy removal below
            // then deletes it, so the user has to type it again.
            if (secure is EncryptedSharedPreferences) putString(KEY_REMEMBERED_PASSWORD, password)
        }

        // Legacy entries are removed only after they have been written to the secure file (the
        // password only where it is encrypted).
        legacy.edit {
            remove(KEY_REMEMBER_LOGIN)
            remove(KEY_REMEMBERED_EMAIL)
            remove(KEY_REMEMBERED_PASSWORD)
        }
    }

    /**
     * Writes only to the secure store; the legacy keys in the plain file are left for the
     * migration to handle.
     */
    fun saveRememberedLoginDetails(
        context: Context,
        email: String,
        password: String,
        remember: Boolean
    ) {
        rememberContext(context)

        val secure = securePrefs(context)
        secure.edit {
            putBoolean(KEY_REMEMBER_LOGIN, remember)

            // Turning remember off stores the false flag and drops the saved email and password.
            // The password is kept only where it is encrypted.
            if (remember) {
                putString(KEY_REMEMBERED_EMAIL, email)
                if (secure is EncryptedSharedPreferences) putString(KEY_REMEMBERED_PASSWORD, password)
                else remove(KEY_REMEMBERED_PASSWORD)
            } else {
                remove(KEY_REMEMBERED_EMAIL)
                remove(KEY_REMEMBERED_PASSWORD)
            }
        }
    }

    /**
     * Each of the three getters runs the migration first, so the first read after legacy data
     * exists moves it into the secure store.
     */
    fun shouldRememberLogin(context: Context): Boolean {
        rememberContext(context)
        migrateRememberedLoginIfNeeded(context)
        return securePrefs(context).getBoolean(KEY_REMEMBER_LOGIN, false)
    }

    fun getRememberedEmail(context: Context): String {
        rememberContext(context)
        migrateRememberedLoginIfNeeded(context)
        return securePrefs(context).getString(KEY_REMEMBERED_EMAIL, "") ?: ""
    }

    fun getRememberedPassword(context: Context): String {
        rememberContext(context)
        migrateRememberedLoginIfNeeded(context)
        return securePrefs(context).getString(KEY_REMEMBERED_PASSWORD, "") ?: ""
    }

    /**
     * Returns true only when the logged-in flag is set and both email and refresh token are
     * non-blank. A blank access token or user id still counts as logged in, since a refresh can
     * restore the token and the second overload stores an empty user id.
     */
    fun loadSession(context: Context): Boolean {
        rememberContext(context)

        val prefs = prefs(context)

        val isLoggedIn = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
        userId = prefs.getString(KEY_USER_ID, "") ?: ""
        userEmail = prefs.getString(KEY_USER_EMAIL, "") ?: ""
        accessToken = prefs.getString(KEY_ACCESS_TOKEN, "") ?: ""
        refreshToken = prefs.getString(KEY_REFRESH_TOKEN, "") ?: ""

        return isLoggedIn &&
                userEmail.isNotBlank() &&
                refreshToken.isNotBlank()
    }

    /**
     * Repeats the checks loadSession already makes, so this returns the same value as loadSession
     * while also reloading the fields.
     */
    fun hasUsableSession(context: Context): Boolean {
        return loadSession(context) &&
                userEmail.isNotBlank() &&
                refreshToken.isNotBlank()
    }

    /**
     * A null or blank refresh token keeps the stored one; for example, a refresh response without
     * a new refresh token changes only the access token.
     */
    fun updateAccessToken(
        context: Context,
        newAccessToken: String,
        newRefreshToken: String? = null
    ) {
        rememberContext(context)

        prefs(context).edit {
            putString(KEY_ACCESS_TOKEN, newAccessToken)

            if (!newRefreshToken.isNullOrBlank()) {
                putString(KEY_REFRESH_TOKEN, newRefreshToken)
            }
        }

        accessToken = newAccessToken

        if (!newRefreshToken.isNullOrBlank()) {
            refreshToken = newRefreshToken
        }
    }

    /**
     * Without a stored context this returns quietly and nothing is saved.
     */
    fun updateTokens(
        accessToken: String,
        refreshToken: String? = null
    ) {
        val context = appContext ?: return
        updateAccessToken(context, accessToken, refreshToken)
    }

    /**
     * clear() wipes the whole plain file, including the cached JSON and any legacy remembered
     * login, while the encrypted remembered details survive. Resetting the log timestamp lets the
     * next failure be logged at once.
     */
    fun clearSession(context: Context) {
        rememberContext(context)

        prefs(context).edit {
            clear()
        }

        userId = ""
        userEmail = ""
        accessToken = ""
        refreshToken = ""
        lastSuccessfulRefreshAtMs = 0L
        lastRefreshFailureLogAtMs = 0L
    }

    /**
     * Refreshes the access token using the stored refresh token.
     *
     * Failures are logged and returned to the caller; the stored session is never
     * cleared here.
     */
    suspend fun refreshAccessToken(force: Boolean = false): Result<String> {
        // Every return@withLock below becomes the function's result and releases the lock.
        return refreshMutex.withLock {
            val context = appContext
                ?: run {
                    val error = IllegalStateException("Session context not available")
                    logSessionFailure(
                        actionName = "refreshAccessToken",
                        errorMessage = error.message ?: "Session context not available",
                        errorDetails = "force=$force"
                    )
                    return@withLock Result.failure(error)
                }

            // Reloading from disk lets a caller that waited on the mutex see the tokens saved by
            // the refresh that held the lock before it.
            loadSession(context)

            val existingAccess = accessToken
            val existingRefresh = refreshToken
            // The reuse window is measured from lastSuccessfulRefreshAtMs, which only a successful
            // server refresh sets.
            val recentlyRefreshed = lastSuccessfulRefreshAtMs > 0L &&
                    nowMs() - lastSuccessfulRefreshAtMs < REFRESH_REUSE_WINDOW_MS

            // Without force, any stored access token is returned without a server call. With
            // force, it is returned only within the reuse window: if two requests get 401 together
            // and the first refreshes at t=0, the second takes the lock at t=2 s and gets that new
            // token.
            if (existingAccess.isNotBlank() && (!force || recentlyRefreshed)) {
                return@withLock Result.success(existingAccess)
            }

            if (existingRefresh.isBlank()) {
                val error = IllegalStateException("No refresh token available")
                logSessionFailure(
                    actionName = "refreshAccessToken",
                    errorMessage = error.message ?: "No refresh token available",
                    errorDetails = "force=$force userEmailPresent=${userEmail.isNotBlank()} userIdPresent=${userId.isNotBlank()}"
                )
                return@withLock Result.failure(error)
            }

            // Each branch of the fold yields the Result that withLock returns.
            AuthApi.refreshSession(existingRefresh).fold(
                onSuccess = { refreshResponse ->
                    val newAccess = refreshResponse.accessToken.orEmpty()
                    val newRefresh = refreshResponse.refreshToken
                    val responseUserId = refreshResponse.user?.id
                    val responseUserEmail = refreshResponse.user?.email

                    if (newAccess.isBlank()) {
                        val error = IllegalStateException("Session refresh returned empty access token")
                        logSessionFailure(
                            actionName = "refreshAccessToken",
                            errorMessage = error.message ?: "Session refresh returned empty access token",
                            errorDetails = "force=$force refreshResponseHadUser=${refreshResponse.user != null}"
                        )
                        Result.failure(error)
                    } else {
                        // The tokens are saved before the timestamp is set, so the reuse window
                        // only opens once a token that can be reused is stored.
                        updateAccessToken(context, newAccess, newRefresh)
                        lastSuccessfulRefreshAtMs = nowMs()

                        // User id and email from the response replace the stored values only when
                        // non-blank, so a response without a user keeps the current identity.
                        if (!responseUserId.isNullOrBlank() || !responseUserEmail.isNullOrBlank()) {
                            prefs(context).edit {
                                if (!responseUserId.isNullOrBlank()) putString(KEY_USER_ID, responseUserId)
                                if (!responseUserEmail.isNullOrBlank()) putString(KEY_USER_EMAIL, responseUserEmail)
                            }
                            if (!responseUserId.isNullOrBlank()) userId = responseUserId
                            if (!responseUserEmail.isNullOrBlank()) userEmail = responseUserEmail
                        }

                        Result.success(newAccess)
                    }
                },
                onFailure = { exception ->
                    val message = exception.message.orEmpty()
                    val isAlreadyUsedRefresh = message.contains("Already Used", ignoreCase = true)

                    if (isAlreadyUsedRefresh &&
                        accessToken.isNotBlank() &&
                        lastSuccessfulRefreshAtMs > 0L &&
                        nowMs() - lastSuccessfulRefreshAtMs < REFRESH_REUSE_WINDOW_MS
                    ) {
                        Result.success(accessToken)
                    } else {
                        logSessionFailure(
                            actionName = "refreshAccessToken",
                            errorMessage = exception.message ?: "Session refresh failed",
                            errorDetails = "force=$force errorType=${exception.javaClass.simpleName}"
                        )
                        Result.failure(exception)
                    }
                }
            )
        }
    }

    /**
     * A stored access token is used without checking whether it has expired; expiry shows up later
     * as an unauthorized result in runAuthenticatedRequest. A blank access token with a refresh
     * token present forces a refresh.
     */
    private suspend fun tokenForAuthenticatedRequest(): Result<String> {
        val context = appContext
            ?: return Result.failure(IllegalStateException("Session context not available"))

        loadSession(context)

        return when {
            accessToken.isNotBlank() -> Result.success(accessToken)
            refreshToken.isNotBlank() -> refreshAccessToken(force = true)
            else -> Result.failure(IllegalStateException("No active session found"))
        }
    }

    /**
     * Calls request at most twice, so a request lambda must be safe to repeat. For example, a
     * first call returning 401 leads to one forced refresh and one retry with the new token.
     */
    suspend fun <T> runAuthenticatedRequest(
        request: suspend (accessToken: String) -> AuthenticatedCallResult<T>
    ): Result<T> {
        val firstToken = tokenForAuthenticatedRequest().getOrElse { return Result.failure(it) }
        val firstCall = request(firstToken)

        if (firstCall.isSuccessful) {
            @Suppress("UNCHECKED_CAST")
            return Result.success(firstCall.value as T)
        }

        // Failures that do not look like expired auth are returned without a refresh or retry.
        if (!firstCall.isUnauthorized) {
            return Result.failure(firstCall.toException())
        }

        // If the retry fails, even with another 401, its error is returned and no further refresh
        // is tried.
        val refreshedToken = refreshAccessToken(force = true).getOrElse { return Result.failure(it) }
        val secondCall = request(refreshedToken)

        return if (secondCall.isSuccessful) {
            @Suppress("UNCHECKED_CAST")
            Result.success(secondCall.value as T)
        } else {
            Result.failure(secondCall.toException())
        }
    }

    /**
     * The cached JSON strings share the plain session file, so clearSession removes them too; each
     * getter returns null when nothing is stored.
     */
    fun saveCachedTripsJson(context: Context, json: String) {
        rememberContext(context)

        prefs(context).edit {
            putString(KEY_CACHED_TRIPS_JSON, json)
        }
    }

    fun getCachedTripsJson(context: Context): String? {
        rememberContext(context)

        return prefs(context).getString(KEY_CACHED_TRIPS_JSON, null)
    }

    fun saveCachedPassengerNamesJson(context: Context, json: String) {
        rememberContext(context)

        prefs(context).edit {
            putString(KEY_CACHED_PASSENGER_NAMES_JSON, json)
        }
    }

    fun getCachedPassengerNamesJson(context: Context): String? {
        rememberContext(context)

        return prefs(context).getString(KEY_CACHED_PASSENGER_NAMES_JSON, null)
    }

    fun saveCachedDriverNamesJson(context: Context, json: String) {
        rememberContext(context)

        prefs(context).edit {
            putString(KEY_CACHED_DRIVER_NAMES_JSON, json)
        }
    }

    fun getCachedDriverNamesJson(context: Context): String? {
        rememberContext(context)

        return prefs(context).getString(KEY_CACHED_DRIVER_NAMES_JSON, null)
    }

    fun saveCachedProfileJson(context: Context, json: String) {
        rememberContext(context)

        prefs(context).edit {
            putString(KEY_CACHED_PROFILE_JSON, json)
        }
    }

    fun getCachedProfileJson(context: Context): String? {
        rememberContext(context)

        return prefs(context).getString(KEY_CACHED_PROFILE_JSON, null)
    }
}
