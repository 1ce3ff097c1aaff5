/*
 * RecyclerView holder for the "add new card" row, where a tap anywhere on the row calls the
 * supplied callback.
 */
package ru.rustore.sdk.pay.internal

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import ru.rustore.sdk.pay.R

internal class PaymentCardViewHolder(
    viewGroup: ViewGroup,
    onAddNewCardClick: () -> Unit,
) : RecyclerView.ViewHolder(ViewInflater.inflate(viewGroup, R.layout.sdk_pay_new_card_item)) {

    /**
     * The holder has no bind step, so the listener is installed once, at construction.
     */
    init {
        itemView.setOnClickListener {
            onAddNewCardClick()
        }
    }
}
