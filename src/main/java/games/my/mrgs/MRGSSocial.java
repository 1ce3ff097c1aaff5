/*
 * Reports social network activity to the server. Both methods build a packet whose GET map names
 * the action and whose POST map holds the fields, then pass it to
 * MRGSTransferManager.addToSendingBuffer. Per its doc, onLogin is sent first, with setUserInfo
 * following after login. setUserInfo copies only keys present in the given Bundle.
 */
package games.my.mrgs;

import android.os.Bundle;

import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.utils.DeviceUtils;

public abstract class MRGSSocial {

    /**
     * <p>The first of all, send this event.</p>
     *
     * @param social the social network
     */
    @SuppressWarnings("unused")
    public static void onLogin(String social) {
        MRGSLog.function(true);
        MRGSMap post = new MRGSMap();
        post.put("social", social);
        MRGSMap packet = new MRGSMap();
        // The GET map selects the server action; the POST map carries its data.
        packet.put("GET", new MRGSMap("action", "socialLogin"));
        packet.put("POST", post);
        MRGSTransferManager.addToSendingBuffer(packet);
        MRGSLog.v("Social login_fragment event has successfully sent");
    }

    /**
     * <p>Send the event after logged in.</p>
     *
     * @param user social user info
     */
    @SuppressWarnings("unused")
    public static void setUserInfo(Bundle user) {
        MRGSLog.function(true);
        // user must not be null, because the first containsKey call dereferences it.
        MRGSMap post = new MRGSMap();
        // Profile fields are skipped when anonymization is on; the network, user id, token and
        // expiration fields below are sent either way.
        if (!DeviceUtils.isAnonymizationEnabled) {
            // Absent keys are left out of the payload rather than sent as null.
            if (user.containsKey("name")) {
                post.put("socialName", user.getString("name"));
            }
            if (user.containsKey("nick")) {
                post.put("socialNick", user.getString("nick"));
            }
            if (user.containsKey("gender")) {
                post.put("socialGender", user.getString("gender"));
            }
            if (user.containsKey("birthDate")) {
                post.put("socialBirthDate", user.getString("birthDate"));
            }
            if (user.containsKey("avatarUrl")) {
                post.put("socialAvatarUrl", user.getString("avatarUrl"));
            }
        }
        if (user.containsKey("social")) {
            post.put("social", user.getString("social"));
        }
        if (user.containsKey("userId")) {
            post.put("socialUserId", user.getString("userId"));
        }
        if (user.containsKey("accessToken")) {
            post.put("socialAccessToken", user.getString("accessToken"));
        }
        if (user.containsKey("tokenSecret")) {
            post.put("socialTokenSecret", user.getString("tokenSecret"));
        }
        if (user.containsKey("expirationDate")) {
            // Read as a long, unlike the string fields above.
            post.put("socialExpirationDate", user.getLong("expirationDate"));
        }
        MRGSMap packet = new MRGSMap();
        packet.put("GET", new MRGSMap("action", "socialUser"));
        packet.put("POST", post);
        MRGSTransferManager.addToSendingBuffer(packet);
        MRGSLog.v("Social user info has been sent");
    }

}
