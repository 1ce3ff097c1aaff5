/*
 * Builds the MRGSError values used by authentication, each pairing an MRGSAuthenticationError code
 * with either its description or a given message.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthenticationError;

public abstract class AuthErrors {

    public static MRGSError canceled() {
        return new MRGSError(
            MRGSAuthenticationError.USER_CANCELED.code,
            MRGSAuthenticationError.USER_CANCELED.description
        );
    }

    public static MRGSError notLoggedIn() {
        return new MRGSError(
            MRGSAuthenticationError.NOT_LOGGED_IN.code,
            MRGSAuthenticationError.NOT_LOGGED_IN.description
        );
    }

    public static MRGSError noInternetConnection() {
        return new MRGSError(
            MRGSAuthenticationError.NO_CONNECTION.code,
            MRGSAuthenticationError.NO_CONNECTION.description
        );
    }

    public static MRGSError notSupported(String message) {
        return new MRGSError(MRGSAuthenticationError.NOT_AVAILABLE.code, message);
    }

    /**
     * A null response becomes an empty message, so the error always carries a string.
     */
    public static MRGSError apiError(String response) {
        return new MRGSError(
            MRGSAuthenticationError.API_ERROR.code,
            response == null ? "" : response
        );
    }

    /**
     * Shares the NO_CONNECTION code with noInternetConnection and differs only in its message, so
     * callers that match on the code alone cannot tell the two apart.
     */
    public static MRGSError timeoutError() {
        return new MRGSError(
            MRGSAuthenticationError.NO_CONNECTION.code,
            "Timeout error."
        );
    }
}
