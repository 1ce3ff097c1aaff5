/*
 * Logs each request and its response as MRGSLog debug lines and passes the request unchanged down
 * the chain. logRequest prints the method, URL, body type and length, and headers, then the body
 * if it reads as plain text. logResponse times chain.proceed and prints the status, URL, elapsed
 * ms, headers and a text body. Authorization and Cookie values are masked. The request body is
 * written into a buffer for logging, so this relies on Body.writeTo producing the same bytes again
 * when the request is sent.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSPair;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Log request and response
 */
public final class HttpLoggingInterceptor implements Interceptor {

    /**
     * Case-insensitive ordering makes a header named "cookie" or "AUTHORIZATION" match as well.
     */
    private final Set headersToRedact = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    public HttpLoggingInterceptor() {
        headersToRedact.add("Authorization");
        headersToRedact.add("Cookie");
    }

    @Override
    public HttpResponse intercept(Chain chain) {
        HttpRequest request = chain.request();
        logRequest(request);
        return logResponse(request, chain);
    }

    private void logRequest(HttpRequest request) {
        try {
            HttpRequest.Body requestBody = request.body();
            boolean hasRequestBody = requestBody != null;

            StringBuilder message = new StringBuilder();
            message.append("--> ")
                    .append(request.method())
                    .append(' ')
                    .append(request.url());

            MRGSLog.d(message.toString());

            if (hasRequestBody) {
                if (requestBody.contentType() != null) {
                    MRGSLog.d("Content-Type: " + requestBody.contentType());
                }

                if (requestBody.contentLength() != -1) {
                    MRGSLog.d("Content-Length: " + requestBody.contentLength());
                }
            }

            for (MRGSPair<String, String> header : (List<MRGSPair<String, String>>) request.headers()) {
                String name = header.first;
                // These two are skipped because the body's own type and length were already
                // printed above.
                if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                    logHeader(name, header.second);
                }
            }

            if (!hasRequestBody) {
                MRGSLog.d("--> END " + request.method());
                return;
            }

            // When ApiUtils.bodyHasUnknownEncoding flags the request headers, the body is not
            // printed.
            if (ApiUtils.bodyHasUnknownEncoding(request.headers())) {
                MRGSLog.d("--> END " + request.method() + " (encoded body omitted)");
                return;
            }

            ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream();

            try {
                // The body is copied to memory and decoded as UTF-8 only so it can be logged.
                requestBody.writeTo(requestBuffer);
                String requestBodyString = requestBuffer.toString("UTF-8");
                MRGSLog.d("");
                if (ApiUtils.isPlaintext(requestBodyString)) {
                    MRGSLog.d(requestBodyString);
                    MRGSLog.d("--> END " + request.method()
                            + " (" + requestBody.contentLength() + "-byte body)");

                } else {
                    MRGSLog.d("--> END " + request.method() + " (binary "
                            + requestBody.contentLength() + "-byte body omitted)");
                }
            } finally {
                requestBuffer.close();
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private HttpResponse logResponse(HttpRequest request, Chain chain) {
        long startNs = System.nanoTime();
        HttpResponse response;
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            MRGSLog.d("<-- HTTP FAILED: " + e);
            throw e;
        }

        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

        String bodyString = response.body();
        // This is a count of characters, not bytes, so "é" counts as 1; -1 appears only for a null
        // body.
        long bodyLength = bodyString != null ? bodyString.length() : -1;

        StringBuilder message = new StringBuilder();
        message.append("<-- ")
                .append(response.code())
                .append(response.message().isEmpty() ? "" : ' ' + response.message())
                .append(' ')
                .append(response.request().url())
                .append(" (")
                .append(tookMs)
                .append("ms")
                .append(')');

        MRGSLog.d(message.toString());

        for (MRGSPair<String, String> header : (List<MRGSPair<String, String>>) response.headers()) {
            logHeader(header.first, header.second);
        }

        if (bodyLength == -1) {
            MRGSLog.d("<-- END HTTP");
            return response;
        }

        if (ApiUtils.bodyHasUnknownEncoding(response.headers())) {
            MRGSLog.d("<-- END HTTP (encoded body omitted)");
            return response;
        }

        if (!ApiUtils.isPlaintext(bodyString)) {
            MRGSLog.d("");
            MRGSLog.d("<-- END HTTP (binary " + bodyLength + "-byte body omitted)");
            return response;
        }

        // An empty body prints only the end line, reporting "0-byte body".
        if(bodyLength != 0) {
            MRGSLog.d("");
            MRGSLog.d(bodyString);
        }

        MRGSLog.d("<-- END HTTP (" + bodyLength + "-byte body)");
        return response;
    }

    private void logHeader(String name, String value) {
        // Redacted values are replaced by a fixed mask; the header name is still logged.
        MRGSLog.d(name + ": " + (headersToRedact.contains(name) ? "██" : value));
    }

    /** Rethrows a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}
