/*
 * Exposes two review calls as Task objects backed by Single chains that subscribe on the io
 * dispatcher. Construction first fetches shared dependencies from ReviewComponent and fires a
 * review event whose outcome is discarded. requestReviewFlow yields a ReviewInfo; launchReviewFlow
 * takes one, emits through ReviewFlowEmitter and flatMaps through ReviewFlowMapper, both using
 * this instance's ReviewService.
 */
package ru.rustore.sdk.review

import android.content.Context

import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.onErrorReturn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn
import ru.rustore.sdk.review.model.ReviewInfo

/**
 * Позволяет запускать сценарий запроса и показа страницы с отзывом.
 **/
class RuStoreReviewManager(
    context: Context,
    internalConfig: Map<String, Any>,
) {

    private val reviewService = ReviewService(context)

    /**
     * Runs after reviewService is set, since property initializers and init blocks execute in
     * declaration order.
     */
    init {
        // A failing event send is mapped to ReviewErrors.fallback, and the empty subscribe ignores
        // the result.
        getDependencies(context, internalConfig)
            .sendReviewEvent()
    }

    /**
     * Запрос показа экрана с формой отзыва в RuStore
     * @param reviewInfo - объект отзыва, который получен методом [requestReviewFlow]
     **/
    fun launchReviewFlow(reviewInfo: ReviewInfo): Task<Unit> {
        val single = Single.create(ReviewFlowEmitter(reviewService, reviewInfo))
            .flatMap(ReviewFlowMapper(reviewService, reviewInfo))
            .subscribeOn(Dispatchers.io)

        return SingleTaskAdapter.toTask(single)
    }

    /**
     * Запрос [ReviewInfo] для последующей, не обязательной передачи в [launchReviewFlow]
     **/
    fun requestReviewFlow(): Task<ReviewInfo> {
        val single = Single.create(RequestReviewEmitter(reviewService))
            .subscribeOn(Dispatchers.io)
        return SingleTaskAdapter.toTask(single)
    }

    private fun getDependencies(
        context: Context,
        internalConfig: Map<String, Any>,
    ): ReviewDependencies {
        // Locks on the companion's class object so constructors on different threads serialize
        // their calls to ReviewComponent.init.
        return synchronized(ReviewComponent.Companion::class.java) {
            ReviewComponent.init {
                ReviewComponent(context, internalConfig)
            }
        }.dependencies.value
    }

    // Результат отправки события не используется
    private fun ReviewDependencies.sendReviewEvent() =
        Single.from(SendReviewEventCallable(eventHandler, ReviewEvent(eventMap.value)))
            .flatMap(ReviewEventMapper(eventHandler))
            .subscribeOn(Dispatchers.io)
            .onErrorReturn(ReviewErrors.fallback)
            .subscribe { }
}
