/*
 * Holds the log tag, bundle keys and channel names that the push module shares as internal
 * constants.
 */
package com.eltenix.push.internal.utils

class ConfigData {
    companion object {
        internal val elteNixTag = "|ElteNix messaging|" //NON-NLS
        internal val MESSAGE_BUNDLE =  "com.eltenix.android.MESSAGE_BUNDLE"//NON-NLS
        internal val BUTTON_ID_BUNDLE =    "com.eltenix.android.BUTTON_ID" //NON-NLS
        internal val DEFAULT_CHANNEL = "_eltenix" //NON-NLS
        internal val MUTE_CHANNEL = "_eltenix_mute" //NON-NLS
    }
}
