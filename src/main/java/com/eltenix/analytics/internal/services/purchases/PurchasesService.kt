/*
 * Keeps per-project marks for order ids in two repositories, one for auto purchases and one for
 * real-currency payments. Each check reads the active project from the state manager, loads every
 * row of its repository, casts the rows to the mark type and scans them for a row with the same
 * order id and the active project's id. Each mark method runs the matching check first, then
 * either logs a warning and returns or inserts a new mark built from the active project's id and
 * the order id. The two kinds of mark are independent, so one order id can carry both.
 */
package com.eltenix.analytics.internal.services.purchases

import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchasesMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository

internal class PurchasesService(
    val stateManager: IStateManager,
    private val paymentRepository: IRepository,
    private val autoPurchasesRepository: IRepository
) : IPurchasesService {

    override fun isAutoPaymentMarked(orderId: String): Boolean {
        val activeProject = stateManager.getActiveProject()

        // A match needs both fields, so the same order id stored under another project does not
        // count as marked here.
        val mark = (autoPurchasesRepository.getAll(AutoPurchasesMark.columnsTypes) as List<AutoPurchasesMark>)
            .firstOrNull { mark -> mark.orderId == orderId && mark.projectId == activeProject.idKey }

        return mark != null
    }

    override fun isCurrencyPaymentMarked(orderId: String): Boolean {
        val activeProject = stateManager.getActiveProject()

        val mark = (paymentRepository.getAll(PaymentMark.columnsTypes) as List<PaymentMark>)
            .firstOrNull { mark -> mark.orderId == orderId && mark.projectId == activeProject.idKey }

        return mark != null
    }

    override fun markAutoPayment(orderId: String) {
        // A repeated call with an order id already marked in this project adds no second row and
        // only logs.
        if (isAutoPaymentMarked(orderId)) {
            Logger.warning("Auto currency payment with same [$orderId] order id is already marked!")
            return
        }

        val activeProject = stateManager.getActiveProject()
        val mark = AutoPurchasesMark(
            projectId = activeProject.idKey,
            orderId = orderId
        )

        autoPurchasesRepository.insert(mark)
    }

    override fun markCurrencyPayment(orderId: String) {
        // Same guard as for auto payments, but checked against the real-currency payment
        // repository only.
        if (isCurrencyPaymentMarked(orderId)) {
            Logger.warning("Real currency payment with same [$orderId] order id is already marked!")
            return
        }

        val activeProject = stateManager.getActiveProject()
        val mark = PaymentMark(
            projectId = activeProject.idKey,
            orderId = orderId
        )

        paymentRepository.insert(mark)
    }
}
