/*
 * Closed set of subscription plan kinds: Free carries no data, while Promo, Start and Standard
 * each pair a price with an interval.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.Price

internal sealed interface SubscriptionPlan {
    object Free : SubscriptionPlan
    data class Promo(val price: Price, val interval: SubscriptionInterval) : SubscriptionPlan
    data class Start(val price: Price, val interval: SubscriptionInterval) : SubscriptionPlan
    data class Standard(val price: Price, val interval: SubscriptionInterval) : SubscriptionPlan
}
