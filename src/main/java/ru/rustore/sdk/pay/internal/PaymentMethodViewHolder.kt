/*
 * RecyclerView holder for one payment method row. bind reattaches the click handler and picks the
 * background from the selection state.
 */
package ru.rustore.sdk.pay.internal

import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ru.rustore.sdk.pay.R

internal class PaymentMethodViewHolder(
    viewGroup: ViewGroup,
    private val onClick: (PaymentMethod) -> Unit,
) : RecyclerView.ViewHolder(ViewInflater.inflate(viewGroup, R.layout.sdk_pay_payment_method_new_card_item)) {
    /**
     * Runs on every bind of a possibly recycled view. The listener is replaced here so that a tap
     * reports this row's method rather than one bound earlier.
     */
    fun bind(paymentMethod: PaymentMethod, isSelected: Boolean) {
        itemView.setOnClickListener {
            onClick(paymentMethod)
        }

        // An unselected row gets the plain background, and a selected row gets the highlighted
        // drawable.
        itemView.background = ContextCompat.getDrawable(
            itemView.context,
            if (!isSelected) {
                R.drawable.sdk_pay_payment_method_background
            } else {
                R.drawable.sdk_pay_selected_payment_method_background
            }
        )
    }
}
