package com.eltenix.analytics.internal.domain.events.correncyPayment

import org.json.JSONArray

/**
 * Helper class holding a product and its corresponding transaction identifiers
 */
internal data class Transaction(var productID: String, var transactionIds: JSONArray)
