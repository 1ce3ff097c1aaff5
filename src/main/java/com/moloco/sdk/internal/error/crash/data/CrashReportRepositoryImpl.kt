/*
 * Stores crash reports through a local data source, keeping the stored count under a tunable
 * ceiling and trimming expired rows. saveReport encodes the report as JSON, evicts the oldest rows
 * so one more fits, then inserts; any exception along the way yields null. pruneReports deletes
 * one bounded batch of reports past the retention window, then returns all remaining reports.
 * Tunables are fetched through the lambda on each call rather than captured once. The other
 * methods pass straight to the data source.
 */
package com.moloco.sdk.internal.error.crash.data

import com.moloco.sdk.internal.error.crash.CrashTunables
import com.moloco.sdk.internal.error.crash.data.local.CrashReportLocalDataSource
import com.moloco.sdk.internal.error.crash.model.CrashReport
import com.moloco.sdk.internal.error.crash.model.CrashReportJson
import com.moloco.sdk.internal.error.crash.model.CrashReportRequest

internal class CrashReportRepositoryImpl(
    private val localDataSource: CrashReportLocalDataSource,
    private val tunables: () -> CrashTunables = { CrashTunables.getDefault() },
) : CrashReportRepository {

    override fun saveReport(
        report: CrashReport,
        crashAppVersion: String,
        reportingUrl: String,
        createdAt: Long,
    ): Long? = runCatching {
        val reportJson = CrashReportJson.encodeReport(report)
        // Leave room for the upcoming insert so steady-state storage stays <= cache ceiling.
        val surplus = localDataSource.getReportCount() - tunables().maxStoredReports() + 1
        if (surplus > 0) {
            localDataSource.deleteOldestReports(surplus)
        }
        localDataSource.insertReport(
            eventId = report.eventId,
            reportJson = reportJson,
            crashAppVersion = crashAppVersion,
            reportingUrl = reportingUrl,
            crashTimeMillis = report.timestamp * 1000L,
            createdAt = createdAt,
        )
    }.getOrNull()

    override suspend fun deleteReportsBefore(timestamp: Long) = localDataSource.deleteReportsBefore(timestamp)

    override suspend fun pruneReports(now: Long): List<CrashReportRequest> {
        val t = tunables()
        // The cutoff is now minus retention, e.g. now 1000 and retention 300 removes at most
        // expiredDeleteLimit reports older than 700.
        localDataSource.deleteExpiredBatch(now = now - t.reportRetention(), limit = t.expiredDeleteLimit())
        return localDataSource.getAllReports()
    }

    override suspend fun deleteExpiredReports(now: Long) = localDataSource.deleteExpiredReports(now)

    override suspend fun findReport(reportId: Long): CrashReportRequest? = localDataSource.findReport(reportId)

    override suspend fun deleteReportsInRange(start: Long, end: Long) = localDataSource.deleteReportsInRange(start, end)
}
