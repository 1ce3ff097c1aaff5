package games.my.mrgs.utils.optional;

public abstract class Nulls {

    /**
     * @throws IllegalArgumentException if the given object is {@code null}
     */
    public static Object validate(Object object) {
        // Passes no name, so the message is the generic "The value is null".
        return validate(object, null);
    }

    /**
     * @param name the optional name for more informative error messages
     * @throws IllegalArgumentException if the given object is {@code null}
     */
    public static Object validate(Object object, String name) {
        // Returns the object unchanged when it is not null, so it can wrap an expression inline.
        if (object == null) {
            if (name == null) {
                throw new IllegalArgumentException("The value is null");
            }
            throw new IllegalArgumentException("'" + name + "' is null");
        }
        return object;
    }
}
