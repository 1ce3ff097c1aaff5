/*
 * Fetches the Firebase Analytics app instance ID entirely through reflection, so the code needs no
 * compile-time Firebase dependency. getAppInstanceId blocks the calling thread for up to 30 s
 * while it awaits the task. It caches the first non-null result, and after any thrown error it
 * returns null without retrying.
 */
package games.my.mrgs.internal.utils

import android.content.Context

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGSReflection

import java.util.concurrent.TimeUnit

internal object FirebaseUtils {

    // Checks once whether the Firebase Analytics library is on the classpath
    private val isLibExistLazy = lazy {
        try {
            Class.forName("com.google.firebase.analytics.FirebaseAnalytics")
            true
        } catch (e: Throwable) {
            false
        }
    }

    @JvmStatic
    fun isLibExist(): Boolean = isLibExistLazy.value

    /**
     * Set on the first failure. From then on getAppInstanceId returns null without making
     * reflection calls.
     */
    private var disableFirebaseInstanceIdCheck: Boolean = false
    private var appInstanceId: String? = null

    @JvmStatic
    fun getAppInstanceId(): String? {
        appInstanceId?.let { return it }
        if (disableFirebaseInstanceIdCheck) return null
        return try {
            val analyticsInstance = MRGSReflection.invokeStaticMethodWithResult(
                "com.google.firebase.analytics.FirebaseAnalytics",
                "getInstance",
                arrayOf(Context::class.java),
                *arrayOf(MRGService.getAppContext()),
            )
            val appInstanceIdTask = MRGSReflection.invokeDynamicMethod(
                analyticsInstance,
                "getAppInstanceId",
            )
            // Finds Tasks.await by the task's direct superclass, so the concrete task class must
            // directly extend the parameter type that await declares.
            val tasksResult = MRGSReflection.invokeStaticMethodWithResult(
                "com.google.android.gms.tasks.Tasks",
                "await",
                arrayOf(
                    appInstanceIdTask!!.javaClass.superclass,
                    java.lang.Long.TYPE,
                    TimeUnit::class.java,
                ),
                *arrayOf(
                    appInstanceIdTask,
                    30000L,
                    TimeUnit.MILLISECONDS,
                ),
            )
            // A null await result leaves the cache null without setting the disable flag, so the
            // next call retries.
            tasksResult?.toString().also { appInstanceId = it }
        } catch (t: Throwable) {
            MRGSLog.error("MRGService#appInstanceId failed, cause: ${t.message}", t)
            disableFirebaseInstanceIdCheck = true
            null
        }
    }
}
