/*
 * Builds an immutable user from a stored map. Only from() creates instances, and it converts both
 * times to ints.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUser;

/**
 * An MRGSUser read from the stored user map (keys userId, loginTime, registerTime).
 */
final class MRGSUserImpl implements MRGSUser {

    private final String userId;
    private final int loginTime;
    private final int registerTime;

    private MRGSUserImpl(String userId, int loginTime, int registerTime) {
        this.userId = userId;
        this.loginTime = loginTime;
        this.registerTime = registerTime;
    }

    static MRGSUser from(MRGSMap map) {
        // A missing userId key gives null, while a value that is not a String throws
        // ClassCastException.
        return new MRGSUserImpl((String) map.get("userId"), time(map.get("loginTime")), time(map.get("registerTime")));
    }

    private static int time(Object value) {
        // A missing or non-numeric time becomes 0. A Double 12.9 becomes 12, a String "12" becomes
        // 0, and a Long beyond the int range is truncated by intValue.
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public int getLoginTime() {
        return loginTime;
    }

    @Override
    public int getRegisterTime() {
        return registerTime;
    }

    @Override
    public String toString() {
        return "MRGSUser{userId='" + userId + "', loginTime=" + loginTime + ", registerTime=" + registerTime + '}';
    }
}
