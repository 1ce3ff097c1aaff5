/*
 * Shows one SberPay payment method row in a RecyclerView. bind sets a click that reports the bound
 * method, picks the whitelabel or standard SberPay icon, and swaps the row background between the
 * selected and normal drawables.
 */
package ru.rustore.sdk.pay.internal

import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ru.rustore.sdk.pay.R

internal class SberPayMethodViewHolder(
    viewGroup: ViewGroup,
    private val onClick: (PaymentMethod) -> Unit,
) : RecyclerView.ViewHolder(
    ViewInflater.inflate(
        viewGroup,
        R.layout.sdk_pay_payment_method_sber_pay_item
    )
) {

    /**
     * Looked up on first use in bind, not when the holder is constructed.
     */
    private val sberPayIcon: ImageView by lazy {
        itemView.findViewById(R.id.sdk_pay_sber_pay_icon)
    }

    fun bind(
        paymentMethod: PaymentMethod,
        isMarked: Boolean,
        isSberPayNeedsWhitelabel: Boolean
    ) {
        // Set again on each bind so a recycled row reports its current method.
        itemView.setOnClickListener { onClick(paymentMethod) }
        sberPayIcon.setImageResource(
            if (isSberPayNeedsWhitelabel) {
                R.drawable.sdk_pay_ic_sber_pay_whitelabel
            } else {
                R.drawable.sdk_pay_illustration_sber_pay_logo
            }
        )
        itemView.background = ContextCompat.getDrawable(
            itemView.context,
            if (isMarked) {
                R.drawable.sdk_pay_selected_payment_method_background
            } else {
                R.drawable.sdk_pay_payment_method_background
            }
        )
    }
}
