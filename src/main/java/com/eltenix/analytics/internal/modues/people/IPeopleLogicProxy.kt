/*
 * Mirrors the people operations with an extra methodName argument on every call. It adds
 * setReservedValue, and an initialize step that receives the IPeopleLogic instance.
 */
package com.eltenix.analytics.internal.modues.people

import com.eltenix.analytics.internal.domain.events.people.PeopleParameter

internal interface IPeopleLogicProxy {

    fun setValue(methodName: String, key: String, value: PeopleParameter)
    fun setReservedValue(methodName: String, key: String, value: PeopleParameter)
    fun getValue(methodName: String, key: String, completionHandler: (peopleParameter: PeopleParameter) -> Unit)
    fun increment(methodName: String, key: String, value: PeopleParameter)
    fun unset(methodName: String, properties: List<String>)
    fun clearUser(methodName: String)
    fun initialize(peopleLogic: IPeopleLogic)
}
