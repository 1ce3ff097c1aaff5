package com.moloco.sdk.internal.error.crash.data.network

import java.net.URI

/**
 * A parsed Sentry DSN.
 *
 * Sentry crash envelopes are sent to the DSN host:
 * `{scheme}://{host}[:{port}]/api/{project_id}/envelope/`, authenticated with the public key.
 */
internal class SentryDsn private constructor(
    /** `{scheme}://{host}[:{port}]/api/{project_id}/envelope/` — POST the crash envelope here. */
    val endpointUrl: String,
    /**
     * Full `X-Sentry-Auth` header value, e.g.
     * `Sentry sentry_key=<public-key>, sentry_version=7`. The public key is read from the DSN
     * user-info field.
     */
    val authHeader: String,
) {
    /**
     * The auth header always carries this protocol version.
     */
    companion object {
        /** Header name used for Sentry envelope auth. */
        const val SENTRY_AUTH_HEADER = "X-Sentry-Auth"

        const val SENTRY_VERSION = 7

        /**
         * Parses a DSN like `https://<public-key>@<host>/<project-id>` (optionally with a port and
         * a path prefix). Returns null if the DSN is blank, lacks a part, or cannot be parsed.
         */
        fun parse(raw: String?): SentryDsn? {
            val value = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return try {
                val uri = URI(value)
                // The public key comes from the user-info field, so a DSN without "key@" is
                // rejected.
                val publicKey = uri.userInfo?.takeIf { it.isNotBlank() } ?: return null
                val host = uri.host?.takeIf { it.isNotBlank() } ?: return null
                val scheme = uri.scheme?.takeIf { it.isNotBlank() } ?: return null
                val projectId = uri.path.trim('/').substringAfterLast('/')
                    .takeIf { it.isNotBlank() } ?: return null
                // A port of -1 means the DSN named none, so the scheme's default port applies.
                val hostAndPort = if (uri.port != -1) "$host:${uri.port}" else host
                SentryDsn(
                    endpointUrl = "$scheme://$hostAndPort/api/$projectId/envelope/",
                    authHeader = "Sentry sentry_key=$publicKey, sentry_version=$SENTRY_VERSION",
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
