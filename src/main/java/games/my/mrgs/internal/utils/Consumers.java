/*
 * Supplies shared no-op consumers whose accept methods ignore their arguments; emptyBiConsumer
 * returns the same two-argument instance on every call, so callers can pass it where a callback is
 * required but nothing should happen.
 */
package games.my.mrgs.internal.utils;

import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

public abstract class Consumers {

    private static final Consumer EMPTY_CONSUMER = new EmptyConsumer();
    private static final BiConsumer EMPTY_BI_CONSUMER = new EmptyBiConsumer();

    public static BiConsumer emptyBiConsumer() {
        return EMPTY_BI_CONSUMER;
    }

    @SuppressWarnings("rawtypes")
    private static final class EmptyConsumer implements Consumer {
        @Override
        public void accept(Object param) {
        }
    }

    @SuppressWarnings("rawtypes")
    private static final class EmptyBiConsumer implements BiConsumer {
        @Override
        public void accept(Object first, Object second) {
        }
    }
}
