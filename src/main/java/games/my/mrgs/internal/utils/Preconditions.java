/*
 * Argument checks that throw when a value is null or empty and otherwise return it for inline use;
 * the message is turned into text with String.valueOf, so a null message reads as "null".
 */
package games.my.mrgs.internal.utils;

import games.my.mrgs.utils.MRGSStringUtils;

public abstract class Preconditions {

    public static CharSequence checkStringNotEmpty(CharSequence chars, Object errorMessage) {
        if (MRGSStringUtils.isEmpty(chars)) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
        return chars;
    }

    public static Object checkNotNull(Object object, Object errorMessage) {
        if (object == null) {
            throw new NullPointerException(String.valueOf(errorMessage));
        }
        return object;
    }
}
