/*
 * By default, cutout handling leaves the window's cutout mode untouched unless an overriding class
 * changes it.
 */
package games.my.mrgs.internal.utils

import android.view.Window

internal abstract class EdgeToEdgeBase : EdgeToEdgeImpl {

    override fun adjustLayoutInDisplayCutoutMode(window: Window) {
        // no-op
    }
}
