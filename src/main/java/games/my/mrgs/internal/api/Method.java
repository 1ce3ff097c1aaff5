package games.my.mrgs.internal.api;

/**
 * HTTP request methods; the request queue file stores the ordinal, so the order stays fixed.
 */
public enum Method {
    /**
     * New methods go at the end; a reorder would misread stored requests.
     */
    GET, POST, DELETE
}
