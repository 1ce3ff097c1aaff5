/*
 * Reads the stored GDPR hash from the mrgsgdpr preferences and returns an empty Optional when no
 * value is saved.
 */
package games.my.mrgs.internal;

import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.optional.Optional;

public abstract class MRGSIDCache {


    public static Optional getGDPRHash() {
        return Optional.ofNullable(MRGSSharedPreferences.newInstance("mrgsgdpr").getString("gdpr_hash_key", null));
    }

}
