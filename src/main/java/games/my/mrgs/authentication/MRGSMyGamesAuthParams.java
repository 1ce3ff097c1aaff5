package games.my.mrgs.authentication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

/**
 * It is required to pass a MyGames client id to initialize MRGSMyGames
 * authentication module.
 */
public final class MRGSMyGamesAuthParams implements MRGSModuleParams {

    /**
     * Checked as non-empty by init(). The copy constructor does not check it again.
     */
    private final String clientId;

    /**
     * Internal, host
     */
    String host;

    /**
     * Defaults to false unless setDevEnvironment is called.
     */
    private boolean isDevEnvironment;

    /* package */MRGSMyGamesAuthParams(String clientId) {
        this.clientId = clientId;
    }

    /* package */MRGSMyGamesAuthParams(MRGSMyGamesAuthParams params) {
        // Copies every field. A field added to this class must also be added here, or copy() will
        // silently drop it.
        this.clientId = params.clientId;
        this.host = params.host;
        this.isDevEnvironment = params.isDevEnvironment;
    }

    /**
     * Create instance of {@link MRGSMyGamesAuthParams}.
     *
     * @param clientId MyGames client id.
     * @return method chaining.
     */
    @NonNull
    public static MRGSMyGamesAuthParams init(@NonNull String clientId) {
        // Throws on a null or empty id, so every instance made through init() has a usable client
        // id.
        Preconditions.checkStringNotEmpty(clientId, "MyGames clientId cannot be null or empty.");
        return new MRGSMyGamesAuthParams(clientId);
    }

    /**
     * Obtain MyGames client id.
     *
     * @return MyGames client id.
     */
    @NonNull
    public String getClientId() {
        return clientId;
    }

    /**
     * Obtain MyGames api host used by the SDK.
     *
     * @return MyGames api host.
     */
    @Nullable
    public String getHost() {
        return host;
    }

    /**
     * Set MyGames api host.
     *
     * @param host MyGames api host.
     */
    public void setHost(@Nullable String host) {
        this.host = host;
    }

    /**
     * If SDK is configured to use dev MyGames environment.
     *
     * @return true if dev environment.
     */
    public boolean isDevEnvironment() {
        return isDevEnvironment;
    }

    /**
     * Use dev MyGames environment or prod.
     *
     * @param devEnvironment true to switch for dev environment.
     */
    public void setDevEnvironment(boolean devEnvironment) {
        isDevEnvironment = devEnvironment;
    }

    @Override
    @NonNull
    public MRGSMyGamesAuthParams copy() {
        // Returns an independent instance, so later setHost or setDevEnvironment calls on one do
        // not change the other.
        return new MRGSMyGamesAuthParams(this);
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSMyGamesAuthParams{" +
            "clientId='" + clientId + '\'' +
            ", host=" + host +
            ", isDevEnvironment=" + isDevEnvironment +
        '}';
    }
}
