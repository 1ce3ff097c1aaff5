package games.my.mrgs.internal.api;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_NOT_FOUND;
import static java.net.HttpURLConnection.HTTP_OK;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSPair;

import java.util.concurrent.TimeUnit;

/**
 * Re-sends a request through the chain up to three more times, waiting longer before each attempt.
 * Every attempt gets a new unique-id header. Each retry also reports the previous attempt's id and
 * why it failed. A missing response always counts as retryable. Status 200, 400 or 404 never does.
 * Any other status is left to the request's retry configuration, and a request without one is
 * retried.
 */
public class RetryRequestInterceptor implements Interceptor{

    private static final long RETRY_DELAY = TimeUnit.SECONDS.toMillis(3);

    @Override
    public HttpResponse intercept(Chain chain) {
        HttpRequest request = updateRequestId(chain.request());
        // The first attempt goes out before the loop, so the chain runs at most four times in all.
        HttpResponse response = chain.proceed(request);

        int retriesCount = 0;
        // Retry eligibility is always judged against the configuration of the original chain
        // request, not the rebuilt one.
        while (retriesCount < 3 && canRetry(retriesCount, chain.request(), response)) {
            retriesCount = retriesCount + 1;

            try {
                // The wait grows linearly with the retry number: 3000, 6000 and then 9000 ms. An
                // interrupt only cuts the wait short, and the retry still happens.
                Thread.sleep(RETRY_DELAY * retriesCount);
            } catch (InterruptedException e) { /* NOP */}

            request = updateRequestId(request, response);
            response = chain.proceed(request);
        }

        return response;
    }

    /**
     * Used only for the first attempt. It adds the User-Agent header and a fresh unique id.
     */
    private HttpRequest updateRequestId(HttpRequest request) {
        return request.newBuilder()
                .addHeader("User-Agent", "MRGSHTTPRequest")
                .addHeader("mrgs-request-unique-id", MRGS.generateUniqueId())
                .build();
    }

    private HttpRequest updateRequestId(HttpRequest request, HttpResponse response) {
        MRGSPair<String, String> oldRequestId = null;
        // Only the first header with the unique-id name is taken, and its value becomes the
        // previous-request identifier below.
        for (Object header : request.headers()) {
            MRGSPair<String, String> pair = (MRGSPair<String, String>) header;
            if (pair.first.equals("mrgs-request-unique-id")) {
                oldRequestId = pair;
                break;
            }
        }

        // The old id is removed so that each attempt carries exactly one unique-id header.
        if (oldRequestId != null) {
            request.headers.remove(oldRequestId);
        }
        // So are the previous attempt's headers, which would otherwise pile up on each retry.
        request.headers.removeIf(pair -> pair.first.equals("mrgs-previous-request-identifier")
                || pair.first.equals("mrgs-previous-request-fail-reason"));

        // For example, a 503 response gives "code: 503 message: Service Unavailable", and a null
        // response gives "no response".
        String infoMsg = (response != null) ? "code: " + response.code() + " message: " + response.message() : "no response";
        return request.newBuilder()
                .addHeader("mrgs-request-unique-id", MRGS.generateUniqueId())
                .addHeader("mrgs-previous-request-identifier", (oldRequestId != null) ? oldRequestId.second : "")
                .addHeader("mrgs-previous-request-fail-reason", infoMsg)
                .build();
    }

    private boolean canRetry(int retryCount, HttpRequest request, HttpResponse response) {
        if (response == null) {
            return true;
        }
        int code = response.code();
        // these codes are final and are never retried
        if (code == HTTP_OK || code == HTTP_BAD_REQUEST || code == HTTP_NOT_FOUND) {
            return false;
        }

        return canRetryByConfig(retryCount, request, response);
    }

    private boolean canRetryByConfig(int retryCount, HttpRequest request, HttpResponse response) {
        HttpRequestRetry.Configuration retryConfiguration = request.retryConfiguration;
        if (retryConfiguration == null) {
            return true;
        }

        // The context receives the number of the retry about to be made, so it is 1 before the
        // first retry.
        HttpRequestRetry.ShouldRetryContext retryContext = new HttpRequestRetry.ShouldRetryContext(retryCount + 1);
        return retryConfiguration.shouldRetry.invoke(retryContext, request, response);
    }
}
