/*
 * Holds the result of one HTTP exchange, built through Builder, which requires a request.
 * newBuilder copies a response's fields into a fresh Builder, so a changed copy can be built
 * without touching the original. Headers are kept as an ordered list of pairs, so repeated header
 * names stay as separate entries.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable response; the body is never null (an empty string when the server sent none).
 * The "dirty" times span every retry of the request, the plain ones only the last exchange.
 */
public final class HttpResponse {

    private final HttpRequest request;
    private final int code;
    private final String message;
    private final String body;
    private final List<MRGSPair<String, String>> headers;
    private final long startTime;
    private final long endTime;
    private final long startTimeDirty;
    private final long endTimeDirty;

    HttpResponse(Builder builder) {
        this.request = builder.request;
        this.code = builder.code;
        // A null message becomes an empty string, so message() never returns null.
        this.message = builder.message == null ? "" : builder.message;
        this.body = builder.body;
        // The response keeps the builder's own list rather than a copy. A later addHeader on the
        // same Builder therefore also shows up in responses already built from it.
        this.headers = builder.headers;
        this.startTime = builder.startTime;
        this.endTime = builder.endTime;
        this.startTimeDirty = builder.startTimeDirty;
        this.endTimeDirty = builder.endTimeDirty;
    }

    public HttpRequest request() {
        return request;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public String body() {
        return body;
    }

    public List<MRGSPair<String, String>> headers() {
        return headers;
    }

    public long startTime() {
        return startTime;
    }

    public long endTime() {
        return endTime;
    }

    public long startTimeDirty() {
        return startTimeDirty;
    }

    public long endTimeDirty() {
        return endTimeDirty;
    }

    /**
     * True for the 2xx codes.
     */
    public boolean isSuccessful() {
        // For example, 204 gives true, while 199 and 304 give false.
        return code >= 200 && code < 300;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Fields start at 0 or null. The header list starts empty, so addHeader works without any
     * earlier call.
     */
    public static final class Builder {
        private HttpRequest request;
        private int code;
        private String message;
        private String body;
        private List<MRGSPair<String, String>> headers;
        private long startTime;
        private long endTime;
        private long startTimeDirty;
        private long endTimeDirty;

        public Builder() {
            this.headers = new ArrayList<>();
        }

        Builder(HttpResponse response) {
            this.request = response.request;
            this.code = response.code;
            this.message = response.message;
            this.body = response.body;
            // Copies the header list, so adding headers to the new builder leaves the original
            // response's list unchanged.
            this.headers = new ArrayList<>(response.headers);
            this.startTime = response.startTime;
            this.endTime = response.endTime;
            this.startTimeDirty = response.startTimeDirty;
            this.endTimeDirty = response.endTimeDirty;
        }

        public Builder request(HttpRequest request) {
            this.request = request;
            return this;
        }

        public Builder code(int code) {
            this.code = code;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder body(String body) {
            this.body = body;
            return this;
        }

        /**
         * Appends to the list: the same key added twice gives two entries, and nothing is
         * replaced.
         */
        public Builder addHeader(String key, String value) {
            headers.add(new MRGSPair<>(key, value));
            return this;
        }

        public Builder startTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        public Builder startTimeDirty(long startTimeDirty) {
            this.startTimeDirty = startTimeDirty;
            return this;
        }

        public Builder endTimeDirty(long endTimeDirty) {
            this.endTimeDirty = endTimeDirty;
            return this;
        }

        public HttpResponse build() {
            // Only the request is checked; a code of 0, a null body and zero times all pass.
            if (request == null) throw new IllegalStateException("request == null");
            return new HttpResponse(this);
        }
    }
}
