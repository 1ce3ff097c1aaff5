/*
 * Holds an immutable sign-in token that is built through its Builder and carried across a Parcel.
 * Values go into the Builder, and build copies them into final fields. writeToParcel writes social
 * id, access token, secret, expiry, scopes and the optional params as JSON text, in a fixed order
 * that CREATOR reads back before rebuilding the token through the Builder. The Builder copies the
 * scope list and the params map it is given, so later changes made by the caller do not reach the
 * token.
 */
package games.my.mrgs.authentication.internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSAccessToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link MRGSAccessToken} data container; it crosses the login's result receiver as a parcel.
 */
public final class AuthToken implements MRGSAccessToken {

    public static final Parcelable.Creator<AuthToken> CREATOR = new Parcelable.Creator<AuthToken>() {
        public AuthToken createFromParcel(Parcel in) {
            // Reads must follow the order of writeToParcel exactly; a mismatch shifts every later
            // field.
            Builder builder = builder(in.readString())
                .withAccessToken(in.readString())
                .withTokenSecret(in.readString())
                .withExpirationDate(in.readLong())
                .withGrantedScopes(in.createStringArrayList());
            // A params string that is not valid JSON becomes an empty object instead of failing
            // the whole token.
            try {
                builder.optionalParams = new JSONObject(in.readString());
            } catch (JSONException e) {
                builder.optionalParams = new JSONObject();
            }
            return builder.build();
        }

        public AuthToken[] newArray(int size) {
            return new AuthToken[size];
        }
    };

    private final String socialId;
    private final String accessToken;
    private final String tokenSecret;
    private final long expirationDate;
    private final List<String> grantedScopes;
    private final JSONObject optionalParams;

    private AuthToken(Builder builder) {
        socialId = builder.socialId;
        accessToken = builder.accessToken;
        tokenSecret = builder.tokenSecret;
        expirationDate = builder.expirationDate;
        grantedScopes = builder.grantedScopes;
        optionalParams = builder.optionalParams;
    }

    /**
     * Only the social id is required; the other values default to null, 0 and empty.
     */
    public static Builder builder(@NonNull String socialId) {
        return new Builder(socialId);
    }

    @NonNull
    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getTokenSecret() {
        return tokenSecret;
    }

    @Override
    public long getExpirationDate() {
        return expirationDate;
    }

    @NonNull
    @Override
    public List<String> getGrantedScopes() {
        return grantedScopes;
    }

    @NonNull
    @Override
    public JSONObject optionalParams() {
        return optionalParams;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(socialId);
        dest.writeString(accessToken);
        dest.writeString(tokenSecret);
        dest.writeLong(expirationDate);
        dest.writeStringList(grantedScopes);
        // Written as JSON text because JSONObject is not Parcelable; CREATOR parses it back.
        dest.writeString(optionalParams.toString());
    }

    @NonNull
    @Override
    public String toString() {
        // Leaves out the access token, the secret and the params, so printing or logging a token
        // shows none of them.
        return "AuthToken{socialId=" + socialId + ", expirationDate=" + expirationDate + ", grantedScopes=" + grantedScopes + '}';
    }

    public static final class Builder {
        private final String socialId;
        private String accessToken;
        private String tokenSecret;
        private long expirationDate;
        /**
         * Both start empty, so a token built without scopes or params still returns non-null from
         * the NonNull getters.
         */
        private List<String> grantedScopes = new ArrayList<>();
        private JSONObject optionalParams = new JSONObject();

        private Builder(String socialId) {
            this.socialId = socialId;
        }

        public Builder withAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder withTokenSecret(String tokenSecret) {
            this.tokenSecret = tokenSecret;
            return this;
        }

        public Builder withExpirationDate(long expirationDate) {
            this.expirationDate = expirationDate;
            return this;
        }

        public Builder withGrantedScopes(@Nullable List<String> grantedScopes) {
            // A null list becomes an empty one; otherwise its items are copied into a new list.
            this.grantedScopes = grantedScopes == null ? new ArrayList<>() : new ArrayList<>(grantedScopes);
            return this;
        }

        public Builder withOptionalParams(@Nullable Map<String, Object> optionalParams) {
            // The map's entries go into a new JSONObject, and a null map gives an empty one.
            this.optionalParams = optionalParams == null ? new JSONObject() : new JSONObject(optionalParams);
            return this;
        }

        public AuthToken build() {
            return new AuthToken(this);
        }
    }
}
