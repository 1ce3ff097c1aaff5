package io.bidmachine.rendering.model

import android.webkit.MimeTypeMap

/**
 * Non-string and blank entries are dropped. Returns null if nothing is left.
 */
fun List<Any?>.urlsToMediaSource(): MediaSource? {
    val urls = asSequence()
        .mapNotNull { it as? String }
        .filter { it.isNotBlank() }
        .toList()
    if (urls.isEmpty()) {
        return null
    }
    // An HLS playlist is streamed, anything else is preloaded
    return when (val url = urls.find { runCatching { MimeTypeMap.getFileExtensionFromUrl(it).contentEquals("m3u8", true) }.getOrDefault(false) }) {
        null -> UrlMediaSource(urls, MediaSource.DeliveryType.PRELOAD)
        else -> UrlMediaSource(url, MediaSource.DeliveryType.STREAM)
    }
}

/**
 * Media of an ad and how it reaches the player.
 */
abstract class MediaSource(val deliveryType: DeliveryType) {

    enum class DeliveryType { PRELOAD, STREAM }
}
