package games.my.mrgs.internal.api;

import javax.net.ssl.SSLSocketFactory;

/**
 * Each interceptor either answers itself or passes the request on through chain.proceed.
 */
public interface Interceptor {

    /**
     * Produces an HTTP response from an HTTP request.
     */
    HttpResponse intercept(Chain chain);

    /**
     * Carries the request and the per-call settings along the interceptor chain.
     */
    interface Chain {
        /** Returns the request for {@code chain}. */
        HttpRequest request();

        /**
         * Proceeds to the next interceptor in the chain and returns the HTTP response for {@code
         * request}.
         */
        HttpResponse proceed(HttpRequest request);

        /** Returns the connect timeout (in milliseconds). */
        int connectTimeoutMillis();

        /** Returns the read timeout (in milliseconds). */
        int readTimeoutMillis();

        /** Returns the request timeout (in milliseconds). */
        int requestTimeoutMillis();

        /** Returns the socket factory for connections made with this chain. */
        SSLSocketFactory sslSocketFactory();
    }
}
