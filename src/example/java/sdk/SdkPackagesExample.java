/*
 * Runs sample calls into several SDK packages in one method, under Robolectric so that Android
 * classes such as View and ObjectAnimator work, and prints each result instead of checking it. The
 * sections run one after another and share little. The single initializer is run twice, so the
 * output shows what a second run does. One View goes through both the fade and the slide, so the
 * slide starts from the alpha the fade left. The helper end moves an animator to its last frame to
 * read the target value.
 */
package sdk;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;

import com.ironsource.AnalyticsEvent;
import com.ironsource.ErrorCode;
import com.ironsource.ErrorReason;
import com.ironsource.EventDuration;
import com.moloco.sdk.internal.error.crash.data.network.SentryDsn;
import com.moloco.sdk.internal.error.crash.model.CrashReport;
import com.moloco.sdk.internal.error.crash.model.CrashReportJson;
import com.moloco.sdk.internal.error.crash.model.EnvelopeBuilder;
import com.quarilin.ads.mediation.base.initialize.SingleFlightInitializer;

import io.appmetrica.analytics.billing.impl.c;
import io.appmetrica.analytics.billing.impl.q;
import io.appmetrica.analytics.billing.impl.r;
import io.appmetrica.analytics.protobuf.nano.MessageNano;
import io.bidmachine.rendering.model.ExecutionMode;
import io.bidmachine.rendering.model.MediaSourceKt;
import io.bidmachine.rendering.model.UrlMediaSource;
import io.bidmachine.rendering.model.animation.effect.AnimationBase;
import io.bidmachine.rendering.model.animation.effect.AnimationDirection;
import io.bidmachine.rendering.model.animation.effect.FadeAnimationEffect;
import io.bidmachine.rendering.model.animation.effect.SlideAnimationEffect;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the part of the SDKs that would call the carried packages (ironSource, Moloco, Quarilin,
 * BidMachine, AppMetrica): calls each job with sample input and prints what it gives back. It is no
 * test and asserts nothing; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkPackagesExample {

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void run() throws Exception {
        System.out.println("== ironSource AnalyticsEvent.ShowEvent.showFailed(...).dispatch(sink)");
        // Each event is built by a static factory and then handed a sink lambda, which receives
        // the code and entities it records and prints them.
        AnalyticsEvent.ShowEvent.showFailed(new ErrorCode(3), new ErrorReason("no fill"))
                .dispatch((code, entities) -> System.out.println("record " + code + " " + entities));
        AnalyticsEvent.LoadEvent.loadFailed(new ErrorCode(7), new ErrorReason("timeout"), new EventDuration(1500))
                .dispatch((code, entities) -> System.out.println("record " + code + " " + entities));

        System.out.println("== Moloco crash report: decode, encode, envelope, DSN");
        // The JSON carries a fresh hex id from the envelope builder, so each run decodes a report
        // with a different event id.
        CrashReport report = CrashReportJson.INSTANCE.decodeReport("{\"event_id\":\"" + EnvelopeBuilder.INSTANCE.randomHexId()
                + "\",\"timestamp\":1700000000,\"release\":\"2.1\",\"sdk\":{\"version\":\"3.1\"},"
                + "\"exception\":{\"values\":[{\"type\":\"java.lang.IllegalStateException\",\"value\":\"boom\"}]},\"contexts\":{}}");
        // Encoding the decoded report again shows which fields survive the round trip.
        String json = CrashReportJson.INSTANCE.encodeReport(report);
        System.out.println("report: " + json);
        // 1_700_000_000_000 milliseconds is the report's timestamp of 1700000000 seconds times
        // 1000, so the envelope header and the item describe the same instant.
        byte[] envelope = EnvelopeBuilder.INSTANCE.buildEnvelope(report.getEventId(),
                EnvelopeBuilder.INSTANCE.formatTimestamp(1_700_000_000_000L), json);
        System.out.println("envelope:\n" + new String(envelope, StandardCharsets.UTF_8));
        // The parsed DSN gives both the endpoint URL and the auth header, so one string is enough
        // for both.
        SentryDsn dsn = SentryDsn.Companion.parse("https://public@o1.ingest.example.com/42");
        System.out.println("endpoint: " + dsn.getEndpointUrl() + ", auth: " + dsn.getAuthHeader());

        System.out.println("== Quarilin SingleFlightInitializer.run, twice");
        SingleFlightInitializer<String> initializer = new SingleFlightInitializer<>();
        for (int i = 0; i < 2; i++) {
            // Java calls the suspend function by passing runBlocking's continuation by hand. The
            // raw Function1 casts, which the method's SuppressWarnings covers, stand in for the
            // Kotlin function types. The flight invokes onComplete synchronously with a Success,
            // and the cast to Success throws if any other result comes back.
            SingleFlightInitializer.Result.Success result = (SingleFlightInitializer.Result.Success) BuildersKt.runBlocking(
                    EmptyCoroutineContext.INSTANCE, (scope, continuation) -> initializer.run(null, (Function1) onComplete -> {
                        System.out.println("init flight started");
                        ((Function1) onComplete).invoke(new SingleFlightInitializer.Result.Success<>("sdk ready"));
                        return Unit.INSTANCE;
                    }, continuation));
            System.out.println("result: " + result.getValue() + ", completed: " + initializer.isCompleted());
        }

        System.out.println("== BidMachine rendering model");
        System.out.println("ExecutionMode.get(\"sequence\"): " + ExecutionMode.Companion.get("sequence"));
        // The second list mixes a non-string and a blank entry, to show how urlsToMediaSource
        // handles input that is not a clean list of URLs.
        for (Object urls : Arrays.asList(Arrays.asList("https://cdn.example.com/a.mp4", "https://cdn.example.com/b.m3u8"),
                Arrays.asList("https://cdn.example.com/a.mp4", 3, " "))) {
            UrlMediaSource source = (UrlMediaSource) MediaSourceKt.urlsToMediaSource((java.util.List<?>) urls);
            System.out.println("urlsToMediaSource(" + urls + "): " + source.getDeliveryType() + " " + source.getUrls());
        }
        // A View needs a Context, and Robolectric builds an Activity to provide one.
        View view = new View(Robolectric.buildActivity(Activity.class).get());
        // Laying the view out gives it a 200 by 100 size, so effects that depend on the view's
        // size have real numbers to work with.
        view.layout(0, 0, 200, 100);
        FadeAnimationEffect fade = new FadeAnimationEffect();
        // The state is saved before prepareView changes the view, and the printed alpha is the
        // value prepareView set as the start.
        fade.onSaveViewState(view);
        fade.prepareView(view, true);
        ObjectAnimator fadeIn = fade.buildAnimator(view, true);
        System.out.println("fade in: " + fadeIn.getPropertyName() + " from " + view.getAlpha() + " to " + end(fadeIn));
        // The printed translationX is read after prepareView, so it shows the starting offset that
        // the slide sets for this direction and base.
        SlideAnimationEffect slide = new SlideAnimationEffect(AnimationDirection.Companion.get("left"), AnimationBase.Companion.get("self"));
        slide.onSaveViewState(view);
        slide.prepareView(view, true);
        ObjectAnimator slideIn = slide.buildAnimator(view, true);
        System.out.println("slide in from the right: " + slideIn.getPropertyName() + " from " + view.getTranslationX() + " to " + end(slideIn));

        System.out.println("== AppMetrica billing messages");
        // The fields are set directly, then MessageNano serializes the message and parseFrom reads
        // the bytes back.
        c purchase = new c();
        purchase.b = "sku.gold";
        purchase.d = 1_700_000_000_000L;
        byte[] bytes = MessageNano.toByteArray(purchase);
        System.out.println("c: " + bytes.length + " bytes " + Arrays.toString(bytes) + ", parsed back: " + c.parseFrom(bytes).b);
        r config = new r();
        config.b = new q();
        config.b.a = 3600;
        bytes = MessageNano.toByteArray(config);
        // Nothing sets q.b, so the value printed for it is whatever parsing gives an unset field.
        System.out.println("r with q: " + Arrays.toString(bytes) + ", parsed back: q.a=" + r.parseFrom(bytes).b.a + " q.b=" + r.parseFrom(bytes).b.b);
    }

    /**
     * Sets the fraction to 1 without starting the animator, so getAnimatedValue returns the end
     * value. The return type is Object because that value's type depends on the animated property.
     */
    private static Object end(ObjectAnimator animator) {
        animator.setCurrentFraction(1f);
        return animator.getAnimatedValue();
    }
}
