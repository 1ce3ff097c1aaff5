/*
 * Static helpers that the rest of the SDK calls directly, holding no state of their own: clock
 * readings, random ids and numbers, md5 hex, a keyed cipher for byte blobs, form encoding of
 * nested maps, and typed reads and writes of one private preferences file. encode and decode are a
 * pair. encode puts the data's md5 in front of it and runs the whole through rc4. decode runs rc4
 * again and returns the remainder only when its md5 equals that prefix. The preference accessors
 * look up the app context through MRGService on every call, so before it exists reads give the
 * caller's default and writes are dropped.
 */
package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The SDK's shared helpers: clock, ids, md5, the cipher of its stored files, form encoding and the
 * persistent user defaults.
 */
public final class MRGS {

    /**
     * Name of the SharedPreferences file that every getUserDefaults and setUserDefaults overload,
     * and getAgeGateLegalStatus, reads or writes.
     */
    private static final String USER_DEFAULTS = "MRGSUserDefaults";
    /**
     * Byte length of an md5 digest; encode puts exactly this many checksum bytes ahead of the
     * payload, and decode strips them off again.
     */
    private static final int HASH_SIZE = 16;

    /**
     * Only static members, so no instance is ever made.
     */
    private MRGS() {
    }

    /**
     * Wall-clock time in seconds.
     */
    public static int timeUnix() {
        // Integer division drops the milliseconds, e.g. 1700000000999 ms gives 1700000000.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Time since boot in seconds.
     */
    public static long elapsedRealtime() {
        // Counted from boot, deep sleep included, so it does not jump when the user changes the
        // wall clock; truncated to whole seconds.
        return SystemClock.elapsedRealtime() / 1000L;
    }

    /**
     * The local calendar day, counted from the epoch; it changes at local midnight.
     */
    public static int day() {
        long now = System.currentTimeMillis();
        // Adding the zone's offset at this instant, daylight saving included, before dividing by
        // one day in milliseconds moves the boundary from UTC midnight to local midnight; e.g.
        // with a +3 h offset, 22:00 UTC on day N already counts as day N+1.
        return (int) ((now + java.util.TimeZone.getDefault().getOffset(now)) / 86_400_000L);
    }

    /**
     * 32 hex digits, different on every call.
     */
    public static String generateUniqueId() {
        // Removing the four dashes from the 36-character UUID text leaves 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * A random UUID in its usual dashed form.
     */
    public static String generateUniqueIdNew() {
        return UUID.randomUUID().toString();
    }

    /**
     * Lower-case hex md5 of the string's UTF-8 bytes.
     */
    public static String md5(String value) {
        StringBuilder result = new StringBuilder();
        for (byte b : md5(value.getBytes(StandardCharsets.UTF_8))) {
            // Masking with 0xff turns the signed byte into 0..255, so %02x prints exactly two
            // digits; e.g. byte -1 becomes ff.
            result.append(String.format("%02x", b & 0xff));
        }
        return result.toString();
    }

    private static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            // Turns the checked lookup failure into an unchecked one, so callers need no try
            // block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts data with the key: the md5 of the data, then the data, through an RC4 stream.
     */
    public static byte[] encode(byte[] data, byte[] key) {
        // Layout of the plaintext is 16 digest bytes, then the data; e.g. 10 data bytes give a
        // 26-byte result, since rc4 keeps the length.
        byte[] plain = new byte[HASH_SIZE + data.length];
        System.arraycopy(md5(data), 0, plain, 0, HASH_SIZE);
        System.arraycopy(data, 0, plain, HASH_SIZE, data.length);
        // rc4 XORs with a key stream, so the same call with the same key also undoes it in decode.
        return rc4(plain, key);
    }

    public static byte[] decode(byte[] data, byte[] key) {
        // Logs on mismatch, like decode(data, key, true).
        return decode(data, key, true);
    }

    /**
     * Undoes encode; returns null when the data was not made with this key or is damaged, and logs
     * that only when logError is set.
     */
    @Nullable
    public static byte[] decode(byte[] data, byte[] key, boolean logError) {
        // Data shorter than the 16-byte checksum, or a null or empty key, goes straight to the
        // null result; an empty key would otherwise make key[i % key.length] divide by zero in
        // rc4.
        if (data != null && data.length >= HASH_SIZE && key != null && key.length > 0) {
            // Restores the digest followed by the payload when the key is the one encode used.
            byte[] plain = rc4(data, key);
            byte[] result = Arrays.copyOfRange(plain, HASH_SIZE, plain.length);
            // With a wrong key or damaged data the recovered prefix and the payload's digest
            // differ, so the method falls through to null.
            if (MessageDigest.isEqual(md5(result), Arrays.copyOf(plain, HASH_SIZE))) {
                return result;
            }
        }
        if (logError) {
            MRGSLog.error("MRGS.decode: data doesn't match the key");
        }
        return null;
    }

    private static byte[] rc4(byte[] data, byte[] key) {
        // Key scheduling starts from the identity permutation of 0..255.
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            // Each step mixes in the next key byte, cycling through the key; & 0xff keeps j in
            // 0..255 and reads the key byte as unsigned.
            j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] result = new byte[data.length];
        // i and j restart at zero for each call, so the same key always gives the same key stream
        // from its first byte; this is what lets encode and decode meet.
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xff;
            j = (j + s[i]) & 0xff;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            result[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
        }
        return result;
    }

    /**
     * Form-encodes the map as k=v&...; nested maps and lists become prefix[key]=v. A null map gives
     * an empty string.
     */
    public static String formatForHTTP(@Nullable Map<?, ?> map, @Nullable String prefix) {
        StringBuilder result = new StringBuilder();
        if (map != null) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Top-level keys stand alone, and nested keys are bracketed after their parent;
                // e.g. {a:{b:1}} becomes a%5Bb%5D=1 once urlEncode runs on the key.
                String key = prefix == null ? String.valueOf(entry.getKey()) : prefix + "[" + entry.getKey() + "]";
                appendValue(result, key, entry.getValue());
            }
        }
        return result.toString();
    }

    private static void appendValue(StringBuilder result, String key, Object value) {
        if (value instanceof Map) {
            String nested = formatForHTTP((Map<?, ?>) value, key);
            // A nested map with no entries adds nothing, so no stray & is written.
            if (!nested.isEmpty()) {
                // The & goes in only when this builder already holds a pair.
                result.append(result.length() > 0 ? "&" : "").append(nested);
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                // List items take their index as key, e.g. [x, y] under key t gives t[0]=x and
                // t[1]=y before encoding; an empty list writes nothing.
                appendValue(result, key + "[" + i + "]", list.get(i));
            }
        } else {
            // Key and value are encoded separately, so any &, = or brackets inside them cannot
            // split a pair; a null value is sent empty, as k=.
            result.append(result.length() > 0 ? "&" : "").append(urlEncode(key)).append('=')
                    .append(urlEncode(value == null ? "" : String.valueOf(value)));
        }
    }

    private static String urlEncode(String value) {
        try {
            // The charset is named as a string, which forces this checked exception even though
            // UTF-8 is always available.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The age-gate status that the GDPR module stores, or null when it has stored none.
     */
    @Nullable
    public static String getAgeGateLegalStatus() {
        return getUserDefaults("MRGSAgeGateLegalStatus", null);
    }

    @Nullable
    private static SharedPreferences userDefaults() {
        // Looked up on each call rather than kept, so the accessors start working as soon as
        // MRGService has an app context.
        Context context = MRGService.getAppContext();
        return context == null ? null : context.getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
    }

    public static String getUserDefaults(String key, String defaultValue) {
        SharedPreferences prefs = userDefaults();
        // SharedPreferences throws ClassCastException when the key was stored with another type,
        // e.g. an int read through this String overload.
        return prefs == null ? defaultValue : prefs.getString(key, defaultValue);
    }

    public static int getUserDefaults(String key, int defaultValue) {
        SharedPreferences prefs = userDefaults();
        return prefs == null ? defaultValue : prefs.getInt(key, defaultValue);
    }

    public static long getUserDefaults(String key, long defaultValue) {
        SharedPreferences prefs = userDefaults();
        return prefs == null ? defaultValue : prefs.getLong(key, defaultValue);
    }

    public static boolean getUserDefaults(String key, boolean defaultValue) {
        SharedPreferences prefs = userDefaults();
        return prefs == null ? defaultValue : prefs.getBoolean(key, defaultValue);
    }

    public static void setUserDefaults(String key, String value) {
        SharedPreferences prefs = userDefaults();
        // apply makes the value visible to later reads at once and writes it to disk in the
        // background.
        if (prefs != null) prefs.edit().putString(key, value).apply();
    }

    public static void setUserDefaults(String key, int value) {
        SharedPreferences prefs = userDefaults();
        if (prefs != null) prefs.edit().putInt(key, value).apply();
    }

    public static void setUserDefaults(String key, long value) {
        SharedPreferences prefs = userDefaults();
        if (prefs != null) prefs.edit().putLong(key, value).apply();
    }

    public static void setUserDefaults(String key, boolean value) {
        SharedPreferences prefs = userDefaults();
        if (prefs != null) prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * A random number from min (inclusive) to max (exclusive).
     */
    public static int random(int min, int max) {
        // nextInt throws IllegalArgumentException unless min is below max; e.g. random(1, 4)
        // yields 1, 2 or 3.
        return ThreadLocalRandom.current().nextInt(min, max);
    }

    /**
     * Whether the device trusts the ISRG Root X1 certificate (Let's Encrypt), which older devices
     * lack.
     */
    public static boolean isISRGSupported() {
        try {
            // Initialising with a null KeyStore loads the system's own trusted certificates into
            // the default trust managers.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    for (X509Certificate certificate : ((X509TrustManager) manager).getAcceptedIssuers()) {
                        // Matches the subject's distinguished name as text, so any accepted issuer
                        // whose name contains that common name counts.
                        if (certificate.getSubjectX500Principal().getName().contains("CN=ISRG Root X1")) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while reading the trust store is logged and reported as not supported.
            MRGSLog.error("MRGS couldn't read the trusted certificates, cause: ", e);
        }
        return false;
    }
}
