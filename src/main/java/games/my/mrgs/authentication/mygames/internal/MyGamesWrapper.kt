/*
 * Forwards every MRGSMyGames call to a replaceable base, which starts as MyGamesFake and changes
 * only through setBase. The overrides pass arguments and callbacks through unchanged, so their
 * behavior follows whichever base is current at the time of the call. The extra members host,
 * accessToken, setLocalisationEnabled and onAppStart act only when base is a MyGamesImpl.
 * Otherwise they return "" or null or do nothing, and unlike the fake they log nothing.
 */
package games.my.mrgs.authentication.mygames.internal

import android.app.Activity

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSAuthentication
import games.my.mrgs.authentication.MRGSAvatarCallback
import games.my.mrgs.authentication.MRGSLoginCallback
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

@RestrictTo
internal class MyGamesWrapper : MRGSMyGames() {

    /**
     * Holds the current target of every override; calls made before setBase reach the fake's
     * logging defaults.
     */
    private var base: MRGSMyGames = MyGamesFake()

    /**
     * Only the reference is swapped, and the last call wins. State kept by the old base, such as
     * the fake's hide-brand flag or a dropped listener, is not moved to the new one.
     */
    fun setBase(base: MRGSMyGames) {
        this.base = base
    }

    val host: String
        get() {
            // Copying the mutable property into a local val lets Kotlin smart-cast it, and it
            // makes the check and the read use the same instance.
            val impl = base
            return if (impl is MyGamesImpl) {
                impl.host
            } else {
                ""
            }
        }

    fun setLocalisationEnabled(isEnabled: Boolean) {
        val impl = base
        // With any base other than MyGamesImpl the setting is silently ignored rather than logged
        // or stored.
        if (impl is MyGamesImpl) {
            impl.setLocalisationEnabled(isEnabled)
        }
    }

    override fun setOnSubscriptionListener(listener: MRGSMyGames.OnSubscriptionListener?) {
        base.setOnSubscriptionListener(listener)
    }

    /**
     * From here on each override forwards unchanged to base; this one reads getSocialId() through
     * property syntax.
     */
    override fun getSocialId(): String {
        return base.socialId
    }

    override fun login(callback: MRGSLoginCallback) {
        base.login(callback)
    }

    override fun login(scopes: List<String?>?, callback: MRGSLoginCallback) {
        base.login(scopes, callback)
    }

    override fun login(
        activity: Activity,
        callback: MRGSLoginCallback,
    ) {
        base.login(activity, callback)
    }

    override fun login(
        activity: Activity,
        scopes: List<String?>?,
        callback: MRGSLoginCallback,
    ) {
        base.login(activity, scopes, callback)
    }

    override fun logout() {
        base.logout()
    }

    override fun isLoggedIn(): Boolean {
        return base.isLoggedIn
    }

    override fun isLoggedIn(callback: BiConsumer<Boolean, MRGSError?>) {
        base.isLoggedIn(callback)
    }

    /**
     * Synchronous read that is null whenever base is not a MyGamesImpl, whereas
     * getAccessToken(callback) forwards to whatever base is current.
     */
    val accessToken: MRGSAccessToken?
        get() {
            val impl = base
            return if (impl is MyGamesImpl) {
                impl.accessToken
            } else {
                null
            }
        }

    override fun getAccessToken(callback: BiConsumer<MRGSAccessToken, MRGSError?>) {
        base.getAccessToken(callback)
    }

    override fun getCurrentUser(callback: MRGSAuthentication.UserCallback) {
        base.getCurrentUser(callback)
    }

    override fun getUserAvatar(info: MRGSUser, callback: MRGSAvatarCallback) {
        base.getUserAvatar(info, callback)
    }

    override fun getUserAvatar(
        info: MRGSUser,
        width: Int,
        height: Int,
        callback: MRGSAvatarCallback,
    ) {
        base.getUserAvatar(info, width, height, callback)
    }

    override fun setOnExternalLogoutListener(listener: MRGSAuthentication.OnExternalLogoutListener?) {
        base.setOnExternalLogoutListener(listener)
    }

    override fun setHideBrandOccurrences(shouldHide: Boolean) {
        base.setHideBrandOccurrences(shouldHide)
    }

    override fun shouldHideBrandOccurrences(): Boolean {
        return base.shouldHideBrandOccurrences()
    }

    override fun setPrimaryNetwork(social: String?) {
        base.setPrimaryNetwork(social)
    }

    override fun setExcludedNetworks(socials: List<String?>?) {
        base.setExcludedNetworks(socials)
    }

    override fun setIgnoreCachedSession(ignore: Boolean) {
        base.setIgnoreCachedSession(ignore)
    }

    override fun shouldIgnoreCachedSession(): Boolean {
        return base.shouldIgnoreCachedSession()
    }

    override fun subscribe(activity: Activity) {
        base.subscribe(activity)
    }

    override fun subscribe(activity: Activity, callback: Consumer<MRGSError?>?) {
        base.subscribe(activity, callback)
    }

    override fun subscribe(activity: Activity, email: String?) {
        base.subscribe(activity, email)
    }

    override fun subscribe(activity: Activity, email: String?, callback: Consumer<MRGSError?>?) {
        base.subscribe(activity, email, callback)
    }

    override fun isSubscribed(callback: BiConsumer<Boolean, MRGSError?>) {
        base.isSubscribed(callback)
    }

    override fun openHub() {
        base.openHub()
    }

    override fun openHub(page: MRGSMyGamesHubPage?) {
        base.openHub(page)
    }

    /**
     * Forwarded only to MyGamesImpl; with the initial fake base the call is dropped, so calling it
     * before setBase has no effect.
     */
    fun onAppStart() {
        val impl = base
        if (impl is MyGamesImpl) {
            impl.onAppStart()
        }
    }
}
