package ru.rustore.sdk.pay.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.rustore.sdk.pay.R;
import ru.rustore.sdk.pay.model.ProductType;
import ru.rustore.sdk.pay.model.PurchaseId;
import ru.rustore.sdk.pay.model.PurchaseType;
import ru.rustore.sdk.pay.model.Url;

@RunWith(RobolectricTestRunner.class)
public class PurchaseWithEripFragmentTest {

    @After
    public void clearBackend() {
        PayApi.INSTANCE.getPurchases().clear();
        PayApi.INSTANCE.getCacheStore().clear();
        PayApi.INSTANCE.setUser(null);
    }

    @Test
    public void showsAProductAndTheUser() {
        put("p-1", ProductType.CONSUMABLE_PRODUCT, "Gold pack", null, false);
        PayApi.INSTANCE.setUser(new User2("Anna", new Url("https://avatar.test/anna.png")));
        View view = open("p-1");
        assertEquals("Gold pack", text(view, R.id.sdk_pay_product_title));
        assertEquals("Product purchase", text(view, R.id.sdk_pay_product_subtitle));
        assertEquals(View.VISIBLE, view.findViewById(R.id.sdk_pay_user_info).getVisibility());
        assertEquals("Anna", text(view, R.id.sdk_pay_user_name));
        assertEquals(View.VISIBLE, view.findViewById(R.id.sdk_pay_rustore_logo).getVisibility());
    }

    @Test
    public void showsASubscriptionAndHidesTheUserBlockWithoutAUser() {
        put("s-1", ProductType.SUBSCRIPTION, "Premium", new ArrayList<>(), true);
        View view = open("s-1");
        assertEquals("Premium", text(view, R.id.sdk_pay_product_title));
        assertEquals("Subscription purchase", text(view, R.id.sdk_pay_product_subtitle));
        assertEquals(View.GONE, view.findViewById(R.id.sdk_pay_user_info).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.sdk_pay_rustore_logo).getVisibility());
    }

    private static void put(String id, ProductType type, String title, List<?> tariffs, boolean whiteLabel) {
        PayApi.INSTANCE.getPurchases().put(new PurchaseId(id), new ProductPurchaseDto(
                null, "product-" + id, id, "invoice-" + id, PurchaseType.ONE_STEP, type,
                new ProductInfoDto("product-" + id, title, "https://img.test/" + id + ".png", tariffs),
                "99 RUB", "INVOICE_CREATED", 1, 9900, 9900, true, PaymentFlow.PSP,
                new PurchaseBranding(whiteLabel)));
    }

    /** Adds the screen as the pay sheet would, with a purchase id, and waits for the fetched purchase. */
    private static View open(String purchaseId) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.SdkPayTheme);
        FragmentActivity activity = controller.setup().get();
        PurchaseWithEripFragment fragment = new PurchaseWithEripFragment();
        Bundle args = new Bundle();
        args.putSerializable("purchaseId", new PurchaseId(purchaseId));
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.requireView();
        long end = System.currentTimeMillis() + 10_000;
        while (text(view, R.id.sdk_pay_product_title).isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return view;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
