// Stand-in for the pay sheet's image loader: with no image host to fetch from, the view shows the
// placeholder, with its corners rounded by cornerRadius.
package ru.rustore.sdk.pay.internal

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import androidx.annotation.DrawableRes

internal fun ImageView.loadImage(url: String, @DrawableRes placeholder: Int, cornerRadius: Float = 0f) {
    setImageResource(placeholder)
    if (cornerRadius > 0f) {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) =
                outline.setRoundRect(0, 0, view.width, view.height, cornerRadius)
        }
        clipToOutline = true
    }
}
