/*
 * Keeps one session token in MRGS user defaults and polls the server with it until a credential
 * arrives, the token is refused as already used, it is older than a day, or the job is cancelled.
 * setSessionToken stores or clears the token. restoreAndRunSessionTokenChecking reloads it and
 * starts polling. runSessionTokenChecking runs the retry loop, whose wait grows with the square of
 * a failure count saved inside the token. All three share the sessionToken field, the wasRestored
 * flag and the running job, held in volatile or atomic fields.
 */
package games.my.mrgs.authentication.mygames.internal

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.authentication.MRGSCredentials
import games.my.mrgs.authentication.mygames.internal.api.ServerApi
import games.my.mrgs.authentication.mygames.internal.api.SessionTokenAlreadyUsedException
import games.my.mrgs.internal.api.exceptions.MRGSHttpException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.pow
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class SessionTokenManager constructor(
    private val api: ServerApi,
    private val authHostProvider: () -> String,
    private val onCredentialChanged: (MRGSCredentials) -> Unit
) {

    /**
     * The polling loop reads this on every pass, and setting it to null makes the loop stop on its
     * next pass.
     */
    @Volatile
    private var sessionToken: SessionToken? = null
    /**
     * True while the current token came from storage and its saved attempt count has not yet been
     * applied to an ordinary failure; any setSessionToken call resets it.
     */
    private val wasRestored = AtomicBoolean(false)

    @Volatile
    private var runningSessionChecking: Job? = null

    /**
     * A null or empty value erases the persisted entry only when a token is held. Any other value
     * replaces the stored token with a fresh one stamped with the current time and zero attempts.
     */
    fun setSessionToken(newValue: String?) {
        wasRestored.set(false)
        if (newValue.isNullOrEmpty()) {
            if (sessionToken != null) {
                sessionToken = null
                MRGS.setUserDefaults(SESSION_TOKEN, null)
            }
        } else {
            sessionToken = SessionToken(newValue)
            MRGS.setUserDefaults(SESSION_TOKEN, sessionToken?.toJson()?.toString())
        }
    }

    /**
     * Any failure, such as malformed stored JSON, is logged and swallowed, and then no polling
     * starts.
     */
    suspend fun restoreAndRunSessionTokenChecking() {
        // restore token from persistent storage
        try {
            val token = MRGS.getUserDefaults(SESSION_TOKEN, null)
            if (!token.isNullOrEmpty()) {
                sessionToken = SessionToken(JSONObject(token))
                // The stored attempt count is already current, so the first ordinary failure
                // reuses it instead of adding one.
                wasRestored.set(true)
                runSessionTokenChecking()
            }
        } catch (e: Exception) {
            MRGSLog.error("MRGSMyGamesAuth couldn't restore and run session token checking, cause: ", e)
        }
    }

    /**
     * Suspends until the loop ends, because coroutineScope waits for the job it launched; any
     * earlier job is cancelled first.
     */
    suspend fun runSessionTokenChecking() {
        stopSessionTokenChecking()

        coroutineScope {
            runningSessionChecking = launch {
                // attempt starts at zero, so the first check runs without delay, even for a
                // restored token.
                var attempt = 0
                var token: SessionToken? = null
                var error: Exception? = null
                while (true) {
                    when {
                        // Each pass either handles the last failure and recomputes attempt, or
                        // performs one check.
                        error != null -> {
                            MRGSLog.d("MRGSMyGamesAuth#runSessionTokenChecking failed, cause: ${error?.message}")
                            when {
                                // Cancellation thrown from delay or the request ends the loop and
                                // leaves the stored token untouched.
                                error is CancellationException -> {
                                    break
                                }

                                // The server has refused this token for good, so it is erased from
                                // memory and storage.
                                error is SessionTokenAlreadyUsedException -> {
                                    MRGSLog.d("MRGSMyGamesAuth stop checking token.")
                                    setSessionToken(null)
                                    break
                                }

                                // offline state: step the attempt back instead of counting this failure
                                error is SocketTimeoutException ||
                                    error is UnknownHostException ||
                                    (error is MRGSHttpException && error.code == 0) -> {
                                    // Example: a stored count of 3 hitting a timeout drops to 2
                                    // and is saved, so the next wait is 5*2^2 = 20 s. At 1 or
                                    // below, or after a restore, the wait is fixed at 5 s and the
                                    // stored count is kept.
                                    if (wasRestored.get() || (token?.attempt?.get() ?: 1) <= 1) {
                                        attempt = 1
                                    } else {
                                        attempt = token?.attempt?.decrementAndGet() ?: 1
                                        MRGS.setUserDefaults(SESSION_TOKEN, token?.toJson()?.toString())
                                    }
                                }

                                else -> {
                                    // compareAndSet clears the flag, so only the first ordinary
                                    // failure after a restore skips the increment.
                                    if (wasRestored.compareAndSet(true, false)) {
                                        // don't change attempt, it's restored from persistent storage
                                        attempt = token?.attempt?.get() ?: 1
                                    } else {
                                        // Each later ordinary failure raises and saves the count,
                                        // giving waits of 5, 20, 45 s and so on. Once the count
                                        // reaches MAX_ATTEMPT it stays there.
                                        attempt = token?.attempt?.get() ?: 1
                                        if (attempt >= MAX_ATTEMPT) {
                                            // replay the last delay
                                            attempt = MAX_ATTEMPT
                                        } else {
                                            attempt = token?.attempt?.incrementAndGet() ?: 1
                                            MRGS.setUserDefaults(SESSION_TOKEN, token?.toJson()?.toString())
                                        }
                                    }
                                }
                            }
                            // Cleared so the next pass runs a check instead of handling the same
                            // failure again.
                            error = null
                        }

                        // Exits after cancellation, or once the token has been cleared, including
                        // by a successful check below.
                        !isActive || sessionToken == null -> {
                            break
                        }

                        else -> {
                            // Reads the volatile field once, so this pass works on one token even
                            // if setSessionToken replaces it meanwhile.
                            token = sessionToken
                            if (token == null) {
                                break
                            }

                            // A restored token keeps its original timestamp, so restarts do not
                            // extend its life past TOKEN_EXPIRED_TIME.
                            if (MRGS.timeUnix() - token.timestamp > TOKEN_EXPIRED_TIME) {
                                MRGSLog.d("MRGSMyGamesAuth#runSessionTokenChecking failed, cause: token expired")
                                setSessionToken(null)
                                break
                            }

                            try {
                                // delay before token checking
                                val timeout = 5.0 * attempt.toDouble().pow(2)
                                delay(TimeUnit.SECONDS.toMillis(timeout.toLong()))

                                val hostUrl = authHostProvider.invoke()
                                val uid = MRGSUsers.getInstance().currentUserId
                                val credential = api.checkAuthentication(token.token, hostUrl, uid)

                                // clear current session token
                                setSessionToken(null)
                                // The clear runs before the callback, so a token the callback sets
                                // is not wiped by it.
                                onCredentialChanged(credential)
                            } catch (e: Exception) {
                                error = e
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For a finished or absent job this only drops the reference; the stored token is left in
     * place.
     */
    fun stopSessionTokenChecking() {
        if (runningSessionChecking?.isActive == true) {
            runningSessionChecking?.cancel()
        }
        runningSessionChecking = null
    }

    /**
     * The count is atomic so the loop can change it in place before saving the whole token through
     * toJson.
     */
    private class SessionToken constructor(
        val token: String,
        val timestamp: Int,
        val attempt: AtomicInteger
    ) {

        constructor(token: String) : this(
            token = token,
            timestamp = MRGS.timeUnix(),
            attempt = AtomicInteger(0)
        )

        /**
         * Throws JSONException if a key is missing, which restoreAndRunSessionTokenChecking
         * catches.
         */
        constructor(json: JSONObject) : this(
            token = json.getString(KEY_TOKEN),
            timestamp = json.getInt(KEY_TIMESTAMP),
            attempt = AtomicInteger(json.getInt(KEY_ATTEMPTS))
        )

        fun toJson(): JSONObject = JSONObject().apply {
            put(KEY_TOKEN, token)
            put(KEY_TIMESTAMP, timestamp)
            put(KEY_ATTEMPTS, attempt.get())
        }
    }

    companion object {
        private const val SESSION_TOKEN = "games.my.mrgs.auth.mygames.session_token"
        /**
         * 86400, one day in seconds, compared against differences of MRGS.timeUnix() values.
         */
        private const val TOKEN_EXPIRED_TIME = 60 * 60 * 24

        // max delay is 5 * 27^2 = 3645 sec ~ 1 h
        private const val MAX_ATTEMPT = 27

        private const val KEY_TOKEN = "token"
        private const val KEY_ATTEMPTS = "attempts"
        private const val KEY_TIMESTAMP = "timestamp"
    }
}
