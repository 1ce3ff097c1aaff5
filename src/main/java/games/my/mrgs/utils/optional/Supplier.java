/*
 * Single-method source of a value, used by Optional.orElseGet to compute fallbacks lazily.
 */
package games.my.mrgs.utils.optional;

public interface Supplier<T> {
     T get();
}
