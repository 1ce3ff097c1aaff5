package games.my.mrgs.utils.optional;

/**
 * Holds one of two values: the first slot counts as set while the second is null.
 */
public class Union<A, B> {

    private final A value1;
    private final B value2;

    /**
     * Protected: unions are built through subclasses.
     */
    protected Union(A value1, B value2) {
        this.value1 = value1;
        this.value2 = value2;
    }

    public boolean is1() {
        // Only the second slot is checked, so a union with both values null counts as first, and
        // get1 returns null.
        return value2 == null;
    }

    public A get1() {
        return value1;
    }

    /**
     * Hands the first value to the consumer when it is set; returns this union for chaining.
     */
    public Union<A, B> if1(Consumer<? super A> consumer) {
        if (is1()) {
            consumer.accept(value1);
        }
        return this;
    }
}
