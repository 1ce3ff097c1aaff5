package games.my.mrgs.utils.optional;

/**
 * Takes two values, e.g. a result and an error, and returns nothing.
 */
public interface BiConsumer<T, U> {
    /**
     * first has type T and second has type U, in that order.
     */
    void accept(T first, U second);
}
