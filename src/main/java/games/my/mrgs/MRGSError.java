package games.my.mrgs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * A MRGSError object encapsulates information about an error that occurred during making a request to the server.
 */
public class MRGSError implements Parcelable {
	/** Error domain for common errors */
	public static String MRGS_DOMAIN = "games.my.mrgs";

    /**
     * Creates an error in the common {@link #MRGS_DOMAIN} domain.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public MRGSError(int reqErrorCode, String text) {
        this(MRGS_DOMAIN, reqErrorCode, text);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
	public MRGSError(String domain, int errorCode, String text) {
        this.domain = domain;
        this.code = errorCode;
        this.message = text;
        // Every construction is logged at verbose level, so building an error has a logging side
        // effect even if it is never reported.
        MRGSLog.vp("MRGSError " + text);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: domain, code, message. Changing
     * one side without the other corrupts the unparcelled error.
     */
    protected MRGSError(Parcel in) {
        domain = in.readString();
        code = in.readInt();
        message = in.readString();
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Returns the error code.
     *
     * @return the error code
     */
    public int getErrorCode() {
        return code;
    }


    /**
     * To get an error message.
     *
     * @return an error message as string.
     */
    public String getErrorText() {
        return message;
    }

    private final String domain;
    private final int code;
    private final String message;

		public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel in) {
            return new MRGSError(in);
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the Parcel constructor; strings may be null and are written as
        // such.
        out.writeString(domain);
        out.writeInt(code);
        out.writeString(message);
    }

    /**
     * Returns a string that describes the error.
     * @return The string describing the error.
     */
    @Override
    public @NonNull String toString() {
        String s = "MRGSError{" +
                "errorCode=" + code +
                ", errorText='" + message + '\'' +
                ", errorDomain='" + domain + '\'' +
                '}';
        return s;
	}

}
