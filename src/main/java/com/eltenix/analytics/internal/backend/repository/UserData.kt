/*
 * Mutable user record in which every field is optional, and whose toString lists only the fields
 * that are set.
 */
package com.eltenix.analytics.internal.backend.repository

internal data class UserData(
        var created: Long? = null,
        var isNewUser: Boolean? = null,
        var firstVersion: String? = null,
        var payingCapacity: Long? = null,
        var paymentsCount: Long? = null,
        var paymentsSum: Double? = null,
        var sbsPaymentsCount: Long? = null,
        var sbsPaymentsSum: Double? = null,
        var sbsStatus: Long? = null,
        var channel: Long? = null,
        var campaign: Long? = null
) : BackendUserData() {

    /**
     * Each non-null field adds one tab-indented "name: value" line, and the sbs fields are printed
     * under subscription labels. For example, setting only created = 5 gives "\tcreated: 5\n".
     */
    override fun toString(): String {
        val buff = StringBuffer()
        created?.let { buff.append("\tcreated: $it\n") }
        isNewUser?.let { buff.append("\tisNewUser: $it\n") }
        firstVersion?.let { buff.append("\tfirstVersion: $it\n") }
        payingCapacity?.let { buff.append("\tpayingCapacity: $it\n") }
        paymentsCount?.let { buff.append("\tpaymentsCount: $it\n") }
        paymentsSum?.let { buff.append("\tpaymentsSum: $it\n") }
        sbsPaymentsCount?.let { buff.append("\tsubscriptionPaymentsCount: $it\n") }
        sbsPaymentsSum?.let { buff.append("\tsubscriptionPaymentsSum: $it\n") }
        sbsStatus?.let { buff.append("\tsubscriptionStatus: $it\n") }
        channel?.let { buff.append("\tchannel: $it\n") }
        campaign?.let { buff.append("\tcampaign: $it\n") }
        // When every field is null the buffer stays empty, and the fixed text "Empty failed" is
        // returned instead of an empty string.
        return if (buff.isEmpty()) {
            "Empty failed"
        } else {
            buff.toString()
        }
    }

}
