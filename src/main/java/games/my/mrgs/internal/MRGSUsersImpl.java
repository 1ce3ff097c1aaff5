/*
 * Keeps the signed-in user as a map holding the user id, login time and registration time. The map
 * is cached in memory and saved as an archived, encoded file under the pasteboard path, and the
 * cache is filled lazily from that file on first read. setUserId either refreshes the login time
 * of the same user or replaces the entry, then saves it; only when the save succeeds does it queue
 * a userLogin record, report authorization and send any e-mail set before login. Other server
 * records go through the transfer manager's sending buffer, and logout clears memory, deletes the
 * file and notifies listeners with null.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGSUser;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class MRGSUsersImpl extends MRGSUsers {


    /**
     * Empty until the first read loads the stored file or setUserId creates an entry, and reset to
     * empty on logout; writes happen under the lock on this.
     */
    private Optional currentUserInfo = Optional.empty();
    private String nickname;
    /**
     * E-mail given to setEmail while no user is known; only the latest one is kept, and setUserId
     * sends and clears it after a successful login.
     */
    private String currentEmail = null;

    @Override
    public String getCurrentUserId() {
        // Returns null, with a debug log, when no user is held in memory or stored on disk.
        return (String) getCurrentUserIdOptional()
                .orElseGet(() -> {
                    MRGSLog.d("MRGSUsers#getCurrentUserId user is null");
                    return null;
                });
    }


    @Override
    public Optional getCurrentUserIdOptional() {
        // Calling this may trigger the lazy disk load through getCurrentUserInfoOptional.
        return getCurrentUserInfoOptional().map(userInfo -> (String) ((MRGSMap) userInfo).get("userId"));
    }

    @Override
    public void setUserId(String userId) {
        synchronized (this) {
            // Holding the lock across the login steps keeps the pending e-mail send and clear
            // atomic with respect to setEmail.
            if (setUserIdInternal(userId)) {
                // currentUserInfo is present here because setUserIdInternal returns true only
                // after saving a present entry.
                sendUserInfo((MRGSMap) currentUserInfo.get());
                MRGSIntegrationCheck.getInstance().userAuthorizationSuccessful();

                // an e-mail set before login is sent now
                sendEmail(currentEmail);
                currentEmail = null;
            } else {
                MRGSLog.d("MRGSUsers#setUserId returned false");
            }
        }
    }

    @Override
    public String getNickname() {
        return nickname;
    }

    @Override
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Returns true only when the entry was written to disk, and an empty or null id returns false
     * without touching the stored user. Listeners are notified before the save, so they hear about
     * the change even if writing fails.
     */
    boolean setUserIdInternal(String userId) {
        MRGSLog.d("MRGSUsers.setUserId: " + userId);
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.error("userId must not be null or empty");
            return false;
        }

        // Because userId is non-empty here, the empty fallback never matches, so with no stored
        // user a fresh entry is created. Logging in again with the same id keeps registerTime and
        // only moves loginTime.
        if (getCurrentUserIdOptional().orElse("").equals(userId)) {
            currentUserInfo.ifPresent((Consumer<MRGSMap>) map -> map.setObject("loginTime", MRGS.timeUnix()));
        } else {
            currentUserInfo = Optional.of(createUserEntry(userId));
        }
        MRGSUsersKt.notifyUserChanged(userId);

        return saveUsersInfo(currentUserInfo);
    }

    private MRGSMap createUserEntry(String userId) {
        MRGSLog.function();

        MRGSMap userInfo = new MRGSMap();
        userInfo.addObject("userId", userId);
        // A new entry gets both times from MRGS.timeUnix at creation; later logins with the same
        // id update only loginTime.
        userInfo.addObject("loginTime", MRGS.timeUnix());
        userInfo.addObject("registerTime", MRGS.timeUnix());

        return userInfo;
    }

    /**
     * Serializes the map with MRGSArchive, encodes it with the key that loadUserInfo decodes with,
     * and writes it to getUserInfoPath; any exception is logged and reported as false.
     */
    synchronized boolean saveUsersInfo(Optional usersInfo) {
        if (!usersInfo.isPresent()) {
            MRGSLog.error("can`t save, usersInfo is null");
            return false;
        }
        try {
            byte[] data = MRGSArchive.archiveWithObject((MRGSMap) usersInfo.get()).encodeObject();
            data = MRGS.encode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
            return MRGSFileManager.writeFile(data, getUserInfoPath());
        } catch (Exception e) {
            MRGSLog.error("can`t save, usersInfo is null " + e.getMessage(), e);
            return false;
        }
    }

    private void sendUserInfo(MRGSMap userInfo) {
        MRGSLog.function();

        MRGSMap body = new MRGSMap();
        MRGSMap record = new MRGSMap();
        // The record pairs a GET part naming the action with a POST part carrying the data;
        // markUserAsCheater and sendUserJsonData build the same shape.
        MRGSMap headers = new MRGSMap("action", "userLogin");

        body.addObject("user", userInfo);
        record.addObject("GET", headers);
        record.addObject("POST", body);

        MRGSTransferManager.addToSendingBuffer(record);
        // Server data is reloaded after each queued login.
        MRGSServerData.getInstance().loadData();
    }

    @Override
    public MRGSUser getCurrentUser() {
        final MRGSMap map = (MRGSMap) getCurrentUserInfoOptional().orElse(null);
        if (map == null) {
            MRGSLog.d("MRGSUsers#getCurrentUser user is null");
            return null;
        } else {
            return MRGSUserImpl.from(map);
        }
    }

    /**
     * Double-checked so concurrent first reads load the file once; while the result stays empty,
     * each later read tries the file again.
     */
    private Optional getCurrentUserInfoOptional() {
        if (!currentUserInfo.isPresent()) {
            synchronized (this) {
                if (!currentUserInfo.isPresent()) {
                    currentUserInfo = loadUserInfo();
                }
            }
        }
        return currentUserInfo;
    }

    /**
     * Returns empty when the file is missing, when decoding yields null, or when any step throws;
     * errors are logged, not rethrown.
     */
    Optional loadUserInfo() {
        try {
            byte[] data = MRGSFileManager.readFile(getUserInfoPath());
            if (data == null) {
                return Optional.empty();
            }

            data = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
            if (data != null) {
                // ofNullable turns an archive that decodes to null into an empty result.
                return Optional.ofNullable((MRGSMap) MRGSArchive.archiveWithData(data).decodeObject());
            }
        } catch (Exception e) {
            MRGSLog.error("MRGSUsers loadUsersInfo error decoding userinfo", e);
        }
        return Optional.empty();
    }

    @Override
    public void logoutCurrentUser() {
        synchronized (this) {
            nickname = null;
            currentUserInfo = Optional.empty();
            // Deleting the file stops getCurrentUserInfoOptional from reloading the old user on
            // the next read; the delete result is ignored.
            resetUserInfo();
            MRGSUsersKt.notifyUserChanged(null);
        }
    }

    private boolean resetUserInfo() {
        return new File(getUserInfoPath()).delete();
    }

    @Override
    public String generateUserIdentifier() {
        // Hashes a random UUID string, so each call yields a new identifier unrelated to the
        // stored user.
        return MRGS.md5(UUID.randomUUID().toString());
    }

    @Override
    public void markUserAsCheater(int want, int have) {
        markUserAsCheater(want, have, null);
    }

    @Override
    public void markUserAsCheater(int want, int have, String comment) {
        MRGSMap req = new MRGSMap();

        MRGSMap body = new MRGSMap();
        body.addObject("want", want);
        body.addObject("have", have);
        // When comment is null the field is left out entirely; the two-argument overload relies on
        // this.
        if (comment != null) {
            body.addObject("comment", comment);
        }

        req.put("GET", new MRGSMap("action", "userCheater"));
        req.put("POST", new MRGSMap("params", body));

        MRGSTransferManager.addToSendingBuffer(req);
    }

    @Override
    public void sendUserJsonData(String jsonData) {
        // Empty or null data is dropped silently.
        if (MRGSStringUtils.isEmpty(jsonData)) {
            return;
        }

        MRGSMap req = new MRGSMap();

        MRGSMap bBody = new MRGSMap();
        // With no user known, the id is sent as an empty string.
        bBody.addObject("userId", getCurrentUserIdOptional().orElse(""));
        bBody.addObject("jsonDada", jsonData);

        req.put("GET", new MRGSMap("action", "userJsonData"));
        req.put("POST", bBody);

        MRGSTransferManager.addToSendingBuffer(req);
    }

    @Override
    public void setEmail(String email) {
        if (MRGSStringUtils.isEmpty(email)) {
            return;
        }
        // Calling getCurrentUserId may load the stored user from disk first. Locks on this, as
        // setUserId does, so a login cannot take the pending e-mail between the check and the save.
        synchronized (this) {
            if (MRGSStringUtils.isNotEmpty(getCurrentUserId())) {
                sendEmail(email);
            } else {
                MRGSLog.vp("User email saved to send after login");
                currentEmail = email;
            }
        }
    }

    /**
     * Save, load and delete all use this path, so all three touch the same file.
     */
    String getUserInfoPath() {
        return MRGSFileManager.getPastboardPath() + "mrgsuser.properties";
    }

    private void sendEmail(final String email) {
        if (MRGSStringUtils.isEmpty(email)) {
            return;
        }

        MRGSLog.vp("Sending user email");
        // The OpenUDID arrives through a callback, so the user id is read when the callback runs,
        // not when sendEmail was called.
        MRGSDevice.getInstance().getOpenUDID(openUdid -> {
            try {
                JSONObject json = new JSONObject();
                json.put("email", email);
                json.put("userId", getCurrentUserId());
                json.put("deviceId", openUdid);

                // The endpoint is built from the service host plus the application id and the
                // email/add/ path. The JSON body goes through TransferManager rather than the
                // MRGSTransferManager record buffer.
                String host = ((MRGServiceImpl) MRGService.getInstance()).getHost().makeEndpoint(MRGSApplication.getInstance().getAppId(), "email/add/");
                TransferManager.addRequestToBuffer(new HttpRequest.Builder().url(host).post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, json.toString())).build());
            } catch (JSONException e) {
                MRGSLog.d("MRGSUsers can't send email: " + e.getMessage());
            }
        });
    }

}
