/*
 * Builds each payment row view holder against a bare FrameLayout parent, binds it selected and
 * unselected, and checks which drawable resources and visibilities it shows. Every holder gets
 * click as its callback, so clicks records, in order, what each row handed back when tapped.
 */
package ru.rustore.sdk.pay.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.rustore.sdk.pay.R;

@RunWith(RobolectricTestRunner.class)
public class PaymentRowsTest {

    private final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
    /**
     * JUnit makes a new instance for each test, so this list starts empty in each one.
     */
    private final List<Object> clicks = new ArrayList<>();

    private Unit click(Object method) {
        clicks.add(method);
        // The holders take Kotlin function callbacks, whose Java form must return Unit.INSTANCE.
        return Unit.INSTANCE;
    }

    @Test
    public void newCardRowsClickAndMarkTheirSelection() {
        // This holder's callback takes no argument, so the lambda records a label of its own.
        new PaymentCardViewHolder(parent, () -> click("new card")).itemView.performClick();
        PaymentMethodViewHolder row = new PaymentMethodViewHolder(parent, this::click);
        row.bind(PaymentMethod.NewCard.INSTANCE, true);
        assertEquals(R.drawable.sdk_pay_selected_payment_method_background, res(row.itemView.getBackground()));
        row.itemView.performClick();
        // Rebinding after the click only changes the background; it adds no click.
        row.bind(PaymentMethod.NewCard.INSTANCE, false);
        assertEquals(R.drawable.sdk_pay_payment_method_background, res(row.itemView.getBackground()));
        assertEquals(List.of("new card", PaymentMethod.NewCard.INSTANCE), clicks);
    }

    @Test
    public void sberPayRowsShowTheBrandAndMarkTheirSelection() {
        SberPayMethodViewHolder method = new SberPayMethodViewHolder(parent, this::click);
        // With both flags true this row shows the whitelabel icon; the row below, bound with both
        // false, shows the logo instead.
        method.bind(PaymentMethod.SberPay.INSTANCE, true, true);
        ImageView icon = method.itemView.findViewById(R.id.sdk_pay_sber_pay_icon);
        assertEquals(R.drawable.sdk_pay_ic_sber_pay_whitelabel, res(icon.getDrawable()));
        assertEquals(R.drawable.sdk_pay_selected_payment_method_background, res(method.itemView.getBackground()));
        method.itemView.performClick();

        SberPayViewHolder row = new SberPayViewHolder(parent, this::click);
        row.bind(PaymentMethod.SberPay.INSTANCE, false, false);
        View content = row.itemView.findViewById(R.id.sdk_pay_sber_pay_item_content_layout);
        icon = row.itemView.findViewById(R.id.sdk_pay_sber_pay_icon);
        assertEquals(R.drawable.sdk_pay_illustration_sber_pay_logo, res(icon.getDrawable()));
        // Here the background sits on the content layout rather than the item view, and that
        // layout also takes the click.
        assertEquals(R.drawable.sdk_pay_payment_method_item_background, res(content.getBackground()));
        assertEquals(View.GONE, row.itemView.findViewById(R.id.sdk_pay_selection_marker).getVisibility());
        row.bind(PaymentMethod.SberPay.INSTANCE, true, false);
        assertEquals(R.drawable.sdk_pay_selected_payment_method_item_background, res(content.getBackground()));
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.sdk_pay_selection_marker).getVisibility());
        content.performClick();
        // One click from each holder, both handing back the same PaymentMethod.SberPay instance.
        assertEquals(List.of(PaymentMethod.SberPay.INSTANCE, PaymentMethod.SberPay.INSTANCE), clicks);
    }

    @Test
    public void sbpRowMarksItsSelectionAndShowsItsDivider() {
        SbpItemViewHolder row = new SbpItemViewHolder(parent, this::click);
        // The last flag drives the divider: false hides it and true shows it, whatever the
        // selection.
        row.bind(PaymentMethod.Sbp.INSTANCE, true, false);
        View content = row.itemView.findViewById(R.id.sdk_pay_sbp_item_content_layout);
        assertEquals(R.drawable.sdk_pay_selected_payment_method_item_background, res(content.getBackground()));
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.sdk_pay_selection_marker).getVisibility());
        assertEquals(View.GONE, row.itemView.findViewById(R.id.sdk_pay_sbp_item_divider).getVisibility());
        row.bind(PaymentMethod.Sbp.INSTANCE, false, true);
        assertEquals(R.drawable.sdk_pay_payment_method_item_background, res(content.getBackground()));
        assertEquals(View.GONE, row.itemView.findViewById(R.id.sdk_pay_selection_marker).getVisibility());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.sdk_pay_sbp_item_divider).getVisibility());
        content.performClick();
        assertEquals(List.of(PaymentMethod.Sbp.INSTANCE), clicks);
    }

    /**
     * getCreatedFromResId is Robolectric's record of the resource a drawable was inflated from, so
     * rows are compared by resource id rather than by drawable instance.
     */
    private static int res(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }
}
