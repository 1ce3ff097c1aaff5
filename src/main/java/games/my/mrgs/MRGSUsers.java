package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSUsersImpl;
import games.my.mrgs.utils.optional.Optional;

/**
 * A MRGS Users manager interface.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public abstract class MRGSUsers {

    // Volatile is needed for the double-checked locking in getInstance.
    private static volatile MRGSUsers instance;

    /**
     * Returns a MRGS Users interface.
     *
     * @return a MRGS Users instance.
     */
    @NonNull
    public static MRGSUsers getInstance() {

        // Double-checked locking: the lock is taken only while the instance is still null, and
        // only one implementation instance is ever created.
        MRGSUsers result = instance;
        if (result == null) {
            synchronized (MRGSUsers.class) {
                result = instance;
                if (result == null) {
                    instance = result = new MRGSUsersImpl();
                }
            }
        }

        return result;
    }

    /**
     * Returns the identifier of the current user.
     *
     * @return a user identifier.
     */
    @Nullable
    public abstract String getCurrentUserId();

    /**
     * Returns identifier of the current user.
     *
     * @return an {@link Optional} object.
     */
    @NonNull
    public abstract Optional getCurrentUserIdOptional();

    /**
     * Returns a MRGS user object.
     *
     * @return a MRGS user.
     */
    @Nullable
    public abstract MRGSUser getCurrentUser();

    /**
     * Returns nickname of the current user.
     *
     * @return a nickname of the current user
     */
    @Nullable
    public abstract String getNickname();

    /**
     * Sets an identifier for the current user.
     *
     * <p>The developer must ensure that a set user ID is unique.
     * If a user ID is not unique, it has to be hashed.</p>
     *
     * @param userId a user identifier
     */
    public abstract void setUserId(@Nullable String userId);

    /**
     * Sends an additional user info.
     *
     * @param json a JSON string with additional user info.
     */
    public abstract void sendUserJsonData(String json);

    /**
     * Changes the nickname of the current user.
     *
     * @param nick a user nickname
     */
    public abstract void setNickname(@Nullable String nick);

    /**
     * <p>Sets an email for the current user.</p>
     *
     * @param email a user email.
     */
    public abstract void setEmail(String email);

    /**
     * Generates a user identifier.
     *
     * @return a generated user identifier.
     */
    public abstract String generateUserIdentifier();

    /**
     * Logs out the current user.
     */
    public abstract void logoutCurrentUser();

    /**
     * Marks the current user as a suspected cheater.
     *
     * @param level a suspicion level
     * @param type  a cheater type.
     */
    public abstract void markUserAsCheater(int level, int type);

    /**
     * Marks the current user as a suspected cheater.
     *
     * @param level  a suspicion level
     * @param type   a cheater type.
     * @param reason a game specific case reason.
     */
    public abstract void markUserAsCheater(int level, int type, String reason);

}
