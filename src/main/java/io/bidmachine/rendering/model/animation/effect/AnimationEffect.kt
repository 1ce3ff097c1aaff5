/*
 * Contract for a view animation effect; implementations read state saved by onSaveViewState in
 * prepareView and buildAnimator, and a null animator means nothing to run.
 */
package io.bidmachine.rendering.model.animation.effect

import android.animation.Animator
import android.view.View

interface AnimationEffect {

    val isLayoutSensitive: Boolean

    val isApplicableWithLayers: Boolean

    fun buildAnimator(view: View, show: Boolean): Animator?
    fun onAnimationEnd(view: View) {}
    fun onSaveViewState(view: View) {}
    fun prepareView(view: View, show: Boolean) {}
}
