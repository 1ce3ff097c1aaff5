/*
 * Adapts the Room DAO to the local data source interface. On insert it wraps the report fields in
 * a new entity; on reads it maps entities back to CrashReportRequest. insertReport turns a
 * returned id of -1 into null, so callers never see that sentinel. Every other method delegates
 * directly to the DAO with its arguments unchanged.
 */
package com.moloco.sdk.internal.error.crash.data.local

import com.moloco.sdk.internal.error.crash.model.CrashReportRequest

internal class CrashReportLocalDataSourceImpl(
    private val dao: CrashReportDao,
) : CrashReportLocalDataSource {
    override fun insertReport(
        eventId: String,
        reportJson: String,
        crashAppVersion: String,
        reportingUrl: String,
        crashTimeMillis: Long,
        createdAt: Long,
    ): Long? {
        // The entity is built without reportId, retryCount or sentAt, so each takes its default of
        // 0 and Room assigns the real key.
        val reportId = dao.insert(
            CrashReportEntity(
                eventId = eventId,
                reportJson = reportJson,
                crashAppVersion = crashAppVersion,
                reportingUrl = reportingUrl,
                crashTimeMillis = crashTimeMillis,
                createdAt = createdAt,
            ),
        )
        // An id of 42 is returned as is, while -1 becomes null.
        return reportId.takeIf { it != INVALID_ID }
    }

    override suspend fun findReport(reportId: Long): CrashReportRequest? = dao.findReport(reportId)?.toModel()

    override suspend fun deleteReportsBefore(timestamp: Long) = dao.deleteReportsBefore(timestamp)

    override fun getReportCount(): Int = dao.getReportCount()

    override fun deleteOldestReports(count: Int) = dao.deleteOldestReports(count)

    override suspend fun getAllReports(): List<CrashReportRequest> = dao.getAllReports().map { it.toModel() }

    override suspend fun deleteExpiredReports(now: Long) = dao.deleteExpiredReports(now)

    override suspend fun deleteExpiredBatch(now: Long, limit: Int) = dao.deleteExpiredBatch(now, limit)

    override suspend fun deleteReportsInRange(start: Long, end: Long) = dao.deleteReportsInRange(start, end)

    /**
     * Copies every column one to one, including retryCount and sentAt, which this class never sets
     * itself.
     */
    private fun CrashReportEntity.toModel(): CrashReportRequest = CrashReportRequest(
        reportId = reportId,
        eventId = eventId,
        reportJson = reportJson,
        crashAppVersion = crashAppVersion,
        reportingUrl = reportingUrl,
        crashTimeMillis = crashTimeMillis,
        retryCount = retryCount,
        sentAt = sentAt,
        createdAt = createdAt,
    )

    companion object {
        private const val INVALID_ID = -1L
    }
}
