/*
 * From API 28, sets the window's cutout mode to short edges, so content can extend into display
 * cutouts on the short sides.
 */
package games.my.mrgs.internal.utils

import android.view.Window
import android.view.WindowManager

import androidx.annotation.DoNotInline
import androidx.annotation.RequiresApi

@RequiresApi(28)
internal open class EdgeToEdgeApi28 : EdgeToEdgeApi26() {

    @DoNotInline
    override fun adjustLayoutInDisplayCutoutMode(window: Window) {
        window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    }
}
