/*
 * Checks that each analytics event factory hands the sink its fixed numeric code and the entities
 * it was given, in argument order. It also checks that the entity array is copied and that empty
 * lists are not one shared object.
 */
package com.ironsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AnalyticsEventTest {

    /**
     * The sink appends to both lists on every dispatch, so index i of `codes` and of `lists`
     * describe the i-th dispatch.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<List<? extends EventEntity>> lists = new ArrayList<>();
    private final AnalyticsSink sink = (code, entities) -> {
        codes.add(code);
        lists.add(entities);
    };

    @Test
    public void factoriesDispatchTheirCodeAndEntitiesInOrder() {
        ErrorCode code = new ErrorCode(3);
        ErrorReason reason = new ErrorReason("no fill");
        EventDuration duration = new EventDuration(250L);
        LoaderState state = new LoaderState("loading");
        AnalyticsEvent.ShowEvent.showFailedWithDuration(code, reason, duration, state).dispatch(sink);
        AnalyticsEvent.LoadEvent.loadFailed(code, reason, duration).dispatch(sink);
        AnalyticsEvent.ApiErrorEvent.forbidden(code, reason).dispatch(sink);
        AnalyticsEvent.ShowEvent.showReady().dispatch(sink);

        // One code per factory, in dispatch order; `showReady` has no entities at all.
        assertEquals(Arrays.asList(104, 203, 403, 105), codes);
        assertEquals(Arrays.asList(code, reason, duration, state), lists.get(0));
        assertEquals(Arrays.asList(code, reason, duration), lists.get(1));
        assertEquals(Arrays.asList(code, reason), lists.get(2));
        assertTrue(lists.get(3).isEmpty());
    }

    @Test
    public void oneFlagPicksGoneOrLengthRequired() {
        // The flag alone picks the code: true gives 410 and false gives 411.
        AnalyticsEvent.ApiErrorEvent.goneOrLengthRequired(true).dispatch(sink);
        AnalyticsEvent.ApiErrorEvent.goneOrLengthRequired(false).dispatch(sink);
        assertEquals(Arrays.asList(410, 411), codes);
    }

    @Test
    public void entitiesAreCopiedAndEmptyListsAreNotShared() {
        // The caller's array is changed after the event is built, yet dispatch still yields "a",
        // so the factory keeps its own copy.
        EventEntity[] given = {new ErrorReason("a")};
        AnalyticsEvent event = AnalyticsEvent.LoadEvent.loadWithEntities(given);
        given[0] = new ErrorReason("b");
        event.dispatch(sink);
        assertEquals(Arrays.asList(new ErrorReason("a")), lists.get(0));

        AnalyticsEvent.LoadEvent.loadStarted().dispatch(sink);
        AnalyticsEvent.LoadEvent.loadStarted().dispatch(sink);
        // Two empty dispatches give two distinct list objects.
        assertNotSame(lists.get(1), lists.get(2));
    }
}
