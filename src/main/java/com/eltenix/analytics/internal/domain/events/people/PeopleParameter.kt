/*
 * Reads a card value as a raw object, or converts it to a numeric parameter.
 */
package com.eltenix.analytics.internal.domain.events.people

/**
 * A value of the user card: a string, boolean, long or double, or empty.
 */
sealed class PeopleParameter

internal fun PeopleParameter.getValue(): Any? {
    return when (this) {
        is PeopleParameterString -> value
        is PeopleParameterBoolean -> value
        is PeopleParameterLong -> value
        is PeopleParameterDouble -> value
        is PeopleParameterEmpty -> null
    }
}

/**
 * Always returns a new instance; values that are neither long nor double become 0.0.
 */
internal fun PeopleParameter.toDouble(): PeopleParameterDouble {
    return when (this) {
        is PeopleParameterDouble -> PeopleParameterDouble(value)
        is PeopleParameterLong -> PeopleParameterDouble(value.toDouble())
        else -> PeopleParameterDouble(0.0)
    }
}

/**
 * A double is truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. Values that are not numbers
 * become 0.
 */
internal fun PeopleParameter.toLong(): PeopleParameterLong {
    return when (this) {
        is PeopleParameterDouble -> PeopleParameterLong(value.toLong())
        is PeopleParameterLong -> PeopleParameterLong(value)
        else -> PeopleParameterLong(0)
    }
}
