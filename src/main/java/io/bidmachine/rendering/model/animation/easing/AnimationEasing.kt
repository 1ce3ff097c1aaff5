package io.bidmachine.rendering.model.animation.easing

/**
 * The easing curve of an animation run.
 */
interface AnimationEasing
