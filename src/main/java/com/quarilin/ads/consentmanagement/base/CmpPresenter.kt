package com.quarilin.ads.consentmanagement.base

import android.app.Activity
import android.content.Context

/** Abstracts loading and displaying the CMP UI. */
internal interface CmpPresenter {

    /** Load consent information and update it. */
    suspend fun prepareConsentInfo(activity: Activity)

    /** Load and show the consent form if the presence of the form is required by the CMP. */
    suspend fun presentIfRequired(activity: Activity): CmpPresentationResult

    /** Reset the consent state. */
    fun reset(context: Context)

    /** Initializes CMP debug settings with the provided [parameters]. */
    suspend fun setDebugParameters(parameters: CmpDebugParameters?)
}
