/*
 * Fades a view between fully transparent and its saved alpha, which defaults to 1 until
 * onSaveViewState records the real value.
 */
package io.bidmachine.rendering.model.animation.effect

import android.animation.ObjectAnimator
import android.view.View

class FadeAnimationEffect : AnimationEffect {

    private var savedAlpha = 1f

    override val isLayoutSensitive = false
    override val isApplicableWithLayers = true

    override fun onAnimationEnd(view: View) {
        view.alpha = savedAlpha
    }

    override fun onSaveViewState(view: View) {
        savedAlpha = view.alpha
    }

    override fun prepareView(view: View, show: Boolean) {
        val fromAlpha = if (show) 0f else savedAlpha
        view.alpha = fromAlpha
    }

    /**
     * Showing runs from 0 up to the saved alpha, e.g. 0.6; hiding runs from 0.6 down to 0, and
     * onAnimationEnd then puts back 0.6.
     */
    override fun buildAnimator(view: View, show: Boolean): ObjectAnimator {
        val toAlpha = if (show) savedAlpha else 0f
        return ObjectAnimator.ofFloat(view, View.ALPHA, toAlpha)
    }
}
