/*
 * Tests the retry and host-swap interceptors against a fake chain that records each request it is
 * handed and answers with a status code chosen by call number. The retry tests show that 5xx
 * answers and IO failures are resent with fresh request ids linked to the previous one, and that
 * 4xx answers or an exhausted budget are returned as they are. The host-swap test toggles the
 * shared HostProvider and restores its state afterwards. RestClient is then run against a one-shot
 * local socket server.
 */
package games.my.mrgs.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import games.my.mrgs.MRGS;
import games.my.mrgs.internal.MRGSInitProvider;
import games.my.mrgs.utils.MRGSPair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.net.ssl.SSLSocketFactory;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetryAndHostSwapTest {

    /** A chain whose server answers each call with the next code; 0 throws an IOException. */
    static final class Chain implements Interceptor.Chain {
        final List<HttpRequest> sent = new ArrayList<>();
        final HttpRequest request;
        /**
         * Maps the 1-based call number to the code to answer with.
         */
        final Function<Integer, Integer> codes;

        Chain(String url, Function<Integer, Integer> codes) {
            this.request = new HttpRequest.Builder().url(url).build();
            this.codes = codes;
        }

        @Override public HttpRequest request() { return request; }

        @Override public HttpResponse proceed(HttpRequest request) {
            sent.add(request.newBuilder().build());
            // After the add, sent.size() is the 1-based number of this call.
            int code = codes.apply(sent.size());
            if (code == 0) {
                // sneaky lets proceed throw the checked IOException without declaring it, as a
                // real network failure would.
                throw sneaky(new IOException("connection reset"));
            }
            return new HttpResponse.Builder().request(request).code(code).body("").build();
        }

        @Override public int connectTimeoutMillis() { return 0; }
        @Override public int readTimeoutMillis() { return 0; }
        @Override public int requestTimeoutMillis() { return 0; }
        @Override public SSLSocketFactory sslSocketFactory() { return null; }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static HttpRequestRetryInterceptor retry(int maxRetries) {
        return new HttpRequestRetryInterceptor(conf -> {
            conf.setMaxRetries(maxRetries);
            // A zero delay lets the retries run without waiting.
            conf.delayMillis((context, attempt) -> 0L);
            // The configuration block is a Kotlin function, so it must return Unit.
            return Unit.INSTANCE;
        });
    }

    private static String header(HttpRequest request, String name) {
        for (MRGSPair<String, String> pair : request.headers()) {
            if (pair.first.equals(name)) return pair.second;
        }
        return null;
    }

    @Test
    public void serverErrorsAndFailuresAreRetriedWithNewRequestIds() {
        // Call 1 answers 503, call 2 throws, and call 3 answers 200.
        Chain chain = new Chain("https://localhost/api/1/config", call -> call == 1 ? 503 : call == 2 ? 0 : 200);
        assertEquals(200, retry(2).intercept(chain).code());
        // A budget of 2 retries allows exactly three sends.
        assertEquals(3, chain.sent.size());
        String firstId = header(chain.sent.get(0), "mrgs-request-unique-id");
        assertNotEquals(firstId, header(chain.sent.get(1), "mrgs-request-unique-id"));
        // The retry names the first request's id in mrgs-previous-request-identifier.
        assertEquals(firstId, header(chain.sent.get(1), "mrgs-previous-request-identifier"));
    }

    @Test
    public void clientErrorsAndASpentBudgetAreReturned() {
        Chain notFound = new Chain("https://localhost/x", call -> 404);
        assertEquals(404, retry(2).intercept(notFound).code());
        // A 404 is not retried.
        assertEquals(1, notFound.sent.size());
        Chain down = new Chain("https://localhost/x", call -> 502);
        assertEquals(502, retry(1).intercept(down).code());
        // retry(1) gives two sends, and then the last 502 is returned rather than thrown.
        assertEquals(2, down.sent.size());
    }

    @Test
    public void hostSwapSendsOtherHostsToTheCurrentHostOnlyWhileEnabled() {
        Robolectric.setupContentProvider(MRGSInitProvider.class);
        HostProvider provider = HostProvider.getInstance();
        // HostProvider is shared by the whole process, so its state is restored in the finally
        // block.
        boolean wasEnabled = provider.isEnabled();
        // A host chosen a second ago is still fresh, so enabling the provider pings no host.
        MRGS.setUserDefaults("core.current_host_timestamp", System.currentTimeMillis() - 1_000L);
        try {
            provider.enable();
            Chain chain = new Chain("https://retired.host.test/api/1/config?x=1", call -> 200);
            new HostSwapInterceptor(provider).intercept(chain);
            // The host is replaced by the current host, and the path is kept.
            assertEquals(provider.getCurrentHost(), chain.sent.get(0).url().getHost());
            assertEquals("/api/1/config", chain.sent.get(0).url().getPath());

            provider.disable();
            Chain direct = new Chain("https://localhost:4443/api/1/config", call -> 200);
            new HostSwapInterceptor(provider).intercept(direct);
            // Once the provider is disabled, the URL passes through unchanged, port included.
            assertTrue(direct.sent.get(0).url().toString().startsWith("https://localhost:4443/"));
        } finally {
            if (wasEnabled) provider.enable(); else provider.disable();
        }
    }

    /** Answers one connection with the given raw HTTP text and closes it. */
    private static String serveOnce(String answer) throws IOException {
        // Port 0 picks a free port, and the backlog is 1 because only one connection is served.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        new Thread(() -> {
            try (ServerSocket s = server; Socket client = s.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // Reads the request headers up to the blank line before writing the answer.
                while (!in.readLine().isEmpty()) { }
                client.getOutputStream().write(answer.getBytes());
            } catch (IOException ignored) { }
        }).start();
        return "http://localhost:" + server.getLocalPort() + "/x";
    }

    @Test
    public void aSuccessCodeOtherThan200KeepsItsBody() throws Exception {
        String created = serveOnce("HTTP/1.1 201 Created\r\nContent-Length: 4\r\n\r\nmade");
        // The 201 answer's four-byte body "made" must come back as the response body.
        assertEquals("made", new RestClient.Builder().build().newCall(new HttpRequest.Builder().url(created).build()).execute().body());
    }
}
