package games.my.mrgs;

/**
 * The game's current user as the SDK keeps it: the id and the times (unix seconds) of the first
 * and the latest login.
 */
public interface MRGSUser {
    String getUserId();

    int getLoginTime();

    int getRegisterTime();
}
