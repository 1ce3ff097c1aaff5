/*
 * Short type tag that LevelUp reports as its code in output.
 */
package com.eltenix.analytics.internal.domain.events

const val LEVEL_UP_CODE: String = "lu"
