/*
 * Card value holding a long; value is var, so mutable.
 */
package com.eltenix.analytics.internal.domain.events.people

internal data class PeopleParameterLong(var value: Long) : PeopleParameter()
