package games.my.mrgs.utils.optional;

/**
 * <p/>
 * Handy wrapper to avoid {@link NullPointerException}s.
 * <p/>
 */
public class Optional<T> extends Union<T, Optional.Null> {

    /**
     * Shared empty instance; empty() and ofNullable(null) always return this same object.
     */
    private static final Optional EMPTY = new Optional<>(null, Null.INSTANCE);

    protected Optional(T value, Null none) {
        super(value, none);
    }

    /**
     * Creates optional instance.
     */
    public static <T> Optional<T> of( T present) {
        // Does not reject null, so of(null) gives a non-empty-marked wrapper around null; use
        // ofNullable for values that may be null.
        return new Optional<>(present, null);
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return EMPTY;
    }

    /**
     * Returns the empty instance for {@code null}, otherwise {@link Optional#of(Object)}.
     */
    public static <T> Optional<T> ofNullable( T present) {
        if ( present == null ) {
            return empty();
        }
        return of(present);
    }

    public boolean isPresent() {
        return is1();
    }

    public T get() {
        return get1();
    }

    /**
     * Consume present value.
     */
    public Optional<T> consumePresent( Consumer<? super T> present) {
        // Returns this instance so calls can be chained.
        return ( Optional<T> ) super.if1(present);
    }

    public void ifPresent( Consumer<? super T> present) {
        consumePresent(present);
    }

    public T orElse(T other) {
        return isPresent() ? get() : other;
    }

    /**
     * The supplier must be non-null even when a value is present, and it is only called when
     * empty.
     */
    public T orElseGet( Supplier<? extends T> other) {
        Nulls.validate(other);
        return isPresent() ? get() : other.get();
    }

    /**
     * Return optional instance, possibly containing new value.
     * If this instance is empty, return the empty instance (no call to {@code Function.apply()}).
     * If this value has present, if {@link Function#apply(Object)} returns {@code null}, optional.empty() will be returned.
     * @return A new optional instance.
     */
    public <R> Optional<R> map( Function<? super T, ? extends R> function) {
        // The function is checked before emptiness, so a null function throws even on the empty
        // instance.
        Nulls.validate(function);
        if (!isPresent()) {
            return empty();
        }
        return ofNullable(function.apply(get()));
    }

    /**
     * Marker for the empty side of the union; only the single private instance exists.
     */
    public static final class Null {

        private static final Null INSTANCE = new Null();

        private Null() {
        }
    }
}
