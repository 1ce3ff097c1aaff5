package io.bidmachine.rendering.model

/**
 * A group of states that an event task bucket refers to.
 */
class StateGroup
