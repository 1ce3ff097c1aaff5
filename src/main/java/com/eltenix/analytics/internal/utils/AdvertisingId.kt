package com.eltenix.analytics.internal.utils

/**
 * True for a blank advertising id or one of zeros only (ad tracking limited).
 */
internal fun String.isInvalidAdvertisingId(): Boolean = isBlank() || all { it == '0' || it == '-' }
