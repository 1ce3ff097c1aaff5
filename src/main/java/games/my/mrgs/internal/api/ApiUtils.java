/*
 * Static helpers for the HTTP layer. They cover argument checks for timeouts, methods and array
 * ranges, and conversion of HttpRequest to and from JSON. They also test text and header encodings
 * and rewrite hosts and the project id in request paths. toJson and fromJson use the same keys,
 * and checked exceptions from either are passed on through rethrow without being declared.
 */
package games.my.mrgs.internal.api;

import android.util.Base64;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class ApiUtils {

  public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
  /**
   * A zero-length body with no media type.
   */
  public static final HttpRequest.Body EMPTY_REQUEST = HttpRequest.Body.create(null, EMPTY_BYTE_ARRAY);

  /**
   * Converts the duration to int milliseconds. For example, 25 days is 2,160,000,000 ms, which is
   * above Integer.MAX_VALUE and so too large. 500 microseconds rounds to 0 ms and is too small,
   * while a duration of 0 is accepted.
   */
  public static int checkTimeout(String name, long duration, TimeUnit unit) {
    if (duration < 0) {
      throw new IllegalArgumentException(name + " < 0");
    }
    if (unit == null) {
      throw new NullPointerException("unit == null");
    }
    long millis = unit.toMillis(duration);
    if (millis > Integer.MAX_VALUE) {
      throw new IllegalArgumentException(name + " too large.");
    }
    if (millis == 0 && duration > 0) {
      throw new IllegalArgumentException(name + " too small.");
    }
    return (int) millis;
  }

  /**
   * Method names are compared case-sensitively. Any method other than GET and HEAD, including
   * unknown ones, may carry a body.
   */
  public static boolean permitsRequestBody(String method) {
    return !(method.equals("GET") || method.equals("HEAD"));
  }

  public static boolean requiresRequestBody(String method) {
    return method.equals("POST");
  }

  public static void checkOffsetAndCount(long arrayLength, long offset, long count) {
    // The OR is negative when either value is negative. Subtracting instead of adding avoids
    // overflow: with length 10, offset 4 and count 7, the check fails because 6 < 7.
    if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
      throw new ArrayIndexOutOfBoundsException();
    }
  }

  public static JSONObject toJson(HttpRequest request) {
    try {
      JSONObject json = new JSONObject();
      json.put("url", request.url().toString());
      // Enums are stored by ordinal, so fromJson restores them correctly only while the enum
      // constants keep their order.
      json.put("media_type", request.mediaType().ordinal());
      json.put("method", request.method().ordinal());
      json.put("persistent", request.persistent);

      if (request.body() != null) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        request.body().writeTo(out);
        // The body is stored as Base64, and the key is left out when there is no body.
        String bodyBase64 = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
        json.put("body", bodyBase64);
      }
      return json;
    } catch (Throwable throwable) {
      throw rethrow(throwable);
    }
  }

  public static HttpRequest fromJson(JSONObject json) {
      try {
          URL url = new URL(json.optString("url"));
          // A missing key gives index -1 and an ArrayIndexOutOfBoundsException, which the catch
          // rethrows. A missing url gives an empty string, which URL rejects.
          Method method = Method.values()[json.optInt("method", -1)];
          MediaType mediaType = MediaType.values()[json.optInt("media_type", -1)];
          boolean persistent = json.optBoolean("persistent", false);
          // "-1" marks an absent body. When a body is present, it is rebuilt with the stored media
          // type.
          String bodyBase64 = json.optString("body", "-1");

          HttpRequest.Body body = null;

          if (!bodyBase64.equals("-1")) {
              byte[] bodyData = Base64.decode(bodyBase64, Base64.DEFAULT);
              body = HttpRequest.Body.create(mediaType, bodyData);
          }

          return new HttpRequest.Builder()
                  .url(url)
                  .mediaType(mediaType)
                  .method(method, body)
                  .persistent(persistent)
                  .build();

      } catch (Throwable throwable) {
          throw rethrow(throwable);
      }
  }

    static boolean isPlaintext(String value) {
        try {
            // Truncate the value before verification
            if (value.length() > 16) {
                // Values longer than 16 chars are cut to their first 15, so only that prefix
                // decides the result.
                value = value.substring(0, 15);
            }

            for (int i = 0; i < value.length(); i++) {
                int codePoint = value.codePointAt(i);

                // Whitespace controls such as tab and newline pass. Any other control character,
                // such as NUL, makes the value non-plaintext. A null value throws and so returns
                // false.
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
        } catch (Throwable th) {
            return false;
        }

        return true;
    }

  /** Returns true if a Content-Encoding header is present and is neither identity nor gzip. */
    static boolean bodyHasUnknownEncoding(List headers) {
        // The header name must match exactly, including case, while the value is compared ignoring
        // case. So "GZIP" counts as known, but "br" does not.
        Optional<MRGSPair<String, String>> contentEncoding = MRGSCollections.find(
                headers,
                "Content-Encoding",
                (header, name) -> ((MRGSPair<String, String>) header).first.equals(name)
        );

        return contentEncoding.isPresent()
                && !contentEncoding.get().second.equalsIgnoreCase("identity")
                && !contentEncoding.get().second.equalsIgnoreCase("gzip");
    }

  /**
   * Inserts "-api" before the first dot when the host has at least two dots and no "-api"
   * anywhere. "eu.host.net" becomes "eu-api.host.net", while "host.net" is left unchanged.
   */
  public static String toApiHost(String host) {
    boolean isApiHost = host.contains("-api");
    if (!isApiHost) {
      int firstIndex = host.indexOf('.');
      int lastIndex = host.lastIndexOf('.');
      boolean isProperHost = firstIndex != -1 && firstIndex != lastIndex;
      if (isProperHost) {
        host = new StringBuilder(host).insert(firstIndex, "-api").toString();
      }
    }
    return host;
  }

  public static boolean isApiHost(String host) {
    boolean isApiHost = host.contains("-api");
    return isApiHost;

  }

    /**
     * Replaces the second path segment when it is an integer that differs from projectId. For
     * example, "/v1/123/send" with "456" becomes "/v1/456/send/". If any check fails, or
     * rebuilding throws, the original request is returned.
     */
    public static HttpRequest replaceProjectId(String projectId, HttpRequest request) {
        if (MRGSStringUtils.isEmpty(projectId)) {
            MRGSLog.error("Couldn't modify request, cause: projectId cannot be null or empty.");
            return request;
        }

        URL url = request.url;
        String path = url.getPath();
        String[] parts = path.split("/");

        if (parts.length < 3) {
            MRGSLog.d("Couldn't modify request, cause: too short path: " + path);
            return request;
        }

        String targetProjectId = parts[2];
        if (MRGSStringUtils.isEmpty(targetProjectId)
                || !MRGSStringUtils.isInteger(targetProjectId)
                || targetProjectId.equals(projectId)) {
            return request;
        }

        try {
            parts[2] = projectId;
            // split drops trailing empty parts, so a trailing slash is lost and then always added
            // back. The leading empty part keeps the path absolute when it is resolved against
            // url.
            String filePath = String.join("/", parts) + "/";

            // The path and query are already escaped, so they are joined as they are.
            URL modified = new URL(url, filePath + (url.getQuery() != null ? "?" + url.getQuery() : "")
                    + (url.getRef() != null ? "#" + url.getRef() : ""));

            MRGSLog.d("Request " + request.url + " will be sent to " + projectId + " project.");

            return request.newBuilder()
                    .url(modified)
                    .build();
        } catch (Exception ex) {
            MRGSLog.error("Couldn't modify request, cause: ", ex);
            return request;
        }
    }

  /**
   * The cast is erased at run time, so any Throwable, checked or not, is thrown unchanged. The
   * RuntimeException return type only lets callers write "throw rethrow(...)".
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
    throw (T) e;
  }
}
