package games.my.mrgs.authentication.internal;

import android.os.Bundle;

/**
 * Drives a sign-in screen: the page to open, the redirect to catch, a cancel and the saved state.
 */
public interface WebViewController {

    /**
     * @return true when the URL was the sign-in's result and has been handled.
     */
    boolean shouldOverrideUrlLoading(String url);

    String getUrl();

    void dismiss();

    /**
     * Writes the sign-in's state into the bundle so a recreated screen can carry on.
     */
    void saveStateToBundle(Bundle bundle);

    String getCustomTabPackage();
}
