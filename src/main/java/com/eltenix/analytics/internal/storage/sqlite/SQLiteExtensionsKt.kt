/*
 * Turns a list of EventParam into the two forms Android SQLite calls take: a ContentValues for
 * writes and a String array for selection arguments. Both walk the list in order and switch on the
 * SqlValue subtype of each value, so a new subtype needs a branch in each function.
 */
package com.eltenix.analytics.internal.storage.sqlite

import android.content.ContentValues
import com.eltenix.analytics.internal.storage.EventParam

/**
 * Fills the receiver in place and returns it so calls can chain. A name given twice keeps the
 * later value. Nullable subtypes pass their value straight to put.
 */
internal fun ContentValues.addValues(params: List<EventParam>): ContentValues {
    for (param in params) {
        val name = param.name
        when (val prop = param.value) {
            is SqlValue.Int -> this.put(name, prop.anInt)
            is SqlValue.Long -> this.put(name, prop.aLong)
            is SqlValue.Double -> this.put(name, prop.aDouble)
            is SqlValue.Boolean -> this.put(name, prop.aBoolean)
            is SqlValue.String -> this.put(name, prop.string)
            is SqlValue.IntOrNull -> this.put(name, prop.anInt)
            is SqlValue.LongOrNull -> this.put(name, prop.aLong)
            is SqlValue.DoubleOrNull -> this.put(name, prop.aDouble)
            is SqlValue.StringOrNull -> this.put(name, prop.string)
        }
    }
    return this
}

/**
 * Keeps list order, so entries line up with positional ? arguments. Boolean true becomes "1" and
 * false becomes "0"; for example, Int 5, Boolean true and String "a" give ["5", "1", "a"].
 */
internal fun List<EventParam>.toStringArray(): Array<String> {
    val array = this.mapNotNull { param ->
        when (val prop = param.value) {
            is SqlValue.Int -> prop.anInt.toString()
            is SqlValue.Long -> prop.aLong.toString()
            is SqlValue.Double -> prop.aDouble.toString()
            is SqlValue.Boolean -> if (prop.aBoolean) "1" else "0"
            is SqlValue.String -> prop.string
            is SqlValue.IntOrNull -> prop.anInt.toString()
            is SqlValue.LongOrNull -> prop.aLong.toString()
            is SqlValue.DoubleOrNull -> prop.aDouble.toString()
            is SqlValue.StringOrNull -> prop.string.toString()
        }
    }.toTypedArray()
    return array
}
