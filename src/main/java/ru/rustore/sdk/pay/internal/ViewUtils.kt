/*
 * View helpers. One shows a long error snackbar with a custom background, an error icon and white
 * text. The other makes the first occurrence of a substring in a TextView a clickable link in the
 * theme's accent colour.
 */
package ru.rustore.sdk.pay.internal

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import ru.rustore.sdk.pay.R

internal fun View.showErrorSnackbar(errorMessage: String) {
    with(
        Snackbar.make(this, errorMessage, Snackbar.LENGTH_LONG).apply {
            // Anchoring to the calling view places the snackbar above that view instead of at its
            // default position.
            anchorView = this@showErrorSnackbar
            view.background = ContextCompat.getDrawable(view.context, R.drawable.sdk_pay_bg_snack_bar)
        }
    ) {
        val tv = view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)

        tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sdk_pay_ic_snackbar_error, 0,
            0, 0)
        tv.setTextColor(Color.WHITE)
        tv.compoundDrawablePadding =
            resources.getDimensionPixelOffset(R.dimen.sdk_pay_spacer_xs)
        show()
    }
}

internal fun TextView.linkify(fullText: String, linkText: String, onClick: () -> Unit) {
    val spannableString = SpannableString(fullText)
    val linkColor = ContextCompat.getColor(
        context,
        ViewThemeResolver.resolve(
            context, R.attr.sdk_pay_text_accent, R.color.sdk_pay_text_accent_light
        )
    )
    spannableString.setClickableSpan(fullText, linkText, linkColor, onClick)
    text = spannableString
    // LinkMovementMethod lets the ClickableSpan receive taps; without it the link text does not
    // respond.
    movementMethod = LinkMovementMethod.getInstance()
}

internal fun SpannableString.setClickableSpan(fullText: String, linkText: String, color: Int, onClick: () -> Unit) {
    // If linkText is absent, no span is set. For example, fullText "Read terms" and linkText
    // "terms" give start 5 and end 10.
    val start = fullText.indexOf(linkText).takeIf { it >= 0 } ?: return
    val end = start + linkText.length
    val clickableSpan = ClickableLinkSpan(onClick, color)
    setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}
