/*
 * Room row for one stored crash report. A reportId of 0 lets Room generate the key on insert, and
 * retryCount and sentAt start at 0 for new rows.
 */
package com.moloco.sdk.internal.error.crash.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
internal class CrashReportEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo
    val reportId: Long = 0,
    @ColumnInfo val eventId: String,
    @ColumnInfo val reportJson: String,
    @ColumnInfo val crashAppVersion: String,
    @ColumnInfo val reportingUrl: String,
    @ColumnInfo val crashTimeMillis: Long,
    @ColumnInfo val retryCount: Int = 0,
    @ColumnInfo val sentAt: Long = 0,
    @ColumnInfo val createdAt: Long,
)
