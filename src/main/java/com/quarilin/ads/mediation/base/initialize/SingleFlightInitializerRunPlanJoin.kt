/*
 * Holds the in-flight deferred; run awaits it for the leader's result.
 */
package com.quarilin.ads.mediation.base.initialize

import kotlinx.coroutines.CompletableDeferred

import yads.RunPlan

class SingleFlightInitializerRunPlanJoin<T>(
    val deferred: CompletableDeferred<SingleFlightInitializer.Result<T>>
) : RunPlan()
