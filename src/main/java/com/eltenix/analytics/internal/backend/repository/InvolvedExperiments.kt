/*
 * An AbTestOffer result carrying a list of experiments, empty by default.
 */
package com.eltenix.analytics.internal.backend.repository

class InvolvedExperiments : AbTestOffer() {
    var involvedExperiments: List<InvolvedExperiment> = emptyList()
}
