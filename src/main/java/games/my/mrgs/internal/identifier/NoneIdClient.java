/*
 * IdClient that never yields an ID: it reports unavailable, no ID, and an Info with a null ID and
 * limit-ad-tracking on. The wrappers use it under anonymization, for platforms without a client,
 * and before init.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;

public final class NoneIdClient implements IdClient {
    private final Info NONE = new Info() {
        @Override
        public String getId() {
            return null;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return true;
        }
    };

    @Override
    public boolean isAvailable(Context context) {
        return false;
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public boolean hasId() {
        return false;
    }

    @Override
    public Info getInfo(Context context) {
        return NONE;
    }
}
