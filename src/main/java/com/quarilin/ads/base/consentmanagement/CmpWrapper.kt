/*
 * Shows a consent form through a lazily created presenter, after a cleanup step on a preferences
 * file. Cleanup runs on the IO dispatcher. All presenter work then happens on the main dispatcher.
 * The presenter is built on first use and reused by the later present, reset and debug calls.
 */
package com.quarilin.ads.base.consentmanagement

import android.app.Activity
import android.content.Context
import com.quarilin.ads.consentmanagement.base.CmpDebugParameters
import com.quarilin.ads.consentmanagement.base.CmpPresentationResult
import com.quarilin.ads.consentmanagement.base.CmpPresenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import yads.t1
import yads.z23

internal class CmpWrapper(
    private val cmpPresenterFactory: CmpPresenterFactory = CmpPresenterFactory(),
    private val cmpCleaner: CmpCleanerImpl = CmpCleanerImpl(),
) {

    /**
     * Cached presenter; it is read and written only inside Main.immediate blocks, so the lazy
     * creation is never run from two threads.
     */
    private var presenter: CmpPresenter? = null

    /**
     * A null from the factory becomes CmpDependencyNotFoundException, which every public method
     * passes on to its caller.
     */
    private fun initializePresenter(): CmpPresenter =
        cmpPresenterFactory.makePresenter()
            ?: throw CmpDependencyNotFoundException()

    suspend fun requestCmpConsentIfRequired(context: Context): CmpPresentationResult {
        val appContext = context.applicationContext
        // For package name "org.sample.app" this gives "org.sample.app_preferences".
        val sharedPreferencesFileName = "${appContext.packageName}$DEFAULT_PREFERENCES_POSTFIX"
        // withContext suspends until cleanup finishes, so it always precedes presentation.
        withContext(Dispatchers.IO) {
            cmpCleaner.cleanUpIfNeeded(z23.a(appContext, sharedPreferencesFileName))
        }
        return withContext(Dispatchers.Main.immediate) {
            val activityContext: Activity = resolveActivity(context)
                ?: return@withContext CmpPresentationResult.NOT_REQUIRED
            val cmpPresenter = presenter ?: initializePresenter().also { presenter = it }

            cmpPresenter.presentIfRequired(activityContext)
        }
    }

    suspend fun reset(context: Context) {
        withContext(Dispatchers.Main.immediate) {
            val cmpPresenter = presenter ?: initializePresenter().also { presenter = it }

            cmpPresenter.reset(context.applicationContext)
        }
    }

    suspend fun setDebugParameters(parameters: CmpDebugParameters) {
        withContext(Dispatchers.Main.immediate) {
            val cmpPresenter = presenter ?: initializePresenter().also { presenter = it }

            cmpPresenter.setDebugParameters(parameters)
        }
    }

    private fun resolveActivity(context: Context? = null): Activity? = when (context) {
        is Activity -> context
        else -> t1.a()
    }

    private companion object {
        const val DEFAULT_PREFERENCES_POSTFIX = "_preferences"
    }
}
