package io.bidmachine.util

import android.graphics.Rect
import android.view.View

/**
 * The view's bounds in its window's coordinates.
 */
fun View.getLocationInWindow(): Rect {
    val location = IntArray(2)
    getLocationInWindow(location)
    // E.g. location (10, 20) and size 100×50 give Rect(10, 20, 110, 70).
    return Rect(location[0], location[1], location[0] + width, location[1] + height)
}
