/*
 * Single-method callback turning one value into another, used by Optional.map.
 */
package games.my.mrgs.utils.optional;

public interface Function<T, R> {
      R apply(T in);

}
