package com.moloco.sdk.internal.error.crash.model

/**
 * CrashReportRequest contains persisted data necessary for making a crash reporting request
 *
 * timestampMillis Long Time the request was created
 * eventId String The locally generated report eventID
 * reportJson String The serialized Crash Report Json
 * crashAppVersion String Crash App version for easier bucketing
 * reportingUrl String The crash ingesting url
 * firstSeenMillis Long Time the request was first seen
 * attemptCount Int Times we've tried to upload the request
 * lastAttemptMillis Long Time of last upload attempt
 * expiresMillis Long Time the request expires
 */
internal class CrashReportRequest(
    val timestampMillis: Long,
    val eventId: String,
    val reportJson: String,
    val crashAppVersion: String,
    val reportingUrl: String,
    val firstSeenMillis: Long,
    val attemptCount: Int,
    val lastAttemptMillis: Long,
    val expiresMillis: Long
)
