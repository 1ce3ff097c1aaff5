/*
 * Keeps one signed-in user in a single file under the auth path. save marshals the user to bytes,
 * passes them through MRGS.encode with the bytes of encryptString and writes the file. load reads
 * the file, runs MRGS.decode with the same key bytes and unmarshals through AuthUser.CREATOR. save
 * and load must share the encryptString and file name for load to read back what save wrote. After
 * clear deletes the file, load returns empty.
 */
package games.my.mrgs.authentication.mygames.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSParcelableUtil;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;

final class UserStorage {

    @NonNull
    private final String encryptString;
    @NonNull
    private final String fileName;

    /**
     * This is the only way to create an instance, so every My.Games storage object reads and
     * writes the same "mygames.user.dat" file.
     */
    public static UserStorage createMyGamesStorage(@NonNull String encryptString) {
        return new UserStorage(encryptString, "mygames.user.dat");
    }

    private UserStorage(@NonNull String encryptString, @NonNull String fileName) {
        this.encryptString = encryptString;
        this.fileName = fileName;
    }

    public void save(@NonNull MRGSUser user) {
        byte[] data = MRGS.encode(MRGSParcelableUtil.marshall(user), encryptString.getBytes());
        MRGSFileManager.writeFile(data, getUserFile());
    }

    /**
     * Returns empty when the file can't be read, when decode returns null, or when unmarshalling
     * throws. A stored user without a social id comes back rebuilt by fixMissedSocialType.
     */
    public Optional<MRGSUser> load() {
        byte[] data = MRGSFileManager.readFile(getUserFile());
        if (data == null) {
            return Optional.empty();
        }

        byte[] decodedData = MRGS.decode(data, encryptString.getBytes(), false);
        if (decodedData == null) {
            MRGSLog.error("UserStorage can not decode user");
            return Optional.empty();
        }

        try {
            // ofNullable is needed because fixMissedSocialType passes a null unmarshalled user
            // straight through.
            return Optional.ofNullable(fixMissedSocialType(MRGSParcelableUtil.unmarshall(decodedData, AuthUser.CREATOR)));
        } catch (Exception e) {
            MRGSLog.error(e);
        }
        return Optional.empty();
    }

    // Users saved without a social id are rebuilt as My.Games users.
    private MRGSUser fixMissedSocialType(MRGSUser user) {
        if (user == null) {
            return null;
        }
        if (MRGSStringUtils.isNotEmpty(user.getSocialId())) {
            return user;
        }
        // Only the fields listed here are copied onto the new user with MRGSMyGames.SOCIAL_ID; any
        // other data on the stored user is not carried over.
        return AuthUser.builder(user.getUserId(), MRGSMyGames.SOCIAL_ID)
                .withNickName(user.getNickName())
                .withFirstName(user.getFirstName())
                .withLastName(user.getLastName())
                .withMiddleName(user.getMiddleName())
                .withFullName(user.getFullName())
                .withBirthDate(user.getBirthDate())
                .withGender(user.getGender())
                .build();
    }

    public void clear() {
        // The boolean from delete is ignored, so a missing file or a failed delete gives no
        // signal.
        getUserFile().delete();
    }

    /**
     * The path is resolved from MRGSFileManager.getAuthPath() on every call, so save, load and
     * clear all follow its current value.
     */
    private File getUserFile() {
        final File authPath = new File(MRGSFileManager.getAuthPath());
        return new File(authPath, fileName);
    }
}
