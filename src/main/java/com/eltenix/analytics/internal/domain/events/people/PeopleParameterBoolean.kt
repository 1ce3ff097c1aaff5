/*
 * Card value holding a boolean; value is var, so mutable.
 */
package com.eltenix.analytics.internal.domain.events.people

internal data class PeopleParameterBoolean(var value: Boolean) : PeopleParameter()
