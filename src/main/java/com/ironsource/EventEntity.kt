package com.ironsource

/**
 * A value carried by an analytics event.
 */
internal interface EventEntity

/**
 * As data classes, two entities are equal only when both type and value match. So ErrorCode(5)
 * never equals another kind of entity.
 */
internal data class ErrorCode(val value: Int) : EventEntity

internal data class ErrorReason(val value: String) : EventEntity

/** A duration in milliseconds. */
internal data class EventDuration(val value: Long) : EventEntity

internal data class LoaderState(val value: String) : EventEntity
