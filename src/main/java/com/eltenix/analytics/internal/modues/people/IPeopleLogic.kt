/*
 * Operations on per-user parameters keyed by string: set, increment, unset and clear, plus a read
 * whose result arrives through a completion handler.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter

interface IPeopleLogic {

    fun setValue(key: String, value: PeopleParameter)
    fun getValue(key: String, completionHandler: (peopleParameter: PeopleParameter) -> Unit)
    fun increment(key: String, value: PeopleParameter)
    fun unset(properties: List<String>)
    fun clearUser()

    fun prepareCallBacks()
}
