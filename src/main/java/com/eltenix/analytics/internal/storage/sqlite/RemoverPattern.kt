/*
 * Each constant's value is a SQL comparison suffix that ends in one `?` placeholder for a bound
 * argument.
 */
package com.eltenix.analytics.internal.storage.sqlite

internal enum class RemoverPattern(val value: String) {
    JEST_ONE("=?"),
    EXCEPT_ONE("!=?")
}
