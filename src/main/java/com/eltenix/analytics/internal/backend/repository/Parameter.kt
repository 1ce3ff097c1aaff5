/*
 * A mutable pair of a key and a map of nullable values.
 */
package com.eltenix.analytics.internal.backend.repository

data class Parameter(var key: String,
                          var values: Map<String, Any?>)
