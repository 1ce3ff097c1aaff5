/*
 * Closed outcome of an analytics report with two stateless values, Success and Error.
 */
package com.eltenix.analytics.internal.backend.repository

sealed class AnalyticsReport {
    object Success : AnalyticsReport()
    object Error : AnalyticsReport()
}
