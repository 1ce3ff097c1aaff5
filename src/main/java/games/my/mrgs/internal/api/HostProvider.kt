/*
 * Chooses which of a fixed list of hosts the SDK sends requests to, and saves the choice and the
 * time it was made in MRGS user defaults. A single lazily created instance restores the saved host
 * on start, or falls back to the main host if none was saved. Callers report IO failures through
 * onHandle. After enough failures against the current host, it clears the saved timestamp and
 * calls runPingAsync. That call starts at most one ping job at a time, which times every host in
 * parallel and swaps to the chosen one. A fresh timestamp suppresses new pings for one hour, and
 * disable cancels any running job.
 */
package games.my.mrgs.internal.api

import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.internal.utils.tookTimeDirty
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

internal class HostProvider {
    /**
     * Counts failures reported against the current host. It is reset to 0 whenever a ping job is
     * launched.
     */
    @Volatile
    private var caughtFailedRequests: Int = 0

    /**
     * A non-null, active job means a ping is in progress. While it runs, onHandle ignores errors
     * and runPingAsync launches nothing new.
     */
    @Volatile
    private var runningPingJob: Job? = null

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName("MRGService.HostProvider"))

    @Volatile
    var isEnabled: Boolean = true
        private set(value) {
            field = value
        }

    @Volatile
    var currentHost: String = DEFAULT_MAIN_HOST
        private set

    /**
     * Each request gets up to 2 extra attempts, retried on an exception or on response code 0.
     */
    private val httpClient = RestClient.Builder()
        .readTimeout(15, TimeUnit.SECONDS)
        .connectTimeout(15, TimeUnit.SECONDS)
        .requestTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(
            HttpRequestRetryInterceptor {
                maxRetries = 2
                retryIf { _, response -> response.code() == 0 }
                retryOnException(true)
            }
        )
        .addInterceptor(HttpLoggingInterceptor())
        .build()

    /**
     * If the saved host is empty or not in DEFAULT_HOSTS, it falls back to the main host. Zeroing
     * the timestamp means the next runPingAsync is not skipped by the cache.
     */
    init {
        currentHost = MRGS.getUserDefaults(AVAILABLE_HOST_KEY, "")
        if ((currentHost?.length ?: 0) == 0 || currentHost !in DEFAULT_HOSTS) {
            currentHost = DEFAULT_MAIN_HOST
            MRGS.setUserDefaults(AVAILABLE_HOST_TIMESTAMP, 0L)
        }
    }

    /**
     * Recomputed from currentHost on every read, so it follows each swap.
     */
    val currentApiHost: String
        get() = ApiUtils.toApiHost(currentHost)

    fun enable() {
        if (!isEnabled) {
            isEnabled = true
            runPingAsync()
        }
    }

    fun disable() {
        if (isEnabled) {
            isEnabled = false
            runningPingJob?.cancel()
            runningPingJob = null
        }
    }

    /**
     * It acts only when enabled, no ping is running and the network is up. It strips "-api" from
     * the failed URL's host so it can be matched against DEFAULT_HOSTS. Failures on a host that is
     * no longer current are ignored.
     */
    fun onHandle(failedUrl: String, error: IOException) {
        if (isEnabled && runningPingJob?.isActive != true && DeviceUtils.isNetworkAvailable()) {
            MRGSLog.error("HostProvider: handle error: $error for url: $failedUrl")
            try {
                val uri = URI.create(failedUrl)
                val host = (if (uri.host.contains("-api")) uri.host.replace("-api", "") else uri.host)
                if (host.isNullOrEmpty()) throw IllegalStateException("Couldn't read host: $failedUrl")
                if (host !in DEFAULT_HOSTS) throw IllegalStateException("Unknown host, this url should be here: $failedUrl")
                if (host != currentHost) {
                    MRGSLog.d("HostProvider: $host was changed to $currentHost already")
                    return
                }
                // It checks again under the lock, because another thread may have swapped the host
                // since the first check.
                synchronized(this) {
                    if (host != currentHost) {
                        MRGSLog.d("HostProvider: $host was changed to $currentHost already")
                        return
                    }
                    // The count goes 0→10 over the first ten failures, so the eleventh failure
                    // triggers a ping.
                    if (caughtFailedRequests < 10) {
                        caughtFailedRequests += 1
                        MRGSLog.d("HostProvider: $host failed times: $caughtFailedRequests (Max: 10)")
                        return
                    }
                    // The timestamp is zeroed so that runPingAsync's one-hour cache check does not
                    // skip this ping.
                    MRGS.setUserDefaults(AVAILABLE_HOST_TIMESTAMP, 0L)
                    runPingAsync()
                }
            } catch (error: Exception) {
                MRGSLog.error("HostProvider: couldn't handle http error, cause: ${error.message}", error)
            }
        }
    }

    /**
     * The run is skipped if the timestamp lies within the last hour. With a timestamp of 0, 0 +
     * 3,600,000 is not greater than now, so it runs. A timestamp in the future also does not
     * block, because of cachedTime < now.
     */
    fun runPingAsync() {
        val now = System.currentTimeMillis()
        val cachedTime = MRGS.getUserDefaults(AVAILABLE_HOST_TIMESTAMP, 0L)
        if (cachedTime < now && cachedTime + CACHE_INTERVAL > now) {
            MRGSLog.d("HostProvider: run ping was skipped, cause: unexpired cache.")
            return
        }
        if (isEnabled && runningPingJob?.isActive != true) {
            synchronized(this) {
                if (isEnabled && runningPingJob?.isActive != true) {
                    try {
                        caughtFailedRequests = 0
                        runningPingJob = runPing()
                    } catch (e: Exception) {
                        MRGSLog.error("HostProvider: couldn't run ping, cause: ${e.message}", e)
                    }
                }
            }
        }
    }

    /**
     * Every host is pinged concurrently on the IO dispatcher. Failed pings become null and are
     * dropped, and the rest are sorted by ascending time.
     */
    private fun runPing(): Job {
        MRGSLog.d("HostProvider run ping.")
        return scope.launch {
            val requests = DEFAULT_HOSTS.map { host ->
                async(Dispatchers.IO) { ping(host) }
            }
            val available = requests
                .mapNotNull { it.await() }
                .sortedBy { it.tookTime }
            if (available.isNotEmpty()) {
                // The isActive check stops a job cancelled by disable from swapping the host.
                val swapSafely: (PingResult) -> Unit = { if (isActive) swapHost(it) }
                val main = available.find { result -> result.host == DEFAULT_MAIN_HOST }
                val fastest = available.first()
                // Keep the main host unless it is unavailable or more than 1.3 times slower than the fastest one
                if (main != fastest && (main == null || main.tookTime / fastest.tookTime > 1.3)) {
                    swapSafely(fastest)
                } else {
                    swapSafely(main ?: fastest)
                }
            } else {
                // The retry is launched on the outer scope, not as a child. This lets it wait for
                // this job to finish, so runPingAsync then sees no active job.
                MRGSLog.d("HostProvider: there is no available hosts, try in 30 seconds.")
                delay(TimeUnit.SECONDS.toMillis(30))
                scope.launch {
                    runningPingJob?.cancelAndJoin()
                    runPingAsync()
                }
            }
        }
    }

    /**
     * It returns the host with its elapsed request time, or null on any exception or on response
     * code 0. The scheme comes from the service's configured host.
     */
    private suspend fun ping(host: String): PingResult? {
        return supervisorScope {
            try {
                val scheme = (MRGService.getInstance() as MRGServiceImpl).host.scheme
                val response = httpClient.request {
                    url("$scheme$host/country2")
                }
                if (response.code() == 0) throw IllegalStateException("Couldn't reach server.")
                return@supervisorScope PingResult(host, response.tookTimeDirty().toFloat())
            } catch (e: Exception) {
                MRGSLog.d("HostProvider ping failed, cause: ${e::class.qualifiedName} - ${e.message}")
                return@supervisorScope null
            }
        }
    }

    /**
     * The host and timestamp are saved even when the host is unchanged. This restarts the one-hour
     * window that runPingAsync checks.
     */
    internal fun swapHost(newHost: PingResult) {
        if (currentHost != newHost.host) {
            MRGSLog.d("HostProvider: swap host to ${newHost.host}")
        }
        currentHost = newHost.host
        MRGS.setUserDefaults(AVAILABLE_HOST_KEY, currentHost)
        MRGS.setUserDefaults(AVAILABLE_HOST_TIMESTAMP, System.currentTimeMillis())
    }

    class PingResult(val host: String, val tookTime: Float)

    companion object {
        private const val AVAILABLE_HOST_KEY = "core.current_host"
        private const val AVAILABLE_HOST_TIMESTAMP = "core.current_host_timestamp"
        /**
         * One hour in milliseconds.
         */
        private const val CACHE_INTERVAL = 3_600_000L

        private val DEFAULT_MAIN_HOST = "primary-host.example/".replace("/", "")
        private val DEFAULT_HOSTS = listOf(DEFAULT_MAIN_HOST, "fallback-host.example")

        /**
         * The instance is created once, on the first getInstance call, with access synchronized
         * across threads.
         */
        private val lazyInstance: HostProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { HostProvider() }

        @JvmStatic
        fun getInstance(): HostProvider {
            return lazyInstance
        }
    }
}
