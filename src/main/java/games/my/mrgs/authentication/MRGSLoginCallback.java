package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;

/**
 * Result of a login: exactly one of the two methods runs, on the UI thread.
 */
public interface MRGSLoginCallback {

    void onSuccess(MRGSCredentials credentials);

    void onError(MRGSError error);
}
