package ru.rustore.sdk.pay.internal

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes

// Small view helpers of the pay sheet.

internal object ViewInflater {
    /** Inflates a list row into [parent]'s layout params without attaching it. */
    fun inflate(parent: ViewGroup, @LayoutRes layoutRes: Int): View =
        LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
}

/**
 * Uses this group for the layout params without attaching the view.
 */
internal fun ViewGroup.inflate(@LayoutRes layoutRes: Int): View = ViewInflater.inflate(this, layoutRes)

internal typealias OnItemClickListener = (PaymentMethod) -> Unit

/** GONE when not visible. */
internal fun View.visible(isVisible: Boolean) {
    // GONE also frees the view's space in the layout, unlike INVISIBLE.
    visibility = if (isVisible) View.VISIBLE else View.GONE
}

internal object ViewThemeResolver {
    /** The colour resource that the theme gives [attr], else [fallback]. */
    @ColorRes
    fun resolve(context: Context, @AttrRes attr: Int, @ColorRes fallback: Int): Int {
        val value = TypedValue()
        // resolveRefs is false, so only an attribute that points to a resource yields its id; a
        // literal colour value gives the fallback.
        return if (context.theme.resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            value.data
        } else {
            fallback
        }
    }
}

internal class ClickableLinkSpan(
    private val onClick: () -> Unit,
    private val color: Int,
) : ClickableSpan() {
    override fun onClick(widget: View) = onClick.invoke()

    override fun updateDrawState(ds: TextPaint) {
        // super applies the link colour and the underline; the colour set below replaces the link
        // colour and keeps the underline.
        super.updateDrawState(ds)
        ds.color = color
    }
}
