package games.my.mrgs.authentication.mygames;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * <p>This class is a public interface to work with MyGames login.</p>
 * <p>This class is a <a href="https://en.wikipedia.org/wiki/Singleton_pattern">singleton</a>
 * and should be used as {@code MRGSMyGames.getInstance()}.</p>
 */
public abstract class MRGSMyGames implements MRGSAuthentication {

    public static final String SOCIAL_ID = "mygames";
    private static volatile MRGSMyGames instance;

    /**
     * Returns instance of MRGSMyGames.
     *
     * @return {@code MRGSMyGames} instance.
     */
    @NonNull
    public static MRGSMyGames getInstance() {
        // Double-checked locking: the volatile field is read once into a local so the fast path
        // does a single volatile read, and the second check inside the lock stops two threads from
        // both creating a wrapper.
        MRGSMyGames localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSMyGames.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // The field is assigned only after construction finishes; because the field is
                    // volatile, other threads never see a partly built instance.
                    instance = localInstance = new MyGamesWrapper();
                }
            }
        }
        return localInstance;
    }

    /**
     * Sets a listener for {@link OnSubscriptionListener}.
     *
     * @param listener A listener for {@link OnSubscriptionListener}.
     */
    public abstract void setOnSubscriptionListener(@Nullable OnSubscriptionListener listener);

    /**
     * Starts a subscription.
     *
     * @param activity the host Activity.
     */
    public abstract void subscribe(@NonNull Activity activity);

    /**
     * Starts a subscription.
     *
     * @param activity the host Activity.
     * @param callback the callback;
     */
    public abstract void subscribe(@NonNull Activity activity, @Nullable Consumer<MRGSError> callback);

    /**
     * Starts a subscription.
     *
     * @param activity the host Activity.
     * @param email the user's e-mail;
     */
    public abstract void subscribe(@NonNull Activity activity, @Nullable String email);

    /**
     * Starts a subscription.
     *
     * @param activity the host Activity.
     * @param email the user's e-mail;
     * @param callback the callback;
     */
    public abstract void subscribe(@NonNull Activity activity, @Nullable String email, @Nullable Consumer<MRGSError> callback);

    /**
     * Indicates whether the user has subscribed;
     *
     * @param callback the callback
     */
    public abstract void isSubscribed(@NonNull BiConsumer<Boolean, MRGSError> callback);

    /**
     * Open the hub.
     */
    public abstract void openHub();

    /**
     * Open the hub to a specific page.
     *
     * @param page the page;
     */
    public abstract void openHub(@Nullable MRGSMyGamesHubPage page);

    /**
     * Enable automatic restore of a cached session.
     *
     * @param isIgnore true is disable.
     */
    public abstract void setIgnoreCachedSession(boolean isIgnore);

    /**
     * A cached session status.
     *
     * @return a cached session status.
     */
    public abstract boolean shouldIgnoreCachedSession();

    /**
     * Hides the logo and branding links.
     *
     * @param state state of hiding;
     */
    public abstract void setHideBrandOccurrences(boolean state);

    /**
     * Hiding state for the logo and branding links.
     */
    public abstract boolean shouldHideBrandOccurrences();

    /**
     * <p>Set primary network for auth.</p>
     *
     * @param networkId network id;
     */
    public abstract void setPrimaryNetwork(@Nullable String networkId);

    /**
     * <p>Excluded social networks which can be specified for sign up form.</p>
     *
     * @param networkIds network ids;
     */
    public abstract void setExcludedNetworks(@Nullable List<String> networkIds);

    /**
     * This listener will be notified when a subscription completes.
     */
    public interface OnSubscriptionListener {
        /**
         * Called on the UI thread; if no listener was set when the subscription finished, the
         * credentials are held and delivered as soon as one is set.
         */
        void onSubscribed(MRGSCredentials credentials);
    }
}
