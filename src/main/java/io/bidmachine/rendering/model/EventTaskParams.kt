package io.bidmachine.rendering.model

/**
 * The parameters of one event task of a bucket.
 */
class EventTaskParams
