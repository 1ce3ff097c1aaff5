/*
 * Couples an easing curve with a kotlin.time Duration for one animation.
 */
package io.bidmachine.rendering.model.animation

import io.bidmachine.rendering.model.animation.easing.AnimationEasing
import kotlin.time.Duration

class AnimationTiming(
    val animationEasing: AnimationEasing,
    val duration: Duration
)
