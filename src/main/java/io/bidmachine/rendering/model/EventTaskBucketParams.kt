/*
 * Holds the settings for one bucket of event tasks: an execution mode (Parallel by default), state
 * groups, three task-parameter lists and a raw animation timing string, all empty by default.
 */
package io.bidmachine.rendering.model

class EventTaskBucketParams(
    val executionMode: ExecutionMode = ExecutionMode.Parallel,
    val stateGroups: List<StateGroup> = emptyList(),
    val beforeEventTaskParamsList: List<EventTaskParams> = emptyList(),
    val eventTaskParamsList: List<EventTaskParams> = emptyList(),
    val afterEventTaskParamsList: List<EventTaskParams> = emptyList(),
    val animationTimingRaw: String = ""

)
