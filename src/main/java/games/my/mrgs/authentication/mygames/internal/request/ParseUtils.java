/*
 * Turns a "user" map from a mygamesauth reply into an MRGSUser with the My.Games social id. It
 * reads user_id and the nested profile_fields map, then hands name, gender and birthday to the
 * helpers, which turn missing or odd values into fixed strings. RefreshTokenRequest and
 * UserRequest both call parseUser.
 */
package games.my.mrgs.authentication.mygames.internal.request;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.utils.MRGSStringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

abstract class ParseUtils {

    @NonNull
    public static MRGSUser parseUser(@NonNull MRGSMap userData) {
        // String.valueOf accepts a numeric or a string id, so 42 becomes "42". A missing user_id
        // becomes "-1".
        final String id = String.valueOf(userData.get("user_id", "-1"));
        // A missing profile_fields gives an empty map, so every field below falls back to its
        // default.
        final MRGSMap profileFields = (MRGSMap) userData.get("profile_fields", new MRGSMap());

        return AuthUser.builder(id, MRGSMyGames.SOCIAL_ID)
                .withNickName((String) profileFields.get("nickname", ""))
                .withFirstName((String) profileFields.get("first_name", ""))
                .withLastName((String) profileFields.get("last_name", ""))
                .withFullName(parseFullName(profileFields))
                .withGender(parseGender(profileFields))
                .withBirthDate(parseBirthday(profileFields))
                .build();
    }

    /**
     * The names are joined only when both are non-empty: "Ann" and "Lee" give "Ann Lee", while
     * "Ann" and "" give "".
     */
    private static String parseFullName(@NonNull MRGSMap profileFields) {
        final String firstName = (String) profileFields.get("first_name", "");
        final String lastName = (String) profileFields.get("last_name", "");
        if (MRGSStringUtils.isNotEmpty(firstName) && MRGSStringUtils.isNotEmpty(lastName)) {
            return firstName + " " + lastName;
        }
        return "";
    }

    /**
     * Changes yyyy-MM-dd to dd.MM.yyyy, so "1990-05-17" becomes "17.05.1990". A missing, empty,
     * "0000-00-00" or unparseable value gives "".
     */
    private static String parseBirthday(@NonNull MRGSMap profileFields) {
        String birthday = (String) profileFields.get("birthday", null);
        if (MRGSStringUtils.isEmpty(birthday) || birthday.equals("0000-00-00")) {
            return "";
        }
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        String dateString = "";
        try {
            Date date = fmt.parse(birthday);
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
            if (date != null) {
                dateString = format.format(date);
            }
        } catch (Exception e) {
            MRGSLog.error("ParseUtils#parseBirthday failed: " + e);
        }
        return dateString;
    }

    /**
     * A missing gender defaults to "u", which gives "unknown". "m" gives "male", and any other
     * value, such as "x", gives "female".
     */
    private static String parseGender(@NonNull MRGSMap profileFields) {
        String gender = (String) profileFields.get("gender", "u");
        if (gender.equals("m")) {
            return "male";
        } else if (gender.equals("u")) {
            return "unknown";
        } else {
            return "female";
        }
    }

}
