package io.bidmachine.rendering.model

/**
 * Media at one or more URLs: a list to preload, or one URL to stream.
 */
class UrlMediaSource(val urls: List<String>, deliveryType: DeliveryType) : MediaSource(deliveryType) {

    /**
     * The single URL becomes a one-item list.
     */
    constructor(url: String, deliveryType: DeliveryType) : this(listOf(url), deliveryType)
}
