/*
 * Shows a SberPay entry in a RecyclerView, with a selection marker. The views are looked up once
 * at construction. bind shows or hides the marker, chooses the whitelabel or standard icon, and
 * sets the content layout background for the selected state. It also routes clicks on that layout
 * to the callback with the bound method.
 */
package ru.rustore.sdk.pay.internal

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ru.rustore.sdk.pay.R

internal class SberPayViewHolder(
    viewGroup: ViewGroup,
    private val onClick: (PaymentMethod) -> Unit,
) : RecyclerView.ViewHolder(
    ViewInflater.inflate(
        viewGroup,
        R.layout.sdk_pay_sber_pay_item
    )
) {
    private val contentLayout: LinearLayout =
        itemView.findViewById(R.id.sdk_pay_sber_pay_item_content_layout)
    private val selectionMarker: ImageView = itemView.findViewById(R.id.sdk_pay_selection_marker)
    private val sberPayIcon: ImageView = itemView.findViewById(R.id.sdk_pay_sber_pay_icon)

    fun bind(
        paymentMethod: PaymentMethod,
        isMarked: Boolean,
        isSberPayNeedsWhitelabel: Boolean
    ) {
        // GONE rather than INVISIBLE, so an unmarked row keeps no space for the marker.
        selectionMarker.visibility = if (isMarked) {
            View.VISIBLE
        } else {
            View.GONE
        }
        sberPayIcon.setImageResource(
            if (isSberPayNeedsWhitelabel) {
                R.drawable.sdk_pay_ic_sber_pay_whitelabel
            } else {
                R.drawable.sdk_pay_illustration_sber_pay_logo
            }
        )
        // The background goes on the inner content layout, not on itemView.
        contentLayout.background = ContextCompat.getDrawable(
            itemView.context,
            if (isMarked) {
                R.drawable.sdk_pay_selected_payment_method_item_background
            } else {
                R.drawable.sdk_pay_payment_method_item_background
            }
        )

        // Rebinding replaces this listener, so a recycled row reports its current method.
        contentLayout.setOnClickListener { onClick(paymentMethod) }
    }
}
