package games.my.mrgs.authentication;

import android.graphics.Bitmap;

import games.my.mrgs.MRGSError;

/**
 * Result of an avatar request.
 */
public interface MRGSAvatarCallback {

    void onSuccess(Bitmap avatar);

    void onError(MRGSError error);
}
