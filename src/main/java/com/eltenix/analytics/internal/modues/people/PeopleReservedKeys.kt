package com.eltenix.analytics.internal.modues.people

/**
 * User card keys that the SDK itself sets.
 */
internal enum class PeopleReservedKeys(val value: String) {
    /**
     * The string, not the entry's name, is the key written to the card.
     */
    Cheater("cheater")
}
