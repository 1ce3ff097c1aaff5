/*
 * Carries a ready success, which run returns without starting init.
 */
package com.quarilin.ads.mediation.base.initialize

import yads.RunPlan

class SingleFlightInitializerRunPlanImmediate<T>(
    val result: SingleFlightInitializer.Result<T>
) : RunPlan()
