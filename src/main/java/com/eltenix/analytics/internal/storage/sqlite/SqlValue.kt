/*
 * Tags each stored value with its type so that readers and selection builders can branch on it
 * with when. The OrNull variants carry a nullable payload for columns that may hold NULL; the
 * plain variants never do.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal sealed class SqlValue {

    data class String(val string: kotlin.String) : SqlValue()
    data class Int(val anInt: kotlin.Int) : SqlValue()
    data class Long(val aLong: kotlin.Long) : SqlValue()
    data class Double(val aDouble: kotlin.Double) : SqlValue()
    data class Boolean(val aBoolean: kotlin.Boolean) : SqlValue()

    data class StringOrNull(val string: kotlin.String?) : SqlValue()
    data class IntOrNull(val anInt: kotlin.Int?) : SqlValue()
    data class LongOrNull(val aLong: kotlin.Long?) : SqlValue()
    data class DoubleOrNull(val aDouble: kotlin.Double?) : SqlValue()
}
