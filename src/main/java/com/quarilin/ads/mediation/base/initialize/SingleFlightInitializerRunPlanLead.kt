/*
 * Marks a new flight; its flightId lets completion ignore callbacks from older flights.
 */
package com.quarilin.ads.mediation.base.initialize

import kotlinx.coroutines.CompletableDeferred

import yads.RunPlan

class SingleFlightInitializerRunPlanLead<T>(
    val deferred: CompletableDeferred<SingleFlightInitializer.Result<T>>,
    val flightId: Int
) : RunPlan()
