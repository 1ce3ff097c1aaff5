/*
 * Card value holding a string; value is var, so mutable.
 */
package com.eltenix.analytics.internal.domain.events.people

internal data class PeopleParameterString(var value: String) : PeopleParameter()
