/*
 * Walks a list of interceptors one position at a time. Each proceed hands the interceptor at index
 * a new ChainImpl that points at index + 1 and carries the same call, timeouts and SSL factory,
 * together with the request as passed, which may have been rewritten. Instances are never
 * modified, so each interceptor sees its own position. The last interceptor must build the
 * response itself, because proceeding past the end throws.
 */
package games.my.mrgs.internal.api;

import java.util.List;

import javax.net.ssl.SSLSocketFactory;

public final class ChainImpl implements Interceptor.Chain {

    private final HttpRequest request;
    private final Call call;
    /**
     * Position of the interceptor that the next proceed call invokes.
     */
    private final int index;
    /**
     * Raw list; each element is cast to Interceptor when it is used.
     */
    private final List interceptors;
    private final SSLSocketFactory sslSocketFactory;
    private final int connectTimeout;
    private final int readTimeout;
    private final int requestTimeout;

    public ChainImpl(HttpRequest request,
                     Call call,
                     List interceptors,
                     SSLSocketFactory sslSocketFactory,
                     int connectTimeout,
                     int readTimeout,
                     int requestTimeout,
                     int index) {
        this.request = request;
        this.call = call;
        this.sslSocketFactory = sslSocketFactory;
        this.interceptors = interceptors;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.requestTimeout = requestTimeout;
        this.index = index;
    }

    @Override public HttpRequest request() {
        return request;
    }

    @Override
    public int connectTimeoutMillis() {
        return connectTimeout;
    }

    @Override
    public int readTimeoutMillis() {
        return readTimeout;
    }

    @Override
    public int requestTimeoutMillis() {
        return requestTimeout;
    }

    @Override
    public SSLSocketFactory sslSocketFactory() {
        return sslSocketFactory;
    }

    @Override public HttpResponse proceed(HttpRequest request) {
        // For example, with two interceptors, a chain at index 2 has nothing left to call.
        if (index >= interceptors.size()) {
            throw new IndexOutOfBoundsException();
        }

        // Call the next interceptor in the chain.
        ChainImpl next = new ChainImpl(request, call, interceptors, sslSocketFactory,
                connectTimeout, readTimeout, requestTimeout, index + 1);
        // The interceptor at this index receives the chain for index + 1, so its own proceed
        // reaches the following interceptor.
        Interceptor interceptor = (Interceptor) interceptors.get(index);
        HttpResponse response = interceptor.intercept(next);

        // Both checks run after the interceptor returns, so every response that leaves proceed has
        // a non-null body.
        if (response == null) {
            throw new NullPointerException("interceptor " + interceptor + " returned null");
        }

        if (response.body() == null) {
            throw new IllegalStateException(
                    "interceptor " + interceptor + " returned a response with no body");
        }

        return response;
    }
}
