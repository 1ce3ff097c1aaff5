package io.bidmachine.util

/**
 * A constant that is looked up by its string key.
 */
interface KeyHolder {
    /**
     * Compared with ==, so matching is case-sensitive; on duplicate keys the first entry wins.
     */
    val key: String
}

/**
 * The entry whose key equals [key], or null for a null or unknown key.
 */
fun <T : KeyHolder> Array<T>.find(key: String?): T? = firstOrNull { it.key == key }
