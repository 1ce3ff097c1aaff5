/*
 * Models one progression outcome for a level within a session and serializes it as a JSON string
 * for analytics. The event takes its creation time as its timestamp and carries the fixed code
 * PROGRESSION_CODE. The json getter builds a top-level object, nests the ProgressionParameter
 * fields under "parameters", and hands the optional spent and earned maps to addToJson. Equality
 * and hashing cover the six constructor values but leave out code and timestamp.
 */
package com.eltenix.analytics.internal.domain.events.progressionEvent

import com.eltenix.analytics.internal.domain.events.IEncodable
import com.eltenix.analytics.internal.domain.events.addToJson
import org.json.JSONObject

internal data class ProgressionEvent(val sessionId: Long,
                            val level: Int,
                            val name: String,
                            val parameters: ProgressionParameter,
                            val spent: Map<String, Long>? = null,
                            val earned: Map<String, Long>? = null) : IEncodable {

    override val code: String = PROGRESSION_CODE
    /**
     * Set at construction rather than passed in, so two events that differ only in creation time
     * still compare equal and hash alike.
     */
    val timestamp: Long = System.currentTimeMillis()

    override val json: String get() {
        val encodedJson = JSONObject()

        encodedJson.accumulate("code", code)
        encodedJson.accumulate("timestamp", timestamp)
        encodedJson.accumulate("sessionId", sessionId)
        encodedJson.accumulate("level", level)
        encodedJson.accumulate("name", name)

        val encodedParameters = JSONObject()

        encodedParameters.accumulate("success", parameters.success)
        encodedParameters.accumulate("source", parameters.source)
        encodedParameters.accumulate("difficulty", parameters.difficulty)
        // Only duration is left out when null, whereas source and difficulty are always passed to
        // accumulate.
        parameters.duration?.let { encodedParameters.accumulate("duration", parameters.duration) }

        encodedJson.accumulate("parameters", encodedParameters)

        addToJson("spent", spent, encodedJson)
        addToJson("earned", earned, encodedJson)

        return encodedJson.toString()
    }

    /**
     * Applies the usual multiply-by-31 mix over exactly the fields equals compares, with a null
     * map adding 0, so equal events always share a hash.
     */
    override fun hashCode() = ((
                (( ( ( sessionId.hashCode() * 31
            + level.hashCode() ) * 31 )
            + name.hashCode() )  * 31
            + parameters.hashCode() ) * 31
            + (spent?.hashCode() ?: 0) ) * 31
            + (earned?.hashCode() ?: 0))

    override fun toString(): String {
        val sb = StringBuffer()
        sb.append("\n\t code: $code\n")
        sb.append("\t timestamp: $timestamp\n")
        sb.append("\t sessionId: $sessionId\n")
        sb.append("\t level: $level\n")
        sb.append("\t name: $name\n")

        if (!spent.isNullOrEmpty()) {
            sb.append("\t spent: \n")
            // map is used only to append each resource line, and the list it returns is discarded.
            spent.map { sb.append("\t\tresource: ${it.key} amount: ${it.value} \n") }
        }
        if (!earned.isNullOrEmpty()) {
            sb.append("\t earned: \n")
            earned.map { sb.append("\t\tresource: ${it.key} amount: ${it.value} \n")
            }
        }

        sb.append("\t parameters:\n")
        sb.append("\t\tsuccess: ${parameters.success} \n")

        parameters.duration?.apply {
            sb.append("\t\tduration: ${toInt()} \n")
        }

        parameters.difficulty?.apply {
            sb.append("\t\tdifficulty: ${parameters.difficulty} \n")
        }

        parameters.source?.let { sb.append("\t\tsource: ${parameters.source} \n") }

        return sb.toString()
    }

    /**
     * Checks the same six fields that hashCode mixes, in the same order, so the two stay
     * consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if(other !is ProgressionEvent) return false
        if (this.sessionId != other.sessionId) return false
        if (this.level != other.level) return false
        if (this.name != other.name) return false
        if (this.parameters != other.parameters) return false
        if (this.spent != other.spent) return false
        if (this.earned != other.earned) return false

        return true
    }
}

/**
 * Written under the "code" key of every encoded progression event.
 */
const val PROGRESSION_CODE = "pe"
const val LOCATION_COMPLETION = "success"
const val LOCATION_SOURCE_KEY = "source"
const val LOCATION_DIFFICULTY_KEY = "difficulty"
const val LOCATION_DURATION = "duration"
