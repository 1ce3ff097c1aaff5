package games.my.mrgs.internal.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

/**
 * Holds one HTTP client configuration: timeouts, a dispatcher, an optional socket factory and an
 * ordered interceptor list. A Builder fills these in, and the client only exposes them. newCall
 * binds a request to this client in a CallImpl, which reads the settings through these accessors.
 */
public class RestClient {
    private final int connectTimeout;
    private final int readTimeout;
    private final int requestTimeout;
    private final Dispatcher dispatcher;
    private final SSLSocketFactory sslSocketFactory;
    private final List<Interceptor> interceptors;

    public int connectTimeoutMillis() {
        return connectTimeout;
    }

    public int readTimeoutMillis() {
        return readTimeout;
    }

    public int getRequestTimeout() {
        return requestTimeout;
    }

    public List<Interceptor> interceptors() {
        return interceptors;
    }

    Dispatcher dispatcher() {
        return dispatcher;
    }

    public Call newCall(HttpRequest request) {
        return new CallImpl(this, request);
    }

    public SSLSocketFactory sslSocketFactory() {
        return sslSocketFactory;
    }

    RestClient(Builder builder) {
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        this.requestTimeout = builder.requestTimeout;
        this.dispatcher = builder.dispatcher;
        this.sslSocketFactory = builder.sslSocketFactory;
        // unmodifiableList wraps the builder's own list rather than copying it. Interceptors added
        // to the same Builder after build() therefore still show up in this client.
        this.interceptors = Collections.unmodifiableList(builder.interceptors);
    }

    public static final class Builder {
        /**
         * Defaults are 10000 for the connect and read timeouts and 0 for the request timeout. The
         * accessors report these values as milliseconds.
         */
        int connectTimeout = 10000;
        int readTimeout = 10_000;
        int requestTimeout = 0;
        final Dispatcher dispatcher;
        SSLSocketFactory sslSocketFactory;
        final List<Interceptor> interceptors = new ArrayList<>();

        public Builder() {
            // Each Builder creates its own Dispatcher, so every client built from one Builder
            // shares it, while clients from different Builders do not.
            this.dispatcher = new Dispatcher();
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            // The stored value is whatever ApiUtils.checkTimeout returns for the given duration
            // and unit.
            connectTimeout = ApiUtils.checkTimeout("connectTimeout", timeout, unit);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            readTimeout = ApiUtils.checkTimeout("readTimeout", timeout, unit);
            return this;
        }

        public Builder requestTimeout(long timeout, TimeUnit unit) {
            requestTimeout = ApiUtils.checkTimeout("readTimeout", timeout, unit);
            return this;
        }

        /**
         * Left null unless set, so sslSocketFactory() may return null.
         */
        public Builder sslSocketFactory(SSLSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
            return this;
        }

        /**
         * A null interceptor is rejected at once rather than failing later, when the chain runs.
         * Interceptors are kept in the order they are added.
         */
        public Builder addInterceptor(Interceptor interceptor) {
            if (interceptor == null) {
                throw new IllegalArgumentException("interceptor == null");
            }
            interceptors.add(interceptor);
            return this;
        }

        public RestClient build() {
            return new RestClient(this);
        }
    }

}
