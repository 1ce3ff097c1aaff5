/*
 * Pairs a billing result with the config delivered alongside it, which is null when the response
 * carried none.
 */
package games.my.mrgs.internal.store.google

class BillingConfigResult (result: BillingResult, config: BillingConfig?) {
    val result: BillingResult = result
    val config: BillingConfig? = config
}
