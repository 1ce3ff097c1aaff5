/*
 * From API 30, sets the window's cutout mode to always, so content can extend into display cutouts
 * on every edge.
 */
package games.my.mrgs.internal.utils

import android.view.Window
import android.view.WindowManager

import androidx.annotation.DoNotInline
import androidx.annotation.RequiresApi

@RequiresApi(30)
internal class EdgeToEdgeApi30 : EdgeToEdgeApi29() {

    @DoNotInline
    override fun adjustLayoutInDisplayCutoutMode(window: Window) {
        window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }
}
