/*
 * Models the bank-app list as still loading, empty, or holding the loaded apps.
 */
package ru.rustore.sdk.pay.internal

internal sealed interface BankAppsState {
    object BankAppsLoading : BankAppsState
    object BankAppsEmpty : BankAppsState
    data class Content(val bankApps: ArrayList<BankApp>) : BankAppsState
}
