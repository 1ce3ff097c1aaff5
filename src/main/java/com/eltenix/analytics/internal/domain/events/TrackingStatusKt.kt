/*
 * Short type tag that TrackingStatus reports as its code in output.
 */
package com.eltenix.analytics.internal.domain.events

const val TRACKING_CODE = "ts"
