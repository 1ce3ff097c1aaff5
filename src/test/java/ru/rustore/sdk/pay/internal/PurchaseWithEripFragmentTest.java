/*
 * Drives the purchase screen against PayApi's stores. put stores a purchase, and open adds the
 * fragment under a purchase id and pumps the main looper until the title shows. The tests then
 * check texts, visibility and whether the product and avatar images loaded. The stores are shared,
 * so they are cleared after each test.
 */
package ru.rustore.sdk.pay.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
        // PayApi.INSTANCE lives for the whole run, so without this the purchases, cache and user
        // would carry into the next test.
        PayApi.INSTANCE.getPurchases().clear();
        PayApi.INSTANCE.getCacheStore().clear();
        PayApi.INSTANCE.setUser(null);
    }

    @Test
    public void showsAProductAndTheUserWithTheirLoadedImages() {
        // The test's own picture.png, which showsPicture recognizes by its width, serves as both
        // the product image and the avatar.
        String picture = PurchaseWithEripFragmentTest.class.getResource("picture.png").toString();
        put("p-1", ProductType.CONSUMABLE_PRODUCT, "Gold pack", picture, null, false);
        PayApi.INSTANCE.setUser(new User("Anna", new Url(picture)));
        View view = open("p-1");
        waitFor(() -> showsPicture(view, R.id.sdk_pay_product_image) && showsPicture(view, R.id.sdk_pay_user_avatar));
        // The conditions are asserted again because waitFor may have given up.
        assertTrue(showsPicture(view, R.id.sdk_pay_product_image));
        assertTrue(showsPicture(view, R.id.sdk_pay_user_avatar));
        assertEquals("Gold pack", text(view, R.id.sdk_pay_product_title));
        // A consumable product gets this subtitle; a subscription gets a different one below.
        assertEquals("Product purchase", text(view, R.id.sdk_pay_product_subtitle));
        assertEquals(View.VISIBLE, view.findViewById(R.id.sdk_pay_user_info).getVisibility());
        assertEquals("Anna", text(view, R.id.sdk_pay_user_name));
        assertEquals(View.VISIBLE, view.findViewById(R.id.sdk_pay_rustore_logo).getVisibility());
    }

    @Test
    public void showsASubscriptionWithThePlaceholderForAnUnreachableImageAndHidesTheUserBlockWithoutAUser() throws Exception {
        // Port 1 on localhost gives the image load nowhere to connect, and with whiteLabel true
        // the logo is expected hidden.
        put("s-1", ProductType.SUBSCRIPTION, "Premium", "http://localhost:1/s-1.png", new ArrayList<>(), true);
        View view = open("s-1");
        // A failing load leaves no condition to poll for, so a fixed second passes before the
        // looper is idled to deliver the result.
        Thread.sleep(1_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(showsPicture(view, R.id.sdk_pay_product_image));
        // A drawable is still set even though it is not the picture, so something else took its
        // place.
        assertNotNull(((ImageView) view.findViewById(R.id.sdk_pay_product_image)).getDrawable());
        assertEquals("Premium", text(view, R.id.sdk_pay_product_title));
        assertEquals("Subscription purchase", text(view, R.id.sdk_pay_product_subtitle));
        assertEquals(View.GONE, view.findViewById(R.id.sdk_pay_user_info).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.sdk_pay_rustore_logo).getVisibility());
    }

    private static void put(String id, ProductType type, String title, String image, List<?> tariffs, boolean whiteLabel) {
        // The product and invoice ids are built from the purchase id, and the whiteLabel flag goes
        // into PurchaseBranding.
        PayApi.INSTANCE.getPurchases().put(new PurchaseId(id), new ProductPurchaseDto(
                null, "product-" + id, id, "invoice-" + id, PurchaseType.ONE_STEP, type,
                new ProductInfoDto("product-" + id, title, image, tariffs),
                "99 RUB", "INVOICE_CREATED", 1, 9900, 9900, true, PaymentFlow.PSP,
                new PurchaseBranding(whiteLabel)));
    }

    /** Adds the screen as the pay sheet would, with a purchase id, and waits for the fetched purchase. */
    private static View open(String purchaseId) {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup runs onCreate, so the fragment's views inflate under the
        // SDK's theme.
        controller.get().setTheme(R.style.SdkPayTheme);
        FragmentActivity activity = controller.setup().get();
        PurchaseWithEripFragment fragment = new PurchaseWithEripFragment();
        Bundle args = new Bundle();
        args.putSerializable("purchaseId", new PurchaseId(purchaseId));
        fragment.setArguments(args);
        // commitNow adds the fragment at once, so requireView does not throw on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.requireView();
        waitFor(() -> !text(view, R.id.sdk_pay_product_title).isEmpty());
        return view;
    }

    private static void waitFor(BooleanSupplier condition) {
        // Gives up after ten seconds without failing; callers assert afterwards.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Idling runs work posted to the main thread, and yielding lets background loading
            // threads move on between rounds.
            Thread.yield();
        }
    }

    /** Whether the image view shows the 24x24 picture.png rather than a placeholder (the example asks too). */
    public static boolean showsPicture(View view, int id) {
        Drawable drawable = ((ImageView) view.findViewById(id)).getDrawable();
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 24;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
