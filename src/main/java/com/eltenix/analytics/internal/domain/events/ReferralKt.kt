/*
 * Short type tag that Referral reports as its code in output.
 */
package com.eltenix.analytics.internal.domain.events

const val REFERRAL_CODE: String = "rf"
