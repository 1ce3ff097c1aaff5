/*
 * Picks one of three ways to start a payment and returns it as an untyped Single. The branches are
 * a consent request, resuming saved state, or creating a new payment.
 */
package ru.rustore.sdk.pay.internal

import java.util.concurrent.TimeUnit
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.mapError
import ru.rustore.sdk.reactive.single.subscribeOn
import ru.rustore.sdk.reactive.single.timeout

internal class PaymentStartLambda(
    private val viewModel: PaymentViewModel,
) : (Boolean) -> Single<*> {
    override fun invoke(usePayWithRuStore: Boolean): Single<*> = run {
        val state = viewModel.stateHolder.state.get()

        // Branch order matters. The usePayWithRuStore flag is checked before the stored state, so
        // a true flag ignores any existing state.
        when {
            usePayWithRuStore -> {
                val contextHolder = viewModel.contextHolder
                // The consent request fails after 30 seconds, and its timeout error is remapped.
                // The work before subscribeOn runs on the io dispatcher, and the final map
                // converts the outcome to a payment result.
                Single.create(ConsentRequest(contextHolder.context, false))
                    .timeout(30000L, TimeUnit.MILLISECONDS)
                    .mapError(TimeoutErrorMapper)
                    .map(RequestMapper(contextHolder.theme))
                    .subscribeOn(Dispatchers.io)
                    .map(PaymentResultMapper)
            }

            // A non-null state means a payment already exists, so it is resumed instead of created
            // again.
            state != null -> {
                Single.from(ExistingPaymentSingle(state))
            }

            else -> {
                // With no state, a new payment is created and then chained into the follow-up flow
                // through flatMap.
                Single.from(NewPaymentSingle(viewModel))
                    .flatMap(PaymentFlatMapper(viewModel))
            }
        }
    }
}
