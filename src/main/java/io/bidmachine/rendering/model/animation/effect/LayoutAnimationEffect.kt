/*
 * Layout-sensitive effect that builds no animator and is not applicable with layers.
 */
package io.bidmachine.rendering.model.animation.effect

import android.animation.Animator
import android.view.View

class LayoutAnimationEffect : AnimationEffect {

    override val isLayoutSensitive = true
    override val isApplicableWithLayers: Boolean = false

    override fun buildAnimator(view: View, show: Boolean): Animator? = null
}
