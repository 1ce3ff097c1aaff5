/*
 * Declares the event contract: a code string plus its JSON rendering.
 */
package com.eltenix.analytics.internal.domain.events

interface IEncodable {
    val code: String
    val json: String
}
