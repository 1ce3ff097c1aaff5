/*
 * Fetches the current user's avatar at a requested size and writes it as a PNG file, then reports
 * the file's absolute path or an error through BitmapStorageCallback. The public method chains
 * three asynchronous steps: it looks up the current user, requests that user's avatar bitmap, and
 * then encodes and writes the bitmap on a background thread. An error from any of these steps goes
 * straight to the callback and ends the chain.
 */
package games.my.mrgs.authentication.internal;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class BitmapStorage {
    /**
     * Returns at once, and the callback fires later. Width and height are passed unchanged to the
     * avatar request.
     */
    public void saveAvatarToFile(
            @NonNull final MRGSAuthentication authentication,
            final int width,
            final int height,
            @NonNull final BitmapStorageCallback callback) {
        authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser userInfo) {
                saveAvatarToFile(authentication, userInfo, width, height, callback);
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * Second step of the chain, reached only after the user lookup succeeds.
     */
    private void saveAvatarToFile(
            MRGSAuthentication authentication,
            MRGSUser user,
            int width, int height,
            final BitmapStorageCallback callback) {
        authentication.getUserAvatar(user, width, height, new MRGSAvatarCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                saveBitmapToFileAsync(bitmap, callback);
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }

    /**
     * The file work runs on a background thread, so the callback for a write arrives off the
     * caller's thread. Every call writes the same file name in the auth directory, so a later save
     * overwrites the earlier avatar.
     */
    private void saveBitmapToFileAsync(final Bitmap bitmap, final BitmapStorageCallback callback) {
        ThreadUtils.invokeInBackground(() -> {
            File dir = new File(MRGSFileManager.getAuthPath());
            final File currentFile = new File(dir, "avatar.png");

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                // PNG is lossless, so Android ignores the quality argument of 0 rather than
                // lowering the quality.
                bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                final byte[] bitmapData = stream.toByteArray();

                // The stream is closed also when write or flush throws.
                try (FileOutputStream fos = new FileOutputStream(currentFile)) {
                    fos.write(bitmapData);
                    fos.flush();
                }
            } catch (final IOException e) {
                // An IOException with a null or empty message is reported with the fixed text
                // below.
                String message = e.getMessage();
                if (MRGSStringUtils.isEmpty(message)) {
                    message = "Unknown error.";
                }
                callback.onError(AuthErrors.apiError(message));
                return;
            }
            // Reached only when the compression and the file write finished without an
            // IOException.
            callback.onSuccess(currentFile.getAbsolutePath());
        });
    }

    /**
     * Receives either the absolute path of the saved file or the error from whichever step failed.
     */
    public interface BitmapStorageCallback {
        void onSuccess(String filePath);

        void onError(MRGSError error);
    }
}
