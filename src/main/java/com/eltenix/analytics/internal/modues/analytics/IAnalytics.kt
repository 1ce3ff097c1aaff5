/*
 * Declares the analytics operations shared by the logic and its proxy: sending buffered events,
 * starting and stopping activity, user and device identity, tracking availability, and events for
 * levels, currency, tutorials, social networks, progressions and referrals. Getters that take a
 * completionHandler hand their value to that callback instead of returning it. getActiveUserId,
 * getCountingFlag, getCustomEventParamsCount and getUsersData return their value directly.
 */
package com.eltenix.analytics.internal.modues.analytics

import com.eltenix.analytics.external.analytics.DTDAccrualType
import com.eltenix.analytics.external.analytics.DTDFinishProgressionEventParameters
import com.eltenix.analytics.external.analytics.DTDReferralProperty
import com.eltenix.analytics.external.analytics.DTDStartProgressionEventParameters

interface IAnalytics {
    fun sendBufferedEvents()
    fun startActivity()
    fun stopActivity()
    fun setCurrentLevel(currentLevel: Int)
    fun getCurrentLevel(completionHandler: (Int) -> Unit)
    fun getDeviceId(completionHandler: (String) -> Unit)
    fun getObfuscatedAccountId(completionHandler: (String) -> Unit)
    fun getUserId(completionHandler: (String) -> Unit)
    fun replaceUserId(fromUserId: String, toUserId: String)
    /**
     * The setter takes a plain Boolean, but its getter below answers only through a callback.
     */
    fun setTrackingAvailability(value: Boolean)
    fun getTrackingAvailability(completionHandler: (Boolean) -> Unit)
    fun customEvent(eventName: String, parameters: Map<String, Any>)
    /**
     * placement and unit are nullable, so an impression can be reported with only a network and a
     * revenue.
     */
    fun adImpression(network: String, revenue: Double, placement: String?, unit: String?)
    fun setUserId(newUserId: String)
    fun getActiveUserId(): String?
    fun levelUp(level: Int, balances: Map<String, Long>)
    fun currentBalance(balances: Map<String, Long>)
    fun tutorial(step: Int)
    fun virtualCurrencyPayment(
        purchaseId: String,
        purchaseType: String,
        purchaseAmount: Int,
        resources: Map<String, Int>
    )

    fun socialNetworkConnect(socialNetwork: String)
    fun socialNetworkPost(socialNetwork: String, reason: String)
    /**
     * accrualType must be a DTDAccrualType value, not free text.
     */
    fun currencyAccrual(
        currencyName: String,
        currencyAmount: Int,
        source: String,
        accrualType: DTDAccrualType
    )

    fun startProgressionEvent(eventName: String, parameters: DTDStartProgressionEventParameters)
    fun finishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters)
    /**
     * utmData is keyed by DTDReferralProperty, so only that type's values can be used as keys.
     */
    fun referrer(utmData: Map<DTDReferralProperty, String>)
    fun getCountingFlag(): Int
    fun getCustomEventParamsCount(): Int
    fun getUsersData(): Map<String, Int>
    fun getSDKVersion(completionHandler: (String) -> Unit)
}
