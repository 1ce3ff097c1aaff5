package io.bidmachine.rendering.utils

import android.view.View

/**
 * The ad view that holds [view]: the outermost view above it, or null when it has no parent.
 */
fun findAdView(view: View): View? {
    var adView: View? = null
    var parent = view.parent
    // Stops at the first parent that is not a View, so the last View seen is the topmost one.
    while (parent is View) {
        adView = parent
        parent = parent.parent
    }
    return adView
}
