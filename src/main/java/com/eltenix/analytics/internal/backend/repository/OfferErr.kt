/*
 * A data-free AbTestOffer singleton, told apart from InvolvedExperiments by type.
 */
package com.eltenix.analytics.internal.backend.repository

object OfferErr : AbTestOffer()
