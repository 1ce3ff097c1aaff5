/*
 * Keyed slide directions; get turns a possibly null string key into a nullable direction constant,
 * used to pick the translation axis.
 */
package io.bidmachine.rendering.model.animation.effect

import io.bidmachine.util.KeyHolder
import io.bidmachine.util.find

enum class AnimationDirection(override val key: String) : KeyHolder {

    Left("left"),
    Right("right"),
    Up("up"),
    Down("down");

    companion object {

        fun get(key: String?): AnimationDirection? = values().find(key)
    }
}
