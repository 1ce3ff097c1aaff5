/*
 * Contract shared by ID sources: availability, the current ID with hasId, and getInfo carrying the
 * limit-ad-tracking flag; OpenUDID rejects values in INVALID_IDS.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public interface IdClient {

    List INVALID_IDS = Arrays.asList("00000000-0000-0000-0000-000000000000", "0000-0000");

    boolean isAvailable(Context context);

    String getId();

    boolean hasId();
    Info getInfo(Context context);
    /**
     * Describe advertising ID info
     */
    interface Info {
        String getId();
        boolean isLimitAdTrackingEnabled();
    }
}
