/*
 * Wraps one database row as named SqlValue entries and turns it into a domain DbModel.
 * getEventValue reads a single column by name. modelCast picks the model type from the table name
 * and hands the whole record to that type's init, which reads its columns back out of it.
 */
package com.eltenix.analytics.internal.storage.sqlite

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsProject
import com.eltenix.analytics.internal.domain.events.abTests.RemoteConfigParameters
import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchasesMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionInfo
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.reports.Report
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialMark
import com.eltenix.analytics.internal.storage.EventParam

/**
 * data holds the row's columns as name/value pairs, and every lookup scans it in order.
 */
internal data class SelectRecords(
    val data: List<EventParam>
) {
    fun getEventValue(name: String): SqlValue? {
        // Returns the value of the first entry whose name matches exactly, or null when no column
        // has that name.
        return data.find { it.name == name }?.value
    }

    /**
     * Selects the model factory by table name and throws UnsupportedOperationException when none
     * matches. The suppression covers the size of the when, which has one branch per table.
     */
    @Suppress("CyclomaticComplexMethod")
    fun modelCast(tableName: String): DbModel {
        // Each test asks whether the literal contains tableName rather than whether the two are
        // equal, and the branches run top to bottom with the first hit winning. So "users" maps to
        // User, and a shorter fragment such as "level" also reaches LevelResource.
        // "abTestExperimentsState" is not inside "abTestExperiments", so it falls through to the
        // state branch.
        return when {
            "projects".contains(tableName) -> Project.init(this)
            "users".contains(tableName) -> User.init(this)
            "deviceIdentifiers".contains(tableName) -> DeviceIdentifiers.init(this)
            "events".contains(tableName) -> EventObject.init(this)
            "reports".contains(tableName) -> Report.init(this)
            "currencyAccrualResources".contains(tableName) -> CurrencyAccrualResource.init(this)
            "levelResource".contains(tableName) -> LevelResource.init(this)
            "paymentMarks".contains(tableName) -> PaymentMark.init(this)
            "tutorialMarkEntry".contains(tableName) -> TutorialMark.init(this)
            "peopleCards".contains(tableName) -> PeopleCard.init(this)
            "sdkTools".contains(tableName) -> SdkTools.init(this)
            "elteNixUuid".contains(tableName) -> ElteNixUuid.init(this)
            "subscriptions".contains(tableName) -> SubscriptionInfo.init(this)
            "abTestProject".contains(tableName) -> AbTestsProject.init(this)
            "abTestExperiments".contains(tableName) -> AbTestsExperiment.init(this)
            "abTestExperimentsState".contains(tableName) -> AbTestsExperimentState.init(this)
            "autoPurchasesMarks".contains(tableName) -> AutoPurchasesMark.init(this)
            "remoteConfigParameters".contains(tableName) -> RemoteConfigParameters.init(this)
            else -> throw UnsupportedOperationException("DbModel with tableName $tableName has no associated object")
        }
    }
}
