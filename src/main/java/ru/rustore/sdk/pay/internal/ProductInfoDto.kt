/*
 * A plain data holder for product details. The tariff list is nullable and its element type is
 * unspecified.
 */
package ru.rustore.sdk.pay.internal

internal data class ProductInfoDto(
    val id: String,
    val title: String,
    val imageUrl: String,
    val subscriptionTariffs: List<*>?,
)
