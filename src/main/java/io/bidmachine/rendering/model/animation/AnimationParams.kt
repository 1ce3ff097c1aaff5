/*
 * Pairs one animation timing with a list of animation effects.
 */
package io.bidmachine.rendering.model.animation

import io.bidmachine.rendering.model.animation.effect.AnimationEffect

class AnimationParams(
    val animationTiming: AnimationTiming,
    val animationEffectList: List<AnimationEffect>
)
