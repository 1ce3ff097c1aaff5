/*
 * Singleton AbTestOffer subtype that carries no data of its own.
 */
package com.eltenix.analytics.internal.backend.repository

internal object RemoteOfferJsonError: AbTestOffer()
