/*
 * Card value holding a double; value is var, so mutable.
 */
package com.eltenix.analytics.internal.domain.events.people

internal data class PeopleParameterDouble(var value: Double) : PeopleParameter()
