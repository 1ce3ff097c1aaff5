package games.my.mrgs.utils;

import androidx.annotation.Nullable;

import games.my.mrgs.utils.optional.Optional;

import java.util.Collection;

/**
 * Common collections utils
 */
public abstract class MRGSCollections {

    public interface Predicate<T, V> {
        boolean match(T element, V arg);
    }

    /**
     * Returns the first element that matches fixedValue in iteration order, or an empty Optional
     * if none matches.
     */
    public static <T, V> Optional<T> find(Collection<T> collection, @Nullable V fixedValue, Predicate<T, V> predicate) {
        for (T element : collection) {
            if (predicate.match(element, fixedValue)) {
                return Optional.of(element);
            }
        }

        return Optional.empty();
    }
}
