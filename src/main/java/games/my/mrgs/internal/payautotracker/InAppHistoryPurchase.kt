package games.my.mrgs.internal.payautotracker

import com.android.billingclient.api.PurchaseHistoryRecord
import org.json.JSONObject

/**
 *    Wrapper around Google billing library's PurchaseHistoryRecord that keeps a history purchase item.
 */
class InAppHistoryPurchase {
    companion object

    private val record: PurchaseHistoryRecord
    private val type: String

    constructor(record: PurchaseHistoryRecord, type: String) {
        this.record = record
        this.type = type
    }
    /**
     * Rebuilds a purchase from the object produced by toJson; the keys read here must match the
     * ones written there, and a missing key throws JSONException.
     */
    constructor(historyPurchaseString: String) {
        val jsonObject = JSONObject(historyPurchaseString)
        val type = jsonObject.getString("type")
        this.type = type

        val json = jsonObject.getString("jsonOriginalPurchaseInfo")
        val signature = jsonObject.getString("purchaseSignature")

        record =  PurchaseHistoryRecord(json, signature)
    }

    val productIds: List<String>
        get() = record.products
    val purchaseToken: String
        get() = record.purchaseToken
    val purchaseTime: Long
        get() = record.purchaseTime
    val signature: String
        get() = record.signature
    val developerPayload: String
        get() = record.developerPayload
    val purchaseType: String
        get() = type
    val originalJson: String
        get() = record.originalJson

    /**
     * Stores only the raw purchase JSON, its signature and the type, which is enough for the
     * string constructor to restore the record.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("jsonOriginalPurchaseInfo", originalJson)
            put("purchaseSignature", signature)
            put("type", type)
        }
    }

    /**
     * Only exact InAppHistoryPurchase instances compare equal. Product ids are compared as sets,
     * so their order does not matter.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != InAppHistoryPurchase::class.java) return false

        other as InAppHistoryPurchase

        return this.productIds.toSet() == other.productIds.toSet()
                && this.purchaseToken == other.purchaseToken
                && this.purchaseTime == other.purchaseTime
                && this.signature == other.signature
    }

    /**
     * Uses the same fields as equals, the product ids as a set, so equal purchases hash alike.
     */
    override fun hashCode(): Int {
        return listOf(productIds.toSet(), purchaseToken, purchaseTime, signature)
            .hashCode()
    }
}
