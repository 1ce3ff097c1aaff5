package games.my.mrgs.internal.utils

import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import androidx.activity.ComponentActivity
import androidx.annotation.RequiresApi
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * The light scrim is white at alpha 0xe6 (230 of 255, about 90%). The dark scrim is grey 0x1b at
 * alpha 0x80 (about 50%).
 */
private val DefaultLightScrim = Color.argb(0xe6, 0xff, 0xff, 0xff)
private val DefaultDarkScrim = Color.argb(0x80, 0x1b, 0x1b, 0x1b)

/**
 * The translucent dark colour drawn behind light system bar icons.
 */
internal fun getDefaultDarkScrim(): Int = DefaultDarkScrim

/**
 * How a system bar is drawn over edge-to-edge content: its scrim in light and dark mode, and
 * whether the mode is fixed or follows the UI's night mode.
 */
internal class SystemBarStyle private constructor(
    private val lightScrim: Int,
    internal val darkScrim: Int,
    private val nightMode: Int
) {
    /**
     * UNDEFINED, as used by auto, follows the current configuration. The mask keeps only the night
     * bits of uiMode.
     */
    internal fun isDark(resources: Resources): Boolean = when (nightMode) {
        Configuration.UI_MODE_NIGHT_YES -> true
        Configuration.UI_MODE_NIGHT_NO -> false
        else -> resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    internal fun getScrim(isDark: Boolean) = if (isDark) darkScrim else lightScrim

    companion object {
        /** Light or dark as the UI's night mode is. */
        fun auto(lightScrim: Int, darkScrim: Int) = SystemBarStyle(lightScrim, darkScrim, Configuration.UI_MODE_NIGHT_UNDEFINED)

        /** Always dark: light icons over the scrim. */
        fun dark(scrim: Int) = SystemBarStyle(scrim, scrim, Configuration.UI_MODE_NIGHT_YES)
    }
}

/**
 * There is one setup per API range; enableEdgeToEdge picks which one runs.
 */
internal interface EdgeToEdgeImpl {
    fun setUp(statusBarStyle: SystemBarStyle, navigationBarStyle: SystemBarStyle, window: Window, view: View,
              statusBarIsDark: Boolean, navigationBarIsDark: Boolean)

    fun adjustLayoutInDisplayCutoutMode(window: Window)
}

/**
 * Lays the activity's content out behind the system bars, which get the given styles.
 */
internal fun ComponentActivity.enableEdgeToEdge(
    statusBarStyle: SystemBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
    navigationBarStyle: SystemBarStyle = SystemBarStyle.auto(DefaultLightScrim, DefaultDarkScrim)
) {
    val view = window.decorView
    // Levels are checked from the highest down, so each device gets the newest matching setup.
    val impl = when {
        Build.VERSION.SDK_INT >= 30 -> EdgeToEdgeApi30()
        Build.VERSION.SDK_INT >= 29 -> EdgeToEdgeApi29()
        Build.VERSION.SDK_INT >= 28 -> EdgeToEdgeApi28()
        Build.VERSION.SDK_INT >= 26 -> EdgeToEdgeApi26()
        else -> EdgeToEdgeApi23()
    }
    // Darkness is resolved once from the decor view's resources, so a later night-mode switch
    // needs another call.
    impl.setUp(statusBarStyle, navigationBarStyle, window, view,
        statusBarStyle.isDark(view.resources), navigationBarStyle.isDark(view.resources))
    impl.adjustLayoutInDisplayCutoutMode(window)
}

internal class EdgeToEdgeApi23 : EdgeToEdgeBase() {
    override fun setUp(statusBarStyle: SystemBarStyle, navigationBarStyle: SystemBarStyle, window: Window, view: View,
                       statusBarIsDark: Boolean, navigationBarIsDark: Boolean) {
        // Passing false lets the content extend under the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = statusBarStyle.getScrim(statusBarIsDark)
        // Before API 26 the navigation bar has only light icons.
        window.navigationBarColor = navigationBarStyle.darkScrim
        // Light status icons are asked for when the bar is dark; the navigation bar's icons are
        // left as they are.
        WindowInsetsControllerCompat(window, view).isAppearanceLightStatusBars = !statusBarIsDark
    }
}

/**
 * isAppearanceLightNavigationBars needs API 26, hence a separate class.
 */
@RequiresApi(26)
internal open class EdgeToEdgeApi26 : EdgeToEdgeBase() {
    override fun setUp(statusBarStyle: SystemBarStyle, navigationBarStyle: SystemBarStyle, window: Window, view: View,
                       statusBarIsDark: Boolean, navigationBarIsDark: Boolean) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = statusBarStyle.getScrim(statusBarIsDark)
        // Unlike the API 23 setup, the light scrim is used when the navigation bar is not dark.
        window.navigationBarColor = navigationBarStyle.getScrim(navigationBarIsDark)
        WindowInsetsControllerCompat(window, view).run {
            isAppearanceLightStatusBars = !statusBarIsDark
            isAppearanceLightNavigationBars = !navigationBarIsDark
        }
    }
}

/**
 * The contrast-enforcement setters need API 29.
 */
@RequiresApi(29)
internal open class EdgeToEdgeApi29 : EdgeToEdgeApi28() {
    override fun setUp(statusBarStyle: SystemBarStyle, navigationBarStyle: SystemBarStyle, window: Window, view: View,
                       statusBarIsDark: Boolean, navigationBarIsDark: Boolean) {
        super.setUp(statusBarStyle, navigationBarStyle, window, view, statusBarIsDark, navigationBarIsDark)
        // The scrims are drawn as given, with no contrast scrim of the system's on top.
        window.isStatusBarContrastEnforced = false
        window.isNavigationBarContrastEnforced = false
    }
}
