/*
 * Sends each HttpRequest over a real HttpURLConnection and builds the HttpResponse itself, so it
 * must be the last link of the chain and never calls chain.proceed. intercept runs three steps in
 * order: openConnection applies the chain's timeouts and optional SSL factory, addHeaders copies
 * the request headers and adds Connection: close, and execute chooses a media type by method.
 * performRequest then writes any body, waits for the response code, and reads the headers and body
 * text. Checked exceptions leave through rethrow unchanged, so the Interceptor signature needs no
 * throws clause. The finally block in performRequest disconnects the connection on success and on
 * failure.
 */
package games.my.mrgs.internal.api;

import android.util.Log;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

final class CallServerInterceptor implements Interceptor {
    /**
     * Computed once when the class is loaded, so every multipart request in the process gets the
     * same boundary in its Content-Type.
     */
    private static final String boundary = "mrgsclient-" + System.currentTimeMillis();

    @Override
    public HttpResponse intercept(Chain chain) {
        HttpRequest request = chain.request();
        HttpURLConnection urlConnection = openConnection(chain, request);
        addHeaders(urlConnection, request);
        return execute(urlConnection, chain, request);
    }

    private HttpURLConnection openConnection(Chain chain, HttpRequest request) {
        try {
            int connectTimeout = chain.connectTimeoutMillis();
            int readTimeout = chain.readTimeoutMillis();

            HttpURLConnection urlConnection = (HttpURLConnection) request.url().openConnection();
            // Copies the JVM-wide default for following redirects onto this single connection.
            urlConnection.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
            urlConnection.setConnectTimeout(connectTimeout);
            urlConnection.setReadTimeout(readTimeout);
            urlConnection.setUseCaches(false);
            // setRequestMethod throws ProtocolException for a method HttpURLConnection does not
            // support; the catch below passes it on unchecked.
            urlConnection.setRequestMethod(request.method().toString());

            SSLSocketFactory sslSocketFactory = chain.sslSocketFactory();
            // The custom factory is used only for https URLs; plain http connections ignore it.
            if (sslSocketFactory != null && urlConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(sslSocketFactory);
            }

            return urlConnection;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private void addHeaders(HttpURLConnection urlConnection, HttpRequest request) {
        List<MRGSPair<String, String>> headers = request.headers();

        for (MRGSPair<String, String> header : headers) {
            urlConnection.addRequestProperty(header.first, header.second);
        }

        // Added after the caller's headers with addRequestProperty, so it does not overwrite an
        // existing Connection value; it asks the server to close the socket after this exchange.
        urlConnection.addRequestProperty("Connection", "close");
    }

    public HttpResponse execute(HttpURLConnection urlConnection, Chain chain, HttpRequest request) {
        try {
            // GET and DELETE always get TEXT_PLAIN, and only POST looks at the body and request
            // media types; any other Method value fails with an IOException, which is rethrown
            // unchecked.
            switch (request.method()) {
                case GET: case DELETE: {
                    return performRequest(urlConnection, chain, request, MediaType.TEXT_PLAIN);
                }
                case POST: {
                    return performRequest(urlConnection, chain, request, postMediaType(request));
                }
                default:
                    throw new IOException("Unknown request method: " + request.method());
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The body's own content type wins over the request's; for example, a body created with
     * MULTIPART_FORM overrides the builder's default APPLICATION_FORM.
     */
    private MediaType postMediaType(HttpRequest request) {
        HttpRequest.Body body = request.body();
        if (body != null) {
            MediaType contentType = body.contentType();
            if (contentType != null) {
                return contentType;
            }
        }

        return request.mediaType();
    }

    private HttpResponse performRequest(HttpURLConnection urlConnection, Chain chain,
                                        HttpRequest request, MediaType mediaType) {
        try {
            HttpResponse response;
            InputStream inputStream = null;

            try {
                // The body must be fully written before getResponseCode, because reading the
                // response commits the request.
                addBodyIfExists(urlConnection, request, mediaType);
                long requestTimeout = chain.requestTimeoutMillis();
                long sentRequestAtMillis = System.currentTimeMillis();

                final int responseCode;
                // With a positive timeout, the response code is fetched on a background thread and
                // get waits at most that many ms; a TimeoutException falls into the Throwable
                // catch below and becomes an IOException. At zero or below, the call blocks,
                // bounded only by the connect and read timeouts.
                if (requestTimeout > 0) {
                    FutureTask<Integer> connectTask = new FutureTask<>(urlConnection::getResponseCode);
                    ThreadUtils.invokeInBackground(connectTask);
                    responseCode = connectTask.get(requestTimeout, TimeUnit.MILLISECONDS);
                } else {
                    responseCode = urlConnection.getResponseCode();
                }

                long receivedResponseAtMillis = System.currentTimeMillis();

                // getResponseCode returns -1 when the reply is not valid HTTP.
                if (responseCode == -1) {
                    throw new IOException("Could not retrieve response code from HttpUrlConnection.");
                }

                HttpResponse.Builder responseBuilder = new HttpResponse.Builder()
                        .request(request)
                        .code(responseCode)
                        .message(urlConnection.getResponseMessage())
                        .startTime(sentRequestAtMillis)
                        .endTime(receivedResponseAtMillis);

                // The null key holds the status line and is skipped; only the first value of each
                // header is kept, so later values of a repeated header are dropped.
                for (Map.Entry<String, List<String>> header : urlConnection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) {
                        responseBuilder.addHeader(header.getKey(), header.getValue().get(0));
                    }
                }

                // Codes below 400 are read from the input stream; error codes from the error
                // stream, which may be null.
                inputStream = (responseCode < 400) ? urlConnection.getInputStream()
                        : urlConnection.getErrorStream();

                if (inputStream != null) {
                    responseBuilder.body(convertStreamToString(inputStream));
                } else {
                    responseBuilder.body("");
                }

                response = responseBuilder.build();

            } catch (IOException e) {
                // IOExceptions are logged and rethrown as they are; the next catch wraps
                // everything else.
                MRGSLog.error(e.getMessage(), e);
                throw e;

            } catch (Throwable e) {
                // Any other failure is reported as an IOException.
                MRGSLog.error(e.getMessage(), e);
                throw new IOException(e.getMessage(), e);

            } finally {
                // Runs on both success and failure; inputStream is still null if the failure
                // happened before the response was read.
                try {
                    MRGSStreamUtils.closeSilently(inputStream);
                    urlConnection.disconnect();
                } catch (Exception e) {
                    MRGSLog.error(e.getMessage(), e);
                }
            }
            return response;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * For multipart only, ";boundary=" and the shared boundary are appended to the media type
     * string; every other type is used as is.
     */
    private String getBodyContentType(MediaType mediaType) {
        if (mediaType == MediaType.MULTIPART_FORM) {
            return mediaType.toString() + ";boundary=" + boundary;
        }
        return mediaType.toString();
    }

    /**
     * When there is no body, mediaType is ignored and no Content-Type is sent, which is what
     * happens for GET and DELETE.
     */
    private void addBodyIfExists(HttpURLConnection urlConnection, HttpRequest request, MediaType mediaType) throws IOException {
        if (request.body() != null) {
            urlConnection.setDoOutput(true);
            urlConnection.addRequestProperty("Content-Type", getBodyContentType(mediaType));
            try {
                request.body().writeTo(urlConnection.getOutputStream());
                // Closing the output stream finishes the body before the response code is
                // requested.
                MRGSStreamUtils.closeSilently(urlConnection.getOutputStream());
            } catch (IOException e) {
                // A write failure fails the request, so no partial body is sent.
                MRGSLog.error("Error adding POST body", e);
                throw e;
            }
        }
    }

    /**
     * readLine strips line terminators and the lines are joined with no separator, so "a\nb\n"
     * becomes "ab"; the result is then trimmed. Bytes are decoded with the platform default
     * charset.
     */
    private static String convertStreamToString(InputStream is) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
            throw e;
        } finally {
            MRGSStreamUtils.closeSilently(reader);
            MRGSStreamUtils.closeSilently(is);
        }

        return sb.toString().trim();
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast is erased, so the original throwable is thrown unchanged; the RuntimeException
        // return type lets callers write "throw rethrow(t)" to satisfy the compiler.
        throw (T) t;
    }
}
