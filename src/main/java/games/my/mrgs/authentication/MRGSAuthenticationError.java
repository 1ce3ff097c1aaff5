package games.my.mrgs.authentication;

/**
 * The error codes of authentication; none equals an HTTP status, which errors of a failed request
 * carry as their code.
 */
public enum MRGSAuthenticationError {
    /**
     * Codes 1..5 are below every HTTP status (100 and up), so a local error never collides with a
     * request's status.
     */
    USER_CANCELED(1, "User canceled."),
    NOT_LOGGED_IN(2, "User is not logged in."),
    NO_CONNECTION(3, "No internet connection."),
    NOT_AVAILABLE(4, "Not available."),
    API_ERROR(5, "API error.");

    public final int code;
    public final String description;

    MRGSAuthenticationError(int code, String description) {
        this.code = code;
        this.description = description;
    }
}
