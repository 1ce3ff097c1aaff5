/*
 * Feeds one of each purchase event to a dispatcher that wraps a listener writing every call as a
 * line of text, then compares the lines in order. Each event type must therefore reach exactly one
 * listener method, with its arguments in place.
 */
package ru.rustore.sdk.pay.internal;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ru.rustore.sdk.pay.callback.PurchaseEventListener;
import ru.rustore.sdk.pay.model.InvoiceId;
import ru.rustore.sdk.pay.model.PurchaseId;

public class PurchaseEventDispatcherTest {

    @Test
    public void eachEventReachesItsListenerMethod() {
        // A list rather than counters, so both order and arguments are checked.
        List<String> calls = new ArrayList<>();
        PurchaseEventDispatcher dispatcher = new PurchaseEventDispatcher(new PurchaseEventListener() {
            public void onPurchaseStarted(InvoiceId invoiceId, PurchaseId purchaseId) {
                calls.add("started " + invoiceId.getValue() + " " + purchaseId.getValue());
            }

            public void onPurchaseCompleted(InvoiceId invoiceId, PurchaseId purchaseId) {
                calls.add("completed " + invoiceId.getValue() + " " + purchaseId.getValue());
            }

            public void onPurchaseCompleted(PurchaseId purchaseId) {
                calls.add("completed " + purchaseId.getValue());
            }

            public void onPurchaseFailure(Throwable cause, PurchaseId purchaseId) {
                calls.add("failure " + cause.getMessage() + " " + purchaseId.getValue());
            }

            public void onPurchaseCancelled(PurchaseId purchaseId) {
                calls.add("cancelled " + purchaseId.getValue());
            }

            public void onPurchaseUnknown(PurchaseId purchaseId) {
                calls.add("unknown " + purchaseId.getValue());
            }
        });
        PurchaseId id = new PurchaseId("p");
        InvoiceId invoice = new InvoiceId("i");
        // Started is made with the purchase id first, but the listener gets the invoice id first,
        // so the expected line reads "started i p".
        dispatcher.invoke(new PurchaseEvent.Started(id, invoice));
        dispatcher.invoke(new PurchaseEvent.Completed(invoice, id));
        // A Completed without an invoice goes to the one-argument overload instead.
        dispatcher.invoke(new PurchaseEvent.Completed(null, id));
        // The failure line carries the exception's message, so the cause must be passed through as
        // given.
        dispatcher.invoke(new PurchaseEvent.Failed(id, new IllegalStateException("declined")));
        dispatcher.invoke(new PurchaseEvent.Cancelled(id));
        dispatcher.invoke(new PurchaseEvent.Unknown(id));
        assertEquals(Arrays.asList("started i p", "completed i p", "completed p", "failure declined p",
                "cancelled p", "unknown p"), calls);
    }
}
