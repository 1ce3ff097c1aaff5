/*
 * A mutable remote config result whose fields all start at empty or zero defaults, so a partly
 * filled instance is still usable.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment

class RemoteConfig : RemoteConfigSealedClass() {
    var experimentsVersion = 0L
    var remoteVersion = 0L
    /**
     * The only nullable field, so check it before use.
     */
    var userProperties: UserProperties? = null
    var abExperiments: List<AbTestsExperiment> = emptyList()
    var summaryBackendData: SummaryBackendData = SummaryBackendData(UserIdentifications(), UserData())
    var remoteParameters: RemoteParameters = RemoteParameters()
    var defaultParameters: DefaultParameters = DefaultParameters()
}
