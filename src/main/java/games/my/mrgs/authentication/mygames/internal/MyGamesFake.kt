/*
 * Implements MRGSMyGames with no working backend: each override logs a function trace and the
 * fixed message from printInitializationProblem. Queries return fixed answers, and the hide-brand
 * flag is the only value kept between calls. Only isLoggedIn and the subscription methods that
 * take a callback answer it; all other callbacks and listeners are dropped. MyGamesWrapper starts
 * with an instance of this class, so callers reach it until setBase installs another base.
 */
package games.my.mrgs.authentication.mygames.internal

import android.app.Activity

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSAuthentication
import games.my.mrgs.authentication.MRGSAvatarCallback
import games.my.mrgs.authentication.MRGSLoginCallback
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

@RestrictTo
internal class MyGamesFake : MRGSMyGames() {

    /**
     * Set only by setHideBrandOccurrences and read only by shouldHideBrandOccurrences, so it
     * starts false and holds the last value set on this instance.
     */
    private var shouldHideBrandOccurrences = false

    // Stand-in used while MRGSMyGames isn't initialized: every call only logs a warning and returns a default value.

    override fun getSocialId(): String {
        MRGSLog.function()
        printInitializationProblem()
        // SOCIAL_ID is returned whatever the state, so callers get an id even before
        // initialization.
        return SOCIAL_ID
    }

    /**
     * None of the four login overloads invoke or keep their callback, so the caller gets no login
     * result.
     */
    override fun login(callback: MRGSLoginCallback) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun login(scopes: List<String?>?, callback: MRGSLoginCallback) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun login(
        activity: Activity,
        callback: MRGSLoginCallback,
    ) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun login(
        activity: Activity,
        scopes: List<String?>?,
        callback: MRGSLoginCallback,
    ) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun logout() {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun isLoggedIn(): Boolean {
        MRGSLog.function()
        printInitializationProblem()
        return false
    }

    override fun isLoggedIn(callback: BiConsumer<Boolean, MRGSError?>) {
        // The call goes through isLoggedIn(), so the trace and message are logged there; the
        // callback gets false with a null error, while isSubscribed passes an error.
        callback.accept(isLoggedIn(), null)
    }

    /**
     * Like login, getAccessToken, getCurrentUser and both getUserAvatar overloads leave their
     * callback uncalled.
     */
    override fun getAccessToken(callback: BiConsumer<MRGSAccessToken, MRGSError?>) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun getCurrentUser(callback: MRGSAuthentication.UserCallback) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun getUserAvatar(
        info: MRGSUser,
        callback: MRGSAvatarCallback,
    ) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun getUserAvatar(
        info: MRGSUser,
        width: Int,
        height: Int,
        callback: MRGSAvatarCallback,
    ) {
        MRGSLog.function()
        printInitializationProblem()
    }

    /**
     * The listener is not stored, so a listener set here is not carried to the base that setBase
     * installs later.
     */
    override fun setOnExternalLogoutListener(listener: MRGSAuthentication.OnExternalLogoutListener?) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun setOnSubscriptionListener(listener: MRGSMyGames.OnSubscriptionListener?) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun setHideBrandOccurrences(shouldHide: Boolean) {
        MRGSLog.function()
        // The value is kept before the message is logged, so shouldHideBrandOccurrences returns it
        // on later calls.
        shouldHideBrandOccurrences = shouldHide
        printInitializationProblem()
    }

    override fun shouldHideBrandOccurrences(): Boolean {
        MRGSLog.function()
        printInitializationProblem()
        return shouldHideBrandOccurrences
    }

    override fun setPrimaryNetwork(social: String?) {
        MRGSLog.function()
        // Network choices and the cached-session setting are discarded, so
        // shouldIgnoreCachedSession still returns false after setIgnoreCachedSession(true).
        printInitializationProblem()
    }

    override fun setExcludedNetworks(socials: List<String?>?) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun setIgnoreCachedSession(ignore: Boolean) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun shouldIgnoreCachedSession(): Boolean {
        MRGSLog.function()
        printInitializationProblem()
        return false
    }

    override fun subscribe(activity: Activity) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun subscribe(activity: Activity, callback: Consumer<MRGSError?>?) {
        MRGSLog.function()
        // A null callback is skipped by the safe call; a non-null one gets an API error carrying
        // the same text as the debug log, before that log is written.
        callback?.accept(AuthErrors.apiError("MRGSMyGames wasn't initialized."))
        printInitializationProblem()
    }

    override fun subscribe(activity: Activity, email: String?) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun subscribe(activity: Activity, email: String?, callback: Consumer<MRGSError?>?) {
        MRGSLog.function()
        callback?.accept(AuthErrors.apiError("MRGSMyGames wasn't initialized."))
        printInitializationProblem()
    }

    override fun isSubscribed(callback: BiConsumer<Boolean, MRGSError?>) {
        MRGSLog.function()
        // The callback always gets false together with the initialization error, so the caller can
        // tell this answer apart from a real "not subscribed".
        callback.accept(false, AuthErrors.apiError("MRGSMyGames wasn't initialized."))
        printInitializationProblem()
    }

    override fun openHub() {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun openHub(page: MRGSMyGamesHubPage?) {
        MRGSLog.function()
        printInitializationProblem()
    }

    /**
     * Every override logs through this method, so the message is written at debug level once per
     * call.
     */
    private fun printInitializationProblem() {
        MRGSLog.d("MRGSMyGames wasn't initialized.")
    }
}
