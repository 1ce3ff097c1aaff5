/*
 * Declares only the short code string for people events.
 */
package com.eltenix.analytics.internal.domain.events.people

const val PEOPLE_CODE = "pl"
