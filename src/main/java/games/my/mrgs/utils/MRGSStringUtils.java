package games.my.mrgs.utils;

public abstract class MRGSStringUtils {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence str) {
        return ! isEmpty(str);
    }

    /**
     * Null tokens are appended as "null". A null array throws NullPointerException.
     */
    public static String join(CharSequence delimiter, Object[] tokens) {
        int length = tokens.length;
        if (length == 0) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(tokens[0]);

            for(int i = 1; i < length; ++i) {
                sb.append(delimiter);
                sb.append(tokens[i]);
            }

            return sb.toString();
        }
    }

    /**
     * Masks values longer than 8 characters to their first and last 4, e.g. "abcdefghij" becomes
     * "abcd...ghij". Values of 8 characters or fewer are returned unmasked.
     */
    public static String cutCredentials(String value) {
        if (isEmpty(value)) return value;
        if (value.length() <= 8) return value;

        return new StringBuilder()
                .append(value.substring(0, 4))
                .append("...")
                .append(value.substring(value.length() - 4))
                .toString();
    }

    /**
     * Null and out-of-range numbers return false; a leading sign is accepted.
     */
    public static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
