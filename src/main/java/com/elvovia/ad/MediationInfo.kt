/*
 * Holds a name and version pair as an immutable value with structural equality.
 */
package com.elvovia.ad

data class MediationInfo(val name: String, val version: String)
