/*
 * Lists the two keyed execution modes; get resolves a possibly null key to a nullable constant.
 */
package io.bidmachine.rendering.model

import io.bidmachine.util.KeyHolder
import io.bidmachine.util.find

enum class ExecutionMode(override val key: String) : KeyHolder {

    Parallel("parallel"),
    Sequence("sequence");

    companion object {

        fun get(key: String?): ExecutionMode? = values().find(key)
    }
}
