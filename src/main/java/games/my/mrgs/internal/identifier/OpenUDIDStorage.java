/*
 * Persists the OpenUDID in the open_udid_cache preferences under openUdid. A read that finds
 * nothing there checks a legacy key and, if it holds a value, copies it to openUdid so later reads
 * hit the new key. Writes use apply, so they are queued rather than written before returning.
 */
package games.my.mrgs.internal.identifier;

import android.content.SharedPreferences;

import games.my.mrgs.utils.MRGSSharedPreferences;

final class OpenUDIDStorage {

    private SharedPreferences getPrefs() {
        return MRGSSharedPreferences.newInstance("open_udid_cache");
    }

    String getOpenUDID() {
        SharedPreferences prefs = getPrefs();
        String openUDID = prefs.getString("openUdid", null);
        return openUDID != null ? openUDID : migrateOpenUDID(prefs);
    }

    private String migrateOpenUDID(SharedPreferences prefs) {
        String deprecatedOpenUDID = prefs.getString("", null); //checking deprecated open udid
        if (deprecatedOpenUDID != null) {
            setOpenUDID(deprecatedOpenUDID);
        }

        return deprecatedOpenUDID;
    }

    void setOpenUDID(String openUDID) {
        SharedPreferences prefs = getPrefs();
        prefs.edit().putString("openUdid", openUDID).apply();
    }
}
