/*
 * Opens the ERIP purchase fragment with data placed in PayApi.INSTANCE beforehand. It polls the
 * main looper until the fragment shows a title and both pictures, then prints what the view holds.
 * Two independent checks follow: one passes a server certificate to WebViewSslErrorHandler and
 * prints whether it calls proceed or cancel, and one passes a Completed event to
 * PurchaseEventDispatcher and prints which listener method it picks.
 */
package ru.rustore;

import static org.robolectric.Shadows.shadowOf;
import static ru.rustore.sdk.pay.internal.PurchaseWithEripFragmentTest.showsPicture;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.rustore.sdk.pay.R;
import ru.rustore.sdk.pay.callback.PurchaseEventListener;
import ru.rustore.sdk.pay.internal.ErrorLogger;
import ru.rustore.sdk.pay.internal.CertificateChainValidator;
import ru.rustore.sdk.pay.internal.PayApi;
import ru.rustore.sdk.pay.internal.PaymentFlow;
import ru.rustore.sdk.pay.internal.ProductInfoDto;
import ru.rustore.sdk.pay.internal.ProductPurchaseDto;
import ru.rustore.sdk.pay.internal.PurchaseBranding;
import ru.rustore.sdk.pay.internal.PurchaseEvent;
import ru.rustore.sdk.pay.internal.PurchaseEventDispatcher;
import ru.rustore.sdk.pay.internal.PurchaseWithEripFragment;
import ru.rustore.sdk.pay.internal.RawResourceReader;
import ru.rustore.sdk.pay.internal.User;
import ru.rustore.sdk.pay.internal.WebViewSslErrorHandler;
import ru.rustore.sdk.pay.model.InvoiceId;
import ru.rustore.sdk.pay.model.ProductType;
import ru.rustore.sdk.pay.model.PurchaseId;
import ru.rustore.sdk.pay.model.PurchaseType;
import ru.rustore.sdk.pay.model.Url;

/**
 * Plays the pay sheet's part: puts a purchase and a signed-in user into the pay backend's stand-in,
 * opens the ERIP purchase screen through a FragmentManager with the purchase id, as the pay sheet
 * would, and prints what it shows; then hands the SSL error handler an untrusted server certificate
 * and the dispatcher a purchase event. It is no test and asserts nothing; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class RuStorePaySheetExample {

    @Test
    public void run() throws Exception {
        // The image host is not reachable here: the product image and the avatar are a picture of this
        // project's, read through a file: URL.
        String picture = getClass().getResource("/ru/rustore/sdk/pay/internal/picture.png").toString();
        // Keyed by the same PurchaseId value that the fragment's arguments carry below; the
        // product info holds the picture URL as the product image.
        PayApi.INSTANCE.getPurchases().put(new PurchaseId("purchase-42"), new ProductPurchaseDto(
                "order-7", "gems_500", "purchase-42", "invoice-9", PurchaseType.ONE_STEP,
                ProductType.CONSUMABLE_PRODUCT, new ProductInfoDto("gems_500", "500 gems", picture, null),
                "149 RUB", "INVOICE_CREATED", 1, 14900, 14900, true, PaymentFlow.PSP, new PurchaseBranding(false)));
        // The avatar URL is the same picture, so both image checks look for it.
        PayApi.INSTANCE.setUser(new User("Ivan", new Url(picture)));

        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme has to be set before setup() runs onCreate, since views inflated after that
        // resolve their attributes from the activity's theme.
        controller.get().setTheme(R.style.SdkPayTheme);
        FragmentActivity activity = controller.setup().get();
        PurchaseWithEripFragment fragment = new PurchaseWithEripFragment();
        Bundle args = new Bundle();
        args.putSerializable("purchaseId", new PurchaseId("purchase-42"));
        fragment.setArguments(args);
        // commitNow runs the transaction at once, so requireView on the next line finds the
        // fragment's view instead of throwing IllegalStateException.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        View view = fragment.requireView();
        // The loop runs main-looper tasks and yields to other threads until the title has text and
        // both image views show the picture, or for 10 s. After the deadline it goes on and prints
        // whatever is shown.
        long end = System.currentTimeMillis() + 10_000;
        while ((text(view, R.id.sdk_pay_product_title).isEmpty() || !showsPicture(view, R.id.sdk_pay_product_image)
                || !showsPicture(view, R.id.sdk_pay_user_avatar)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        System.out.println("== ru.rustore pay sheet: PurchaseWithEripFragment for purchase-42");
        System.out.println("title: " + text(view, R.id.sdk_pay_product_title));
        System.out.println("subtitle: " + text(view, R.id.sdk_pay_product_subtitle));
        // The name is read only when the user info block is visible.
        System.out.println("user: " + (view.findViewById(R.id.sdk_pay_user_info).getVisibility() == View.VISIBLE
                ? text(view, R.id.sdk_pay_user_name) : "(hidden)"));
        System.out.println("product image shows the loaded picture: " + showsPicture(view, R.id.sdk_pay_product_image));
        System.out.println("avatar shows the loaded picture: " + showsPicture(view, R.id.sdk_pay_user_avatar));
        System.out.println("RuStore logo shown: " + (view.findViewById(R.id.sdk_pay_rustore_logo).getVisibility() == View.VISIBLE));

        System.out.println("== WebViewSslErrorHandler: SSL_UNTRUSTED for a server certificate issued under the bundled root");
        X509Certificate server;
        // The PEM resource is parsed as an X.509 certificate and wrapped in an SslCertificate for
        // an SSL_UNTRUSTED error; the stream is closed once parsed.
        try (InputStream in = getClass().getResourceAsStream("/ru/rustore/sdk/pay/internal/server.pem")) {
            server = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // The validator reads through RawResourceReader on the application context. The two
        // anonymous handler methods only print, so the output names the handler's decision.
        new WebViewSslErrorHandler(new CertificateChainValidator(new RawResourceReader(RuntimeEnvironment.getApplication())),
                new ErrorLogger(new ErrorLogger.Tracer())).onReceivedSslError(new SslErrorHandler() {
                    @Override
                    public void proceed() {
                        System.out.println("handler: proceed");
                    }

                    @Override
                    public void cancel() {
                        System.out.println("handler: cancel");
                    }
                }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(server), "https://pay.security.test/form"));

        System.out.println("== PurchaseEventDispatcher: Completed with an invoice");
        // The listener implements both onPurchaseCompleted overloads with distinct prints, so the
        // output shows which one the dispatcher calls for a Completed event carrying an invoice id
        // and a purchase id.
        new PurchaseEventDispatcher(new PurchaseEventListener() {
            public void onPurchaseStarted(InvoiceId invoiceId, PurchaseId purchaseId) {
                System.out.println("listener: onPurchaseStarted " + invoiceId + " " + purchaseId);
            }

            public void onPurchaseCompleted(InvoiceId invoiceId, PurchaseId purchaseId) {
                System.out.println("listener: onPurchaseCompleted " + invoiceId + " " + purchaseId);
            }

            public void onPurchaseCompleted(PurchaseId purchaseId) {
                System.out.println("listener: onPurchaseCompleted " + purchaseId);
            }

            public void onPurchaseFailure(Throwable cause, PurchaseId purchaseId) {
                System.out.println("listener: onPurchaseFailure " + cause + " " + purchaseId);
            }

            public void onPurchaseCancelled(PurchaseId purchaseId) {
                System.out.println("listener: onPurchaseCancelled " + purchaseId);
            }

            public void onPurchaseUnknown(PurchaseId purchaseId) {
                System.out.println("listener: onPurchaseUnknown " + purchaseId);
            }
        }).invoke(new PurchaseEvent.Completed(new InvoiceId("invoice-9"), new PurchaseId("purchase-42")));
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView, and
     * NullPointerException if the id is missing from the view tree.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
