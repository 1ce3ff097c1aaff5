package games.my.mrgs.utils.optional;

/**
 * Takes one value and returns nothing; used for callbacks and Optional.ifPresent.
 */
public interface Consumer<T> {
    /**
     * if1 calls it at most once, and only when the union holds its first value.
     */
    void accept(T value);
}
