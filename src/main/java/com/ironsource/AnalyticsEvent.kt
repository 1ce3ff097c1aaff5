/*
 * Builds analytics events, each an integer code paired with an ordered list of EventEntity values,
 * and hands them to an AnalyticsSink. The factory companions for API errors, show events and load
 * events each pick a fixed code from their nested code object and wrap the given entities in an
 * EventRecord, the only implementation here. Nothing is sent when a factory runs. The sink sees
 * the event only when dispatch is called, and each call records it again. The codes of each family
 * fall in their own hundred, so the number alone tells the families apart.
 */
package com.ironsource

internal interface AnalyticsEvent {
    /**
     * Implementations push their data into the given sink; EventRecord forwards its code and
     * entities unchanged.
     */
    fun dispatch(analytics: AnalyticsSink)

    class ApiErrorEvent {
        // @JvmStatic lets Java callers write ApiErrorEvent.notFound(...) directly instead of going
        // through the named companion.
        companion object ApiErrorFactory {

            @JvmStatic
            fun notAcceptable(): AnalyticsEvent {
                return EventRecord(
                    ApiErrorCode.NOT_ACCEPTABLE,
                    ArrayList()
                )
            }

            @JvmStatic
            fun goneOrLengthRequired(gone: Boolean): AnalyticsEvent {
                // true yields GONE (410) and false yields LENGTH_REQUIRED (411); neither carries
                // entities.
                return if (gone) {
                    EventRecord(
                        ApiErrorCode.GONE,
                        ArrayList()
                    )
                } else {
                    EventRecord(
                        ApiErrorCode.LENGTH_REQUIRED,
                        ArrayList()
                    )
                }
            }

            @JvmStatic
            fun forbidden(
                errorCode: ErrorCode,
                errorReason: ErrorReason
            ): AnalyticsEvent {
                // Entity order is errorCode then errorReason, and the sink receives them in that
                // order.
                return EventRecord(ApiErrorCode.FORBIDDEN, mutableListOf(errorCode, errorReason))
            }

            @JvmStatic
            fun proxyAuthRequired(vararg entity: EventEntity): AnalyticsEvent {
                // Spreading the vararg copies the arguments into a new mutable list; calling with
                // no arguments gives an empty list, e.g. proxyAuthRequired() records 407 with no
                // entities.
                return EventRecord(
                    ApiErrorCode.PROXY_AUTH_REQUIRED,
                    mutableListOf(*entity)
                )
            }

            @JvmStatic
            fun notFound(vararg entity: EventEntity): AnalyticsEvent {
                return EventRecord(ApiErrorCode.NOT_FOUND, mutableListOf(*entity))
            }

            @JvmStatic
            fun conflict(vararg entity: EventEntity): AnalyticsEvent {
                return EventRecord(ApiErrorCode.CONFLICT, mutableListOf(*entity))
            }

            @JvmStatic
            fun unauthorized(vararg entity: EventEntity): AnalyticsEvent {
                return EventRecord(ApiErrorCode.UNAUTHORIZED, mutableListOf(*entity))
            }

            @JvmStatic
            fun requestTimeout(vararg entity: EventEntity): AnalyticsEvent {
                return EventRecord(ApiErrorCode.REQUEST_TIMEOUT, mutableListOf(*entity))
            }

            @JvmStatic
            fun methodNotAllowed(vararg entity: EventEntity): AnalyticsEvent {
                return EventRecord(ApiErrorCode.METHOD_NOT_ALLOWED, mutableListOf(*entity))
            }
        }

        // Values match the HTTP status codes of the same names, 401 through 411 with 402 absent.
        object ApiErrorCode {
            const val UNAUTHORIZED: Int = 401
            const val FORBIDDEN: Int = 403
            const val NOT_FOUND: Int = 404
            const val METHOD_NOT_ALLOWED: Int = 405
            const val NOT_ACCEPTABLE: Int = 406
            const val PROXY_AUTH_REQUIRED: Int = 407
            const val REQUEST_TIMEOUT: Int = 408
            const val CONFLICT: Int = 409
            const val GONE: Int = 410
            const val LENGTH_REQUIRED: Int = 411
        }
    }

    class ShowEvent {
        companion object ShowEventFactory {
            @JvmStatic
            fun showStarted(): AnalyticsEvent {
                return EventRecord(
                    ShowEventCode.SHOW_STARTED,
                    ArrayList()
                )
            }

            @JvmStatic
            fun showDataReady(vararg entity: EventEntity): AnalyticsEvent {
                return EventRecord(ShowEventCode.SHOW_DATA_READY, mutableListOf(*entity))
            }

            /**
             * Unlike its siblings this is declared to return EventRecord, so callers hold the
             * concrete type; it still dispatches code 105 with an empty list.
             */
            @JvmStatic
            fun showReady(): EventRecord {
                return EventRecord(
                    ShowEventCode.SHOW_READY,
                    ArrayList()
                )
            }

            @JvmStatic
            fun showData(vararg entity: EventEntity): AnalyticsEvent {
                return EventRecord(ShowEventCode.SHOW_DATA, mutableListOf(*entity))
            }

            @JvmStatic
            fun showDismissed(): AnalyticsEvent {
                return EventRecord(
                    ShowEventCode.SHOW_DISMISSED,
                    ArrayList()
                )
            }

            @JvmStatic
            fun showDuration(duration: EventDuration): AnalyticsEvent {
                return EventRecord(ShowEventCode.SHOW_DURATION, mutableListOf(duration))
            }

            @JvmStatic
            fun showFailedWithDuration(
                errorCode: ErrorCode,
                errorReason: ErrorReason,
                duration: EventDuration,
                loaderState: LoaderState
            ): AnalyticsEvent {
                // Four entities in fixed order: errorCode, errorReason, duration, loaderState; the
                // explicit type argument makes the list a MutableList<EventEntity> despite the
                // mixed element types.
                return EventRecord(
                    ShowEventCode.SHOW_FAILED_WITH_DURATION,
                    mutableListOf<EventEntity>(errorCode, errorReason, duration, loaderState)
                )
            }

            @JvmStatic
            fun showFailed(
                errorCode: ErrorCode,
                errorReason: ErrorReason
            ): AnalyticsEvent {
                return EventRecord(
                    ShowEventCode.SHOW_FAILED,
                    mutableListOf<EventEntity>(errorCode, errorReason)
                )
            }

            @JvmStatic
            fun showExtension(extension: EventEntity): AnalyticsEvent {
                return EventRecord(ShowEventCode.SHOW_EXTENSION, mutableListOf(extension))
            }

            @JvmStatic
            fun showErrorReason(errorReason: ErrorReason): AnalyticsEvent {
                return EventRecord(
                    ShowEventCode.SHOW_ERROR_REASON,
                    mutableListOf<EventEntity>(errorReason)
                )
            }
        }

        /**
         * Show codes run from 101 to 113 with gaps, and each factory above uses exactly one of
         * them.
         */
        object ShowEventCode {
            const val SHOW_STARTED: Int = 101
            const val SHOW_DATA: Int = 102
            const val SHOW_DURATION: Int = 103
            const val SHOW_FAILED_WITH_DURATION: Int = 104
            const val SHOW_READY: Int = 105
            const val SHOW_FAILED: Int = 109
            const val SHOW_DATA_READY: Int = 110
            const val SHOW_EXTENSION: Int = 111
            const val SHOW_DISMISSED: Int = 112
            const val SHOW_ERROR_REASON: Int = 113
        }
    }

    class LoadEvent {
        companion object LoadEventFactory {
            @JvmStatic
            fun loadStarted(): AnalyticsEvent {
                return EventRecord(
                    LoadEventCode.LOAD_STARTED,
                    ArrayList()
                )
            }

            @JvmStatic
            fun loadCompleted(): AnalyticsEvent {
                return EventRecord(
                    LoadEventCode.LOAD_COMPLETED,
                    ArrayList()
                )
            }

            @JvmStatic
            fun loadExtension(loaderState: LoaderState): AnalyticsEvent {
                return EventRecord(LoadEventCode.LOAD_EXTENSION, mutableListOf<EventEntity>(loaderState))
            }

            /**
             * Accepts any EventEntity as the duration; whatever is passed becomes the single
             * entity under code 202.
             */
            @JvmStatic
            fun loadDuration(duration: EventEntity): AnalyticsEvent {
                return EventRecord(LoadEventCode.LOAD_DURATION, mutableListOf(duration))
            }

            @JvmStatic
            fun loadFailed(
                errorCode: ErrorCode,
                errorReason: ErrorReason,
                duration: EventDuration
            ): AnalyticsEvent {
                // Records 203 with errorCode, errorReason and duration, in that order.
                return EventRecord(
                    LoadEventCode.LOAD_FAILED,
                    mutableListOf<EventEntity>(errorCode, errorReason, duration)
                )
            }

            @JvmStatic
            fun loadWithEntities(vararg entity: EventEntity): AnalyticsEvent {
                // Entities keep the order in which they were passed.
                return EventRecord(LoadEventCode.LOAD_WITH_ENTITIES, mutableListOf(*entity))
            }
        }

        /**
         * Load codes occupy 201 to 207.
         */
        object LoadEventCode {
            const val LOAD_STARTED: Int = 201
            const val LOAD_DURATION: Int = 202
            const val LOAD_FAILED: Int = 203
            const val LOAD_WITH_ENTITIES: Int = 204
            const val LOAD_READY: Int = 205
            const val LOAD_COMPLETED: Int = 206
            const val LOAD_EXTENSION: Int = 207
        }
    }

    /**
     * Holds the code and the list by reference; each factory builds a fresh list, so events do not
     * share entity lists.
     */
    class EventRecord(
        private val code: Int,
        private val entities: List<EventEntity>
    ) : AnalyticsEvent {
        override fun dispatch(analytics: AnalyticsSink) {
            // The sink gets the same list object on every dispatch of this record.
            analytics.record(code, entities)
        }
    }
}
