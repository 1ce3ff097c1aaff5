package ru.rustore.sdk.pay.internal

import android.graphics.BitmapFactory
import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.annotation.DrawableRes
import java.net.URL
import kotlin.concurrent.thread

/**
 * Shows the placeholder at once, then fetches the image at the url off the main thread and shows it
 * on the main thread; a failed fetch or decoding keeps the placeholder. Corners are rounded by
 * cornerRadius.
 */
internal fun ImageView.loadImage(url: String, @DrawableRes placeholder: Int, cornerRadius: Float = 0f) {
    // Set first so the view never shows a stale image while loading.
    setImageResource(placeholder)
    if (cornerRadius > 0f) {
        outlineProvider = object : ViewOutlineProvider() {
            // Reads the current size on each call, so the rounding follows resizes.
            override fun getOutline(view: View, outline: Outline) =
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
        }
        clipToOutline = true
    }
    // Each call starts its own thread.
    thread {
        // Network errors, bad URLs and undecodable data all give null, so the placeholder stays.
        val bitmap = runCatching { URL(url).openStream().use(BitmapFactory::decodeStream) }.getOrNull()
        if (bitmap != null) {
            // Views may be touched only on the main thread.
            post { setImageBitmap(bitmap) }
        }
    }
}
