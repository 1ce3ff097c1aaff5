/*
 * Turns the app package name into a redirect scheme, "my_app" becoming "my.app", or "" when null.
 */
package games.my.mrgs.authentication.mygames.internal

import games.my.mrgs.MRGSApplication

internal fun customRedirectScheme(): String {
    return MRGSApplication.getInstance().packageName?.replace("_", ".") ?: ""
}
