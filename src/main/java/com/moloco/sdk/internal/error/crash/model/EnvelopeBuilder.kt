package com.moloco.sdk.internal.error.crash.model

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Wraps a Sentry event JSON payload into the Sentry envelope binary format.
 *
 * Stateless utility — all inputs are passed as parameters to [buildEnvelope].
 *
 * Envelope format:
 *   Line 1: envelope headers  { "event_id": "<32-hex>", "sent_at": "<ISO-8601>" }
 *   Line 2: item headers      { "type": "event", "length": N }
 *   Line 3: event JSON payload
 */
internal object EnvelopeBuilder {

    /** Date format of the `sent_at` field; the `'Z'` suffix marks UTC. */
    const val SENT_AT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    /** Content type of a Sentry envelope. */
    const val CONTENT_TYPE = "application/x-sentry-envelope"

    /** Sentry envelope item type for an error event. */
    const val EVENT_TYPE = "event"

    /**
     * Generate a Sentry `event_id`: a random UUID with its hyphens removed.
     */
    fun randomHexId(): String =
        UUID.randomUUID().toString().replace("-", "")

    /**
     * Build a Sentry envelope byte array.
     *
     * @param eventId    event id (see [randomHexId])
     * @param sentAt     ISO-8601 UTC timestamp (see [formatTimestamp])
     * @param reportJson Serialized Sentry event JSON payload
     */
    fun buildEnvelope(eventId: String, sentAt: String, reportJson: String): ByteArray {
        // Encoded once up front so the item header's length counts UTF-8 bytes, not chars; "é" is
        // one char but two bytes.
        val payloadBytes = reportJson.toByteArray(Charsets.UTF_8)

        val envelopeHeader = buildJsonObject {
            put("event_id", eventId)
            put("sent_at", sentAt)
        }.toString()

        val itemHeader = buildJsonObject {
            put("type", EVENT_TYPE)
            // Must equal the payload byte count exactly, or the receiver reads the wrong number of
            // bytes for the item.
            put("length", payloadBytes.size)
        }.toString()

        // Headers and payload are newline-separated; the payload gets no trailing newline because
        // the length already bounds it.
        val prefix = "$envelopeHeader\n$itemHeader\n".toByteArray(Charsets.UTF_8)
        return prefix + payloadBytes
    }

    /**
     * Format an epoch-millis timestamp in UTC for the envelope `sent_at` field.
     *
     * @param epochMillis Epoch milliseconds (e.g. `System.currentTimeMillis()`).
     */
    fun formatTimestamp(epochMillis: Long): String =
        SimpleDateFormat(SENT_AT_DATE_FORMAT, Locale.US).apply {
            // The pattern's literal 'Z' only holds if the zone really is UTC; the default zone
            // would give local time labelled as UTC.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(epochMillis)
}
