package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Intent;

/**
 * Receives the activity results that the host forwards through MRGService.onActivityResult.
 */
public interface OnActivityResultListener {
    /**
     * The arguments are those of Activity.onActivityResult, plus the activity that received the
     * result.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
