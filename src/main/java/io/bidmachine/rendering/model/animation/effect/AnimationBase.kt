/*
 * Keyed reference frame for slide distances: the view's own size, or positions measured against
 * the window.
 */
package io.bidmachine.rendering.model.animation.effect

import io.bidmachine.util.KeyHolder
import io.bidmachine.util.find

enum class AnimationBase(override val key: String) : KeyHolder {

    Self("self"),
    Screen("screen");

    companion object {
        fun get(key: String?): AnimationBase? = values().find(key)
    }
}
