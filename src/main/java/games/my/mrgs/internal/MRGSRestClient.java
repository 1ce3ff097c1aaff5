/*
 * Sends one HTTP GET, POST or DELETE request through HttpURLConnection and keeps the outcome in
 * fields for later reading. Callers add params and headers and may change timeouts, then call
 * Execute, which opens a configured connection and hands it to performRequest; that method writes
 * headers and any body, then reads the status, the body (only on 200) and the response headers.
 * POST bodies are always multipart, built from params and files around a per-instance boundary,
 * while GET and DELETE write no body bytes. IO failures are stored rather than thrown, so
 * isTimeout, getResponseCode and getResponse describe the last call; URL and connection setup
 * errors escape Execute unchecked.
 */
package games.my.mrgs.internal;

import android.util.Log;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class MRGSRestClient {

    public enum RequestMethod {
        GET {
            public String toString() {
                return "GET";
            }
        }, POST {
            public String toString() {
                return "POST";
            }
        }, DELETE {
            public String toString() {
                return "DELETE";
            }
        }
    }

    public enum POSTType {
        PLAIN {
            @Override
            public String toString() {
                return "text/plain";
            }
        },
        FORM {
            @Override
            public String toString() {
                return "application/x-www-form-urlencoded";
            }
        },
        MULTIPART {
            @Override
            public String toString() {
                return "multipart/form-data; charset=utf-8";
            }
        }
    }

    /**
     * Parsed into a URL on each Execute, and also handed to hostProvider when an IOException
     * occurs.
     */
    private final String url;
    private final Optional<SSLSocketFactory> sslFactory;
    private final HostProvider hostProvider;

    /**
     * Request params in insertion order; duplicates are kept and each one is sent. Any entry in
     * params or files makes the request carry a body.
     */
    private final List<MRGSPair<String, String>> params = new ArrayList<>();
    private final List<MRGSPair<String, String>> headers = new ArrayList<>();
    /**
     * Pairs of part name and file path, read by writeMultipartFiles; each path is opened only when
     * the body is written.
     */
    private final List<MRGSPair<String, String>> files = new ArrayList<>();

    /**
     * Body text of the last 200 response when outputStream is absent; stays null otherwise, and is
     * reset to null after a non-IO failure.
     */
    private String response;
    private String message;
    /**
     * When present, a 200 body is copied here instead of being read into response.
     */
    private Optional<OutputStream> outputStream = Optional.empty();

    private int responseCode;
    /**
     * Last IOException from performRequest; read only by isTimeout.
     */
    private IOException exception;
    /**
     * Each request appends to this list; it becomes null after a non-IO failure.
     */
    private List<MRGSPair<String, String>> responseHeaders = new ArrayList<>();

    /**
     * Milliseconds: 30 s to connect and 35 s between reads. They are applied when the connection
     * is opened, so the setters must be called before Execute.
     */
    private int timeoutConnection = 30000;
    private int timeoutSocket = 35000;

    /**
     * Fixed per instance from the clock, so every part of one body and the Content-Type header use
     * the same value.
     */
    private final String boundary = "mrgsclient-" + System.currentTimeMillis();

    public MRGSRestClient(String url, SSLSocketFactory sslFactory, HostProvider hostProvider) {
        this.url = url;
        this.sslFactory = Optional.ofNullable(sslFactory);
        this.hostProvider = hostProvider;
    }

    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * True only when the stored IOException was a socket timeout; false when no IO failure
     * happened.
     */
    public boolean isTimeout() {
        return (exception instanceof SocketTimeoutException);
    }

    public void AddParam(String key, String value) {
        params.add(new MRGSPair<>(key, value));
    }

    public void AddHeader(String key, String value) {
        headers.add(new MRGSPair<>(key, value));
    }

    public void setConnectionTimeout(int timeout) {
        timeoutConnection = timeout;
    }

    public void setSocketTimeout(int timeout) {
        timeoutSocket = timeout;
    }

    /**
     * POST always sends a multipart body; GET and DELETE pass PLAIN, which writes no body bytes.
     */
    public void Execute(RequestMethod method) {
        switch (method) {
            case GET:
                performGET(method);
                break;
            case POST:
                performPOST(method, POSTType.MULTIPART);
                break;
            case DELETE:
                performDELETE(method);
                break;
            default:
                break;
        }
    }

    private void performGET(RequestMethod method) {
        final HttpURLConnection connection;
        // A malformed URL or a failure opening the connection is rethrown unchecked by
        // sneakyThrow, so the error fields that performRequest fills are not set.
        try {
            final URL url = new URL(this.url);
            connection = openConnection(url);
            connection.setRequestMethod(method.toString());
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }

        performRequest(connection, POSTType.PLAIN);
    }

    private void performDELETE(RequestMethod method) {
        final HttpURLConnection connection;
        try {
            final URL url = new URL(this.url);
            connection = openConnection(url);
            connection.setRequestMethod(method.toString());
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }

        performRequest(connection, POSTType.PLAIN);
    }

    private void performPOST(RequestMethod method, POSTType type) {
        final HttpURLConnection connection;
        try {
            // Same setup as performGET, except that the given POSTType decides how the body is
            // encoded.
            final URL url = new URL(this.url);
            connection = openConnection(url);
            connection.setRequestMethod(method.toString());
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }

        performRequest(connection, type);
    }

    private void performRequest(HttpURLConnection connection, POSTType type) {
        MRGSLog.vp("MRGSRestClient performRequest: " + connection.getURL());

        // Headers are added before the body is written, because the connection rejects property
        // changes once its output stream is open.
        for (MRGSPair<String, String> pair : headers) {
            connection.addRequestProperty(pair.first, pair.second);
        }

        InputStream in = null;
        try {
            // Writing the body connects the connection; a body IO failure is logged inside, and
            // the request still goes on to read the status.
            addBodyIfExists(connection, type);

            // Blocks until the status line arrives; -1 means the reply was not valid HTTP, which
            // is turned into an IOException below.
            this.responseCode = connection.getResponseCode();

            if (this.responseCode == -1) {
                throw new IOException(
                        "Could not retrieve response code from HttpUrlConnection.");
            }

            this.message = connection.getResponseMessage();

            // Only status 200 counts as success: any other code, including other 2xx codes, reads
            // no body and leaves response unchanged.
            if (this.responseCode == HttpURLConnection.HTTP_OK) {
                MRGSIntegrationCheck.getInstance().atLeastOneNetworkRequestCompleted();

                in = connection.getInputStream();
            }

            if (in != null) {

                if (outputStream.isPresent()) {
                    MRGSStreamUtils.copy(in, outputStream.get());
                } else {
                    response = convertStreamToString(in);
                }
            }

            // Keeps just the first value of each header; the null key, which HttpURLConnection
            // uses for the status line, is skipped.
            Map<String, List<String>> fields = connection.getHeaderFields();

            for (Map.Entry<String, List<String>> e : fields.entrySet()) {
                if (e.getKey() != null) {
                    MRGSPair<String, String> pair = new MRGSPair<>(e.getKey(), e.getValue().get(0));
                    responseHeaders.add(pair);
                }
            }
        } catch (IOException e) {
            this.exception = e;

            if (hostProvider != null) {
                hostProvider.onHandle(url, e);
            }
        } catch (Throwable th) {
            MRGSLog.error(th.getMessage(), th);

            response = null;
            responseHeaders = null;
        } finally {
            // Runs on every path: closing the input and disconnecting release the connection, and
            // errors here are only logged.
            try {
                if (in != null) {
                    in.close();
                }

                connection.disconnect();
            } catch (Exception e) {
                MRGSLog.error(e.getMessage(), e);
            }
        }
    }

    private HttpURLConnection openConnection(URL url) {
        final HttpURLConnection connection = createConnection(url);
        connection.setConnectTimeout(timeoutConnection);
        connection.setReadTimeout(timeoutSocket);
        connection.setUseCaches(false);
        connection.setDoInput(true);

        // The cast holds only for https URLs, which HttpURLConnection opens as HttpsURLConnection;
        // without a factory the default socket factory stays in use.
        if ("https".equals(url.getProtocol()) && sslFactory.isPresent()) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslFactory.get());
        }

        return connection;
    }

    private HttpURLConnection createConnection(URL url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Copies the process-wide redirect default onto this connection when it is created.
            conn.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
            return conn;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * For MULTIPART this gives multipart/form-data; charset=utf-8;boundary=mrgsclient- followed by
     * the millis; other types return their string unchanged.
     */
    private String getBodyContentType(POSTType type) {
        if (type == POSTType.MULTIPART) {
            return type.toString() + ";boundary=" + boundary;
        } else {
            return type.toString();
        }
    }

    private void addBodyIfExists(HttpURLConnection connection, POSTType type) {
        // With no params and no files there is no body: no Content-Type is set and no output
        // stream is opened.
        if ((params.size() > 0) || (files.size() > 0)) {
            connection.setDoOutput(true);
            connection.addRequestProperty("Content-Type", getBodyContentType(type));

            DataOutputStream request = null;
            try {
                request = new DataOutputStream(connection.getOutputStream());
                switch (type) {
                    case FORM:
                        addFormBody(request);
                        break;
                    case MULTIPART:
                        addMultipartBody(request);
                        break;
                    case PLAIN:
                    default:
                        break;
                }
            } catch (IOException e) {
                MRGSLog.error("Error adding POST body", e);
            } finally {
                // Flushing before close makes sure buffered body bytes reach the connection before
                // the status is requested.
                if (request != null) {
                    try {
                        request.flush();
                        request.close();
                    } catch (IOException e) {
                        MRGSLog.error(e);
                    }
                }
            }
        }
    }

    /**
     * Writes key=value pairs joined by &, so (a,1),(b,2) gives a=1&b=2. Keys and values are
     * written as given, one byte per char, as writeBytes does.
     */
    private void addFormBody(DataOutputStream request) {
        try {
            Iterator<MRGSPair<String, String>> its = params.iterator();
            // The first pair is written without a leading &, so the separator only goes between
            // pairs.
            if (its.hasNext()) {
                MRGSPair<String, String> pair = its.next();
                request.writeBytes(pair.first);
                request.writeBytes("=");
                request.writeBytes(pair.second);

                while (its.hasNext()) {
                    pair = its.next();
                    request.writeBytes("&");
                    request.writeBytes(pair.first);
                    request.writeBytes("=");
                    request.writeBytes(pair.second);
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Add param needs Content-Type: multipart/form-data; boundary=boundary
     */
    private void addMultipartBody(DataOutputStream request) {
        try {
            // Each part opens with --boundary, and the footer --boundary-- ends the body, so it
            // must be written after all parts.
            writeMultipartText(request);
            writeMultipartFiles(request);

            // add footer
            request.writeBytes("--" + boundary + "--" + "\r\n");
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Add text to request
     */
    private void writeMultipartText(DataOutputStream request) {
        try {
            // For a pair (k,v) the part is --boundary, a Content-Disposition line naming k, a
            // blank line, then v, each ended with CRLF.
            for (MRGSPair<String, String> pair : params) {
                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" + pair.first + "\"" + "\r\n");
                request.writeBytes("\r\n");
                request.writeBytes(pair.second + "\r\n");
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Add files to request
     */
    private void writeMultipartFiles(DataOutputStream request) {
        try {
            for (MRGSPair<String, String> pair : files) {
                final String firstPart = pair.first;
                // pair.first is the form field name and pair.second a file path; only the file's
                // own name goes into the filename attribute.
                final File file = new File(pair.second);

                // The file is opened before its part header is written, so a missing file throws
                // before any bytes of that part are sent.
                BufferedInputStream fileIn = new BufferedInputStream(new FileInputStream(file));
                try {
                    request.writeBytes("--" + boundary + "\r\n");
                    request.writeBytes("Content-Disposition: form-data; name=\"" + firstPart + "\";"
                            + " filename=\"" + file.getName() + "\"" + "\r\n");
                    request.writeBytes("Content-Type: " + "application/octet-stream" + "\r\n");
                    request.writeBytes("\r\n");
                    // File bytes are copied raw, then CRLF separates them from the next boundary
                    // line.
                    MRGSStreamUtils.copy(fileIn, request);
                    request.writeBytes("\r\n");
                } finally {
                    fileIn.close();
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * readLine drops line endings and lines are joined with nothing between them, so lines a and b
     * become ab, and the result is trimmed. The reader uses the platform default charset, and a
     * read error returns whatever was read so far.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            Log.e("MRGService", e.getMessage(), e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e("MRGService", e.getMessage(), e);
            }
        }

        return sb.toString().trim();
    }

    /**
     * Rethrows the given throwable unchanged without declaring checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure makes the cast unchecked, so the throwable propagates as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(th) to end a branch.
        throw (T) thrown;
    }

}
