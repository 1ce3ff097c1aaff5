/*
 * Lists where a condition applies, each constant paired with a string key.
 */
package com.eltenix.analytics.internal.domain.events.abTests

enum class ConditionsType(val value: String) {
    BACKEND("backend"),
    LOCAL("local");

    companion object {
        /**
         * The match ignores case, so "Local" returns LOCAL, and an unknown key returns null.
         */
        fun getConditionType(key: String): ConditionsType? {
            ConditionsType.values().forEach {
                if (it.value.equals(key, true)) return it
            }
            return null
        }
    }
}
