/*
 * Helpers that read redirect URIs and URL-encode values. parseResponseUri merges the query and
 * fragment parameters of a URI into one Bundle, and keys with an index are collected into string
 * lists.
 */
package games.my.mrgs.authentication.internal;

import android.net.Uri;
import android.os.Bundle;

import games.my.mrgs.utils.MRGSStringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Utility {

    private static final Pattern arrayPattern = Pattern.compile("(\\w+)(\\[\\d\\])");

    public static Bundle parseResponseUri(String url) {
        Uri uri = Uri.parse(url);

        // Get the bundle.
        Bundle bundle = Utility.parseUrlQueryString(uri.getEncodedQuery());
        bundle.putAll(Utility.parseUrlQueryString(uri.getEncodedFragment()));

        return bundle;
    }

    private static Bundle parseUrlQueryString(String query) {
        Bundle bundle = new Bundle();
        if (!MRGSStringUtils.isEmpty(query)) {
            final String[] parameters = query.split("&");
            Map<String, List<String>> arrays = new HashMap<>();

            for (final String parameter : parameters) {
                // Keys and values are URL-decoded only after the split, so an encoded '&' or '='
                // stays inside its value. A pair with a second '=' splits into more than two parts
                // and is dropped.
                final String[] keyValuePair = parameter.split("=");

                if (keyValuePair.length == 2) {
                    final String key = Uri.decode(keyValuePair[0]);
                    String value = Uri.decode(keyValuePair[1]);
                    final Matcher matcher = arrayPattern.matcher(key);
                    // Keys such as "ids[0]" match, being a name plus a single-digit index;
                    // "ids[10]" does not match and is stored as a plain key. The index is ignored
                    // and values are appended in the order they appear, so "ids[1]=b&ids[0]=a"
                    // gives [b, a].
                    if (matcher.matches()) {
                        final String arrayName = matcher.group(1);
                        List<String> arrayList = arrays.get(arrayName);
                        if (arrayList == null) {
                            arrayList = new ArrayList<>();
                        }
                        arrayList.add(value);
                        arrays.put(arrayName, arrayList);
                    } else {
                        bundle.putString(key, value);
                    }
                } else if (keyValuePair.length == 1) {
                    // A bare key such as "flag" is stored with an empty string value.
                    bundle.putString(Uri.decode(keyValuePair[0]), "");
                }
            }

            // Lists are added after all plain keys, so an array name that also appears as a plain
            // key has its string value replaced by the list.
            if (!arrays.isEmpty())
                for (Map.Entry<String, List<String>> entry : arrays.entrySet())
                    bundle.putStringArrayList(entry.getKey(), (ArrayList<String>) entry.getValue());
        }
        return bundle;
    }

    public static String encodeUrl(String value) {
        try {
            // Uses form encoding, where spaces become '+'. For example, "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

}
