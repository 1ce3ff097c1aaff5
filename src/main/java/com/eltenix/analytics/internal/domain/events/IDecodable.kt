/*
 * Declares decoding a JSON string into a type the caller picks.
 */
package com.eltenix.analytics.internal.domain.events

interface IDecodable {
    fun <T> fromJson(json: String): T
}
