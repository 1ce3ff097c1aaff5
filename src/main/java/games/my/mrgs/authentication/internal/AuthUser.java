/*
 * Immutable user profile exposed as MRGSUser, created through Builder or restored from a Parcel.
 * Builder checks both ids and turns every null text field into an empty string, so the NonNull
 * getters hold for built instances. writeToParcel writes ten fields in a fixed order, and the
 * Parcel constructor reads them back in the same order. socialId is not among those fields, so a
 * restored user has an empty social id. Equality and hashing use userId alone.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * The {@link MRGSUser} data container.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class AuthUser implements MRGSUser {

    /**
     * Typed as a Creator of MRGSUser so restored objects come back as the interface. It delegates
     * to the private Parcel constructor.
     */
    public static final Parcelable.Creator<MRGSUser> CREATOR = new Parcelable.Creator<MRGSUser>() {
        public MRGSUser createFromParcel(Parcel in) {
            return new AuthUser(in);
        }

        public MRGSUser[] newArray(int size) {
            return new MRGSUser[size];
        }
    };

    private final String socialId;

    private final String userId;

    private final String nickName;

    private final String firstName;

    private final String lastName;

    private final String middleName;

    private final String fullName;

    private final String birthDate;

    private final String gender;

    private final String avatarUrl;

    private final String location;

    private AuthUser(@NonNull Builder builder) {
        this.userId = builder.userId;
        this.nickName = builder.nickName;
        this.firstName = builder.firstName;
        this.lastName = builder.lastName;
        this.middleName = builder.middleName;
        this.fullName = builder.fullName;
        this.birthDate = builder.birthDate;
        this.gender = builder.gender;
        this.avatarUrl = builder.avatarUrl;
        this.location = builder.location;
        this.socialId = builder.socialId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side shifts
     * every later field; for example, fullName would land in firstName. Values are kept as read,
     * with no empty-string substitution.
     */
    private AuthUser(Parcel in) {
        this.userId = in.readString();
        this.nickName = in.readString();
        this.fullName = in.readString();
        this.firstName = in.readString();
        this.lastName = in.readString();
        this.middleName = in.readString();
        this.birthDate = in.readString();
        this.location = in.readString();
        this.gender = in.readString();
        this.avatarUrl = in.readString();
        this.socialId = "";
    }

    @NonNull
    public static Builder builder(@NonNull String userId, @NonNull String socialId) {
        return new Builder(userId, socialId);
    }

    @NonNull
    @Override
    public String getUserId() {
        return userId;
    }

    @NonNull
    @Override
    public String getNickName() {
        return nickName;
    }

    @NonNull
    @Override
    public String getFirstName() {
        return firstName;
    }

    @NonNull
    @Override
    public String getLastName() {
        return lastName;
    }

    @NonNull
    @Override
    public String getMiddleName() {
        return middleName;
    }

    @NonNull
    @Override
    public String getFullName() {
        return fullName;
    }

    /**
     * Returns the first non-empty source in this order: fullName, then firstName and lastName
     * joined by a space, then firstName alone, then nickName, and otherwise the literal fallback.
     * For example, an empty fullName with firstName Ann and lastName Lee gives "Ann Lee". If only
     * nickName is set, the nickname is returned.
     */
    @NonNull
    @Override
    public String getDisplayName() {
        if (MRGSStringUtils.isNotEmpty(fullName)) {
            return fullName;
        }
        if (MRGSStringUtils.isNotEmpty(firstName)) {
            if (MRGSStringUtils.isNotEmpty(lastName)) {
                return firstName + " " + lastName;
            }

            return firstName;
        }
        if (MRGSStringUtils.isNotEmpty(nickName)) {
            return nickName;
        }
        return "No Name";
    }

    @NonNull
    @Override
    public String getBirthDate() {
        return birthDate;
    }

    @NonNull
    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @NonNull
    @Override
    public String getLocation() {
        return location;
    }

    @NonNull
    @Override
    public String getGender() {
        return gender;
    }

    @NonNull
    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userId);
        dest.writeString(this.nickName);
        dest.writeString(this.fullName);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(this.middleName);
        dest.writeString(this.birthDate);
        dest.writeString(this.location);
        dest.writeString(this.gender);
        dest.writeString(this.avatarUrl);
    }

    /**
     * Two users with the same userId are equal regardless of socialId or any other field, and
     * hashCode agrees. A user restored from a parcel therefore equals its source even though its
     * socialId is empty.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AuthUser mrgsUser = (AuthUser) o;

        return userId.equals(mrgsUser.userId);

    }

    @Override
    public int hashCode() {
        return userId.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSUser{" +
            "userId='" + userId + '\'' +
            ", nickName='" + nickName + '\'' +
            ", firstName='" + firstName + '\'' +
            ", lastName='" + lastName + '\'' +
            ", middleName='" + middleName + '\'' +
            ", fullName='" + fullName + '\'' +
            ", birthDate='" + birthDate + '\'' +
            ", gender='" + gender + '\'' +
            ", avatarUrl='" + avatarUrl + '\'' +
            ", location='" + location + '\'' +
            ", socialId=" + socialId +
            '}';
    }

    /**
     * Mutable collector for AuthUser. userId and socialId are fixed at construction; the other
     * fields are set through the with methods and may be left null until build.
     */
    public static final class Builder {

        private final String userId;

        private String nickName;

        private String firstName;

        private String lastName;

        private String middleName;

        private String fullName;

        private String birthDate;

        private String gender;

        private String avatarUrl;

        private String location;

        private final String socialId;

        private Builder(String userId, String socialId) {
            this.userId = userId;
            this.socialId = socialId;
        }

        public Builder withNickName(String nickName) {
            this.nickName = nickName;
            return this;
        }

        public Builder withFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder withLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder withMiddleName(String middleName) {
            this.middleName = middleName;
            return this;
        }

        public Builder withFullName(String fullName) {
            this.fullName = fullName;
            return this;
        }

        public Builder withBirthDate(String birthDate) {
            this.birthDate = birthDate;
            return this;
        }

        public Builder withGender(String gender) {
            this.gender = gender;
            return this;
        }

        /**
         * Rejects an empty userId or socialId through Preconditions before anything else, then
         * replaces each remaining null with an empty string. The replacement writes the builder's
         * own fields, so a reused builder keeps the filled-in values.
         */
        public MRGSUser build() {

            Preconditions.checkStringNotEmpty(userId, "userId cannot be null or empty");
            Preconditions.checkStringNotEmpty(socialId, "socialId cannot be null");

            if (nickName == null) nickName = "";
            if (firstName == null) firstName = "";
            if (lastName == null) lastName = "";
            if (middleName == null) middleName = "";
            if (fullName == null) fullName = "";
            if (birthDate == null) birthDate = "";
            if (gender == null) gender = "";
            if (avatarUrl == null) avatarUrl = "";
            if (location == null) location = "";

            return new AuthUser(this);
        }
    }

}
