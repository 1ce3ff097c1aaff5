/*
 * Tests an initializer that runs at most one start at a time, caches a success, and leaves a
 * failure or thrown exception uncached so a later call starts again. Callers that arrive during a
 * start join it and all get the first result. Its suspend methods are called from Java by passing
 * a Continuation inside `runBlocking`.
 */
package com.quarilin.ads.mediation.base.initialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quarilin.ads.mediation.base.initialize.SingleFlightInitializer.Result;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;

public class SingleFlightInitializerTest {

    /**
     * A new initializer and counter for each test, since JUnit builds a new instance per test
     * method.
     */
    private final SingleFlightInitializer<String> initializer = new SingleFlightInitializer<>();
    /**
     * Counts how many times a start block from `run` actually ran.
     */
    private final AtomicInteger starts = new AtomicInteger();

    /** Runs a suspend call of the initializer to its end. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static <T> T blocking(Function1<Continuation, Object> call) throws InterruptedException {
        // The lambda's second parameter is the coroutine's continuation, which is handed to the
        // suspend method; the result is cast without a check. `runBlocking` holds the calling
        // thread until the call finishes.
        return (T) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> call.invoke(continuation));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private Result<String> run(Result<String> outcome) throws InterruptedException {
        // A null first argument means no ready value. The start block counts itself and completes
        // at once with `outcome`.
        return blocking(c -> initializer.run(null, (Function1) onComplete -> {
            starts.incrementAndGet();
            ((Function1) onComplete).invoke(outcome);
            return Unit.INSTANCE;
        }, c));
    }

    @Test
    public void aSuccessIsCachedAndServedWithoutStartingAgain() throws Exception {
        Result<String> first = run(new Result.Success<>("ready"));
        assertEquals("ready", ((Result.Success<String>) first).getValue());
        assertTrue(initializer.isCompleted());

        // The second call would fail if it started, but it returns the cached "ready", and
        // `starts` stays at 1.
        Result<String> second = run(new Result.Failure("not called"));
        assertEquals("ready", ((Result.Success<String>) second).getValue());
        assertEquals(1, starts.get());
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void aFailureOrAThrowIsNotCachedSoTheNextCallerRetries() throws Exception {
        // A failure is returned but not cached, so the initializer is still not completed.
        assertTrue(run(new Result.Failure("offline")) instanceof Result.Failure);
        assertFalse(initializer.isCompleted());

        IllegalStateException boom = new IllegalStateException("boom");
        // The start block throws. The caller gets a Failure whose cause is that same exception,
        // not a propagated throw.
        Result<String> thrown = blocking(c -> initializer.run(null, (Function1) onComplete -> {
            throw boom;
        }, c));
        assertSame(boom, ((Result.Failure) thrown).getCause());

        assertEquals("ready", ((Result.Success<String>) run(new Result.Success<>("ready"))).getValue());
        // The count is 2: one for the failed run and one for this success. The throwing block
        // never touched the counter.
        assertEquals(2, starts.get());
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void aValueThatIsReadyIsCachedWithoutAFlight() throws Exception {
        // The ready value is used and cached; the start block would throw AssertionError if it
        // ran, so reaching the assertions proves it did not.
        Result<String> result = blocking(c -> initializer.run(() -> "already", (Function1) onComplete -> {
            throw new AssertionError("no flight");
        }, c));
        assertEquals("already", ((Result.Success<String>) result).getValue());
        assertTrue(initializer.isCompleted());
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void concurrentCallersJoinTheFlightAndOnlyTheFirstResultCounts() throws Exception {
        // Holds the leader's completion callback without calling it, so the start stays in flight
        // until the test decides.
        AtomicReference<Function1> callback = new AtomicReference<>();
        CompletableFuture<Result<String>> leader = CompletableFuture.supplyAsync(() -> {
            try {
                return blocking(c -> initializer.run(null, (Function1) onComplete -> {
                    callback.set((Function1) onComplete);
                    return Unit.INSTANCE;
                }, c));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // Polls every 5 ms until the leader's start block has run, so the start is surely in
        // flight before anyone tries to join.
        while (callback.get() == null) {
            Thread.sleep(5);
        }
        // While a start is in flight, planning a run with no ready value gives a Join.
        assertTrue(blocking(c -> initializer.planRun(null, c)) instanceof SingleFlightInitializerRunPlanJoin);
        // The joiner goes through `run`, whose start block would count. The final `starts` of 0
        // proves that it only joined.
        CompletableFuture<Result<String>> joiner = CompletableFuture.supplyAsync(() -> {
            try {
                return run(new Result.Success<>("not called"));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });

        Result<String> shared = new Result.Success<>("shared");
        // Only the first completion counts. The "late" value is ignored, and the leader gets back
        // the very object `shared`.
        callback.get().invoke(shared);
        callback.get().invoke(new Result.Success<>("late"));
        assertSame(shared, leader.get(5, TimeUnit.SECONDS));
        assertEquals("shared", ((Result.Success<String>) joiner.get(5, TimeUnit.SECONDS)).getValue());
        // After the flight, the cached "shared" is served without starting again.
        assertEquals("shared", ((Result.Success<String>) run(new Result.Success<>("again"))).getValue());
        assertEquals(0, starts.get());
    }
}
