/*
 * Card value standing for null; value defaults to null.
 */
package com.eltenix.analytics.internal.domain.events.people

internal data class PeopleParameterEmpty(var value: Any? = null) : PeopleParameter()
