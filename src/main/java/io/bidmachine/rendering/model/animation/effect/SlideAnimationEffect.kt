/*
 * Slides a view along one axis by changing its translation, taking distances from the view's size
 * or, with the Screen base, from its window position. onSaveViewState records the resting
 * translations; prepareView offsets a shown view to its start side, buildAnimator targets rest or
 * the far side, and onAnimationEnd restores the moved axis.
 */
package io.bidmachine.rendering.model.animation.effect

import android.animation.ObjectAnimator
import android.view.View
import io.bidmachine.rendering.utils.findAdView
import io.bidmachine.util.getLocationInWindow

class SlideAnimationEffect(private val direction: AnimationDirection, private val base: AnimationBase) : AnimationEffect {

    private var savedTranslationX = 0f
    private var savedTranslationY = 0f

    override val isLayoutSensitive = true
    override val isApplicableWithLayers = true

    /**
     * With the Screen base and an ad view found, moves the view's top to the ad view's bottom: ad
     * height 800, view top 300 gives 500; otherwise the view height.
     */
    private fun getDownwardDistance(view: View): Float {
        if (base == AnimationBase.Screen) {
            findAdView(view)?.run {
                return (height - view.getLocationInWindow().top).toFloat()
            }
        }
        return view.height.toFloat()
    }

    /**
     * Negative offset pushing the right edge past the window's left edge: width 200 at left 50
     * gives -250; no ad view lookup.
     */
    private fun getLeftwardDistance(view: View): Float {
        if (base == AnimationBase.Screen) {
            return (-view.width - view.getLocationInWindow().left).toFloat()
        }
        return -view.width.toFloat()
    }

    /**
     * Screen base: ad width 1080 and view left 100 give 980; otherwise the view width.
     */
    private fun getRightwardDistance(view: View): Float {
        if (base == AnimationBase.Screen) {
            findAdView(view)?.run {
                return (width - view.getLocationInWindow().left).toFloat()
            }
        }
        return view.width.toFloat()
    }

    /**
     * Vertical mirror of the leftward distance: height 100 at top 40 gives -140.
     */
    private fun getUpwardDistance(view: View): Float {
        if (base == AnimationBase.Screen) {
            return (-view.height - view.getLocationInWindow().top).toFloat()
        }
        return -view.height.toFloat()
    }

    /**
     * Only the animated axis is reset; the other keeps its current translation.
     */
    override fun onAnimationEnd(view: View) {
        when (direction) {
            AnimationDirection.Left, AnimationDirection.Right -> view.translationX = savedTranslationX
            AnimationDirection.Up, AnimationDirection.Down -> view.translationY = savedTranslationY
        }
    }

    override fun onSaveViewState(view: View) {
        savedTranslationX = view.translationX
        savedTranslationY = view.translationY
    }

    /**
     * A shown view starts displaced opposite to its travel, so Left begins one rightward distance
     * to the right; a hidden view starts at rest.
     */
    override fun prepareView(view: View, show: Boolean) {
        when (direction) {
            AnimationDirection.Left -> view.translationX = savedTranslationX + (if (show) getRightwardDistance(view) else 0f)
            AnimationDirection.Right -> view.translationX = savedTranslationX + (if (show) getLeftwardDistance(view) else 0f)
            AnimationDirection.Up -> view.translationY = savedTranslationY + (if (show) getDownwardDistance(view) else 0f)
            AnimationDirection.Down -> view.translationY = savedTranslationY + (if (show) getUpwardDistance(view) else 0f)
        }
    }

    /**
     * Showing ends at the saved translation; hiding adds the distance along the travel, e.g. Down
     * with height 300 ends 300 lower.
     */
    override fun buildAnimator(view: View, show: Boolean): ObjectAnimator {
        return when (direction) {
            AnimationDirection.Left -> ObjectAnimator.ofFloat(view, View.TRANSLATION_X, savedTranslationX + (if (!show) getLeftwardDistance(view) else 0f))
            AnimationDirection.Right -> ObjectAnimator.ofFloat(view, View.TRANSLATION_X, savedTranslationX + (if (!show) getRightwardDistance(view) else 0f))
            AnimationDirection.Up -> ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, savedTranslationY + (if (!show) getUpwardDistance(view) else 0f))
            AnimationDirection.Down -> ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, savedTranslationY + (if (!show) getDownwardDistance(view) else 0f))
        }
    }
}
