/*
 * Turns a Coupon into a CouponItem for display, using the injected CurrencyFormatter for the value
 * and the Android context for the localized end-date title.
 */
package ru.rustore.sdk.pay.internal

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Locale
import ru.rustore.sdk.pay.R

internal class CouponMapper (
    private val currencyFormatter: CurrencyFormatter,
    private val context: Context,
) {

    fun mapCoupon(coupon: Coupon): CouponItem = CouponItem(
        name = coupon.name,
        value = currencyFormatter.format(coupon.value),
        type = coupon.type,
        expirationDate = SimpleDateFormat("dd.MM.yyyy", Locale("ru", "RU"))
            .format(coupon.endDate)
            .replace(". ", " ")
            .let {
                context.getString(R.string.sdk_pay_coupon_end_date_title, it)
            },
        description = coupon.description,
        isActive = coupon.status == CouponTypes.CouponTypeActive,
        discountValue = coupon.discountValue,
    )
}
