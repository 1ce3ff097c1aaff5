package games.my.mrgs.authentication;

import android.os.Parcelable;

/**
 * A signed-in user's profile as the sign-in service gives it.
 */
public interface MRGSUser extends Parcelable {

    String getUserId();

    String getNickName();

    String getFirstName();

    String getLastName();

    String getMiddleName();

    String getFullName();

    String getDisplayName();

    String getBirthDate();

    String getAvatarUrl();

    String getLocation();

    String getGender();

    String getSocialId();
}
