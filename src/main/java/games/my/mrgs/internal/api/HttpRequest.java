/*
 * Holds the parts of an HTTP request: URL, method, media type, headers, optional body, persistence
 * flag and retry configuration, all assembled by Builder. Builder starts as GET with
 * APPLICATION_FORM and an empty header list. method() checks whether a body is present against
 * ApiUtils rules, and build() requires a URL and a media type. newBuilder copies the header list
 * but shares the same Body object. Body is the payload contract, and create wraps a byte range.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.utils.MRGSPair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class HttpRequest {

    final URL url;
    final Method method;
    final MediaType mediaType;
    final List<MRGSPair<String, String>> headers;
    final Body body;
    /**
     * There is no accessor for this field; code in the package reads the field directly.
     */
    final HttpRequestRetry.Configuration retryConfiguration;

    final boolean persistent;

    HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.mediaType = builder.mediaType;
        // The builder's list is stored as is, without a copy.
        this.headers = builder.headers;
        this.body = builder.body;
        this.persistent = builder.persistent;
        this.retryConfiguration = builder.retryConfiguration;
    }

    public URL url() {
        return url;
    }

    public Method method() {
        return method;
    }

    public MediaType mediaType() {
        return mediaType;
    }

    public List<MRGSPair<String, String>> headers() {
        return headers;
    }

    public Body body() {
        return body;
    }

    public boolean persistent() {
        return persistent;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public static class Builder {

        private URL url;
        private Method method;
        private MediaType mediaType;
        private List<MRGSPair<String, String>> headers;
        private Body body;
        private boolean persistent;
        private HttpRequestRetry.Configuration retryConfiguration;

        public Builder() {
            this.method = Method.GET;
            this.mediaType = MediaType.APPLICATION_FORM;
            this.headers = new ArrayList<>();
            this.persistent = false;
            this.retryConfiguration = null;
        }

        Builder(HttpRequest request) {
            this.url = request.url;
            this.method = request.method;
            this.mediaType = request.mediaType;
            // Copied, so headers added to the new builder do not change the original request.
            this.headers = new ArrayList<>(request.headers);
            this.body = request.body;
            this.persistent = request.persistent;
            this.retryConfiguration = request.retryConfiguration;
        }

        public Builder url(String url) {
            if (url == null) {
                throw new NullPointerException("url == null");
            }

            try {
                // URI.create throws IllegalArgumentException for bad syntax; toURL throws
                // MalformedURLException, for example for a URI with no scheme, which the catch
                // turns into an IllegalArgumentException.
                URI uri = URI.create(url);
                return url(uri.toURL());
            } catch (IOException e) {
                throw new IllegalArgumentException(e.getMessage(), e.getCause());
            }
        }

        public Builder url(URL url) {
            if (url == null) {
                throw new NullPointerException("url == null");
            }
            this.url = url;
            return this;
        }

        public Builder addHeader(String key, String value) {
            // Duplicates are allowed and kept in insertion order; CallServerInterceptor adds each
            // pair without replacing earlier values.
            headers.add(new MRGSPair<String, String>(key, value));
            return this;
        }

        public Builder get() {
            // Switching to GET also clears any body set earlier.
            return method(Method.GET, null);
        }

        public Builder post(Body body) {
            return method(Method.POST, body);
        }

        /**
         * Sets the method to the argument {@code method} with optional request {@code body}.
         * See {@link ApiUtils#permitsRequestBody} and {@link ApiUtils#requiresRequestBody}
         */
        public Builder method(Method method, Body body) {
            if (method == null) {
                throw new NullPointerException("method == null");
            }
            // Rejects a method whose string form is empty.
            if (method.toString().length() == 0) {
                throw new IllegalArgumentException("method.length() == 0");
            }
            // Both rules come from ApiUtils, which is called with the method's string form; for
            // example, post(null) fails if ApiUtils says POST requires a body.
            if (body != null && !ApiUtils.permitsRequestBody(method.toString())) {
                throw new IllegalArgumentException("method " + method + " must not have a request body.");
            }
            if (body == null && ApiUtils.requiresRequestBody(method.toString())) {
                throw new IllegalArgumentException("method " + method + " must have a request body.");
            }
            this.method = method;
            this.body = body;
            return this;
        }

        /**
         * MediaType For Body request
         *
         * @param mediaType MediaType for
         *                  Body request: Content-Type
         *                  Auto override by body content type if body type defined
         */
        public Builder mediaType(MediaType mediaType) {
            // A null here is accepted but makes build() throw.
            this.mediaType = mediaType;
            return this;
        }

        public Builder persistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        public Builder retryConfiguration(HttpRequestRetry.Configuration retryConfiguration) {
            this.retryConfiguration = retryConfiguration;
            return this;
        }

        public HttpRequest build() {
            if (url == null) throw new IllegalStateException("url == null");
            if (mediaType == null) throw new IllegalStateException("MediaType == null");
            return new HttpRequest(this);
        }
    }

    public static abstract class Body {

        public abstract MediaType contentType();

        /**
         * Returns the number of bytes that will be written to {@code out} in a call to {@link #writeTo},
         * or -1 if that count is unknown.
         */
        public abstract long contentLength();

        public abstract void writeTo(OutputStream sink);

        public static Body create(final MediaType contentType, String content) {
            // Encoded as UTF-8, so "é" becomes 2 bytes and contentLength reports 2.
            Charset charset = Charset.forName("utf-8");
            byte[] bytes = content.getBytes(charset);
            return create(contentType, bytes);
        }

        public static Body create(final MediaType contentType, byte[] content) {
            return create(contentType, content, 0, content.length);
        }

        public static Body create(final MediaType contentType, final byte[] content,
                                  final int offset, final int byteCount) {
            if (content == null) throw new NullPointerException("content == null");
            // Rejects an offset or count that ApiUtils finds out of range for the array length
            // before any Body exists.
            ApiUtils.checkOffsetAndCount(content.length, offset, byteCount);
            // The array is captured as passed, so later changes to it change what writeTo sends.
            return new Body() {
                @Override
                public MediaType contentType() {
                    return contentType;
                }

                @Override
                public long contentLength() {
                    // Reports byteCount, not the array length; for example, offset 2 and count 3
                    // in a 10-byte array reports 3.
                    return byteCount;
                }

                @Override
                public void writeTo(OutputStream sink) {
                    try {
                        // Each call writes the same slice again, which lets the logging
                        // interceptor and the sender both write the body.
                        sink.write(content, offset, byteCount);
                    } catch (Throwable e) {
                        throw rethrow(e);
                    }
                }
            };
        }

        private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T)t;
        }
    }
}
