package com.quarilin.ads.base.consentmanagement

import android.content.Context
import com.quarilin.ads.consentmanagement.base.CmpDebugParameters
import com.quarilin.ads.consentmanagement.base.CmpPresentationResult

/**
 * Thin facade; all calls go to the shared CmpWrapper from CmpWrapperProvider by default.
 */
internal class ConsentManager(
    private val cmpWrapper: CmpWrapper = CmpWrapperProvider.wrapper,
) {

    /**
     * Shows the cmp consent form if it's required.
     */
    suspend fun presentConsentFormIfRequired(context: Context): CmpPresentationResult =
        cmpWrapper.requestCmpConsentIfRequired(context)

    /**
     * Resets the consent status.
     */
    suspend fun resetConsentStatus(context: Context) {
        // Creates the presenter if needed, so this can throw CmpDependencyNotFoundException.
        cmpWrapper.reset(context)
    }

    /**
     * Sets the debug parameters for CMP.
     */
    suspend fun setDebugParameters(parameters: CmpDebugParameters) {
        // Also creates the presenter on first use and may throw the same exception.
        cmpWrapper.setDebugParameters(parameters)
    }
}
