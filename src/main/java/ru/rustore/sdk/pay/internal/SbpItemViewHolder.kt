/*
 * Shows one SBP payment method row in a RecyclerView. Each bind sets the divider, the selection
 * marker and the background, and forwards taps on the content area to the supplied listener.
 */
package ru.rustore.sdk.pay.internal

import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import ru.rustore.sdk.pay.R

internal class SbpItemViewHolder(
    viewGroup: ViewGroup,
    private val onClick: OnItemClickListener,
) : RecyclerView.ViewHolder(viewGroup.inflate(R.layout.sdk_pay_sbp_item)) {

    private val contentLayout = itemView.findViewById<LinearLayout>(R.id.sdk_pay_sbp_item_content_layout)
    private val divider = itemView.findViewById<FrameLayout>(R.id.sdk_pay_sbp_item_divider)
    private val selectionMarker = itemView.findViewById<ImageView>(R.id.sdk_pay_selection_marker)

    fun bind(method: PaymentMethod, isSelected: Boolean, hasDivider: Boolean) {
        divider.isVisible = hasDivider
        selectionMarker.isVisible = isSelected

        with(contentLayout) {
            // Both branches assign a drawable, so a recycled holder never keeps the background
            // from its previous selection state.
            background = when {
                isSelected -> ContextCompat.getDrawable(itemView.context, R.drawable.sdk_pay_selected_payment_method_item_background)
                else -> ContextCompat.getDrawable(itemView.context, R.drawable.sdk_pay_payment_method_item_background)
            }

            // The listener is replaced on every bind, so a tap always reports the method currently
            // bound rather than one from an earlier position.
            setOnClickListener { onClick(method) }
        }
    }
}
