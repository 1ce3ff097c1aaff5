/*
 * Exercises the animation effects and the model helpers. Each effect saves the view's state,
 * prepares the view for showing or hiding, builds an animator and restores the saved state when
 * the animation ends. The animator's end value is read by jumping it to its last fraction. Slide
 * distances come from the view's own size, or, for the screen base, from the view's place in a
 * window of known size. The last tests cover key lookups and how a list of URLs picks a delivery
 * type.
 */
package io.bidmachine.rendering.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import io.bidmachine.rendering.model.animation.effect.AnimationBase;
import io.bidmachine.rendering.model.animation.effect.AnimationDirection;
import io.bidmachine.rendering.model.animation.effect.FadeAnimationEffect;
import io.bidmachine.rendering.model.animation.effect.LayoutAnimationEffect;
import io.bidmachine.rendering.model.animation.effect.SlideAnimationEffect;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderingModelTest {

    private static float end(ObjectAnimator animator) {
        // Jumping to fraction 1 gives the value the animator ends on without running time; the
        // cast holds because the effects animate float properties such as alpha and translation.
        animator.setCurrentFraction(1f);
        return (float) animator.getAnimatedValue();
    }

    private static View sized(int width, int height) {
        View view = new View(Robolectric.buildActivity(Activity.class).get());
        // Laying out the view gives it a width and height with no parent or measure pass, and the
        // self-based slides read these.
        view.layout(0, 0, width, height);
        return view;
    }

    @Test
    public void fadeShowsFromTransparentToTheSavedAlphaAndRestoresIt() {
        View view = sized(100, 50);
        view.setAlpha(0.8f);
        FadeAnimationEffect fade = new FadeAnimationEffect();
        fade.onSaveViewState(view);
        fade.prepareView(view, true);
        assertEquals(0f, view.getAlpha(), 0f);
        assertEquals(0.8f, end(fade.buildAnimator(view, true)), 0f);
        assertEquals(0f, end(fade.buildAnimator(view, false)), 0f);
        view.setAlpha(0.1f);
        fade.onAnimationEnd(view);
        // onAnimationEnd puts back the saved 0.8, whatever the alpha is now.
        assertEquals(0.8f, view.getAlpha(), 0f);
        // A layout effect gives no animator, so it is checked directly rather than through end.
        assertNull(new LayoutAnimationEffect().buildAnimator(view, true));
    }

    @Test
    public void slideStartsOnTheOppositeSideAndHidesInItsDirection() {
        View view = sized(200, 80);
        view.setTranslationX(10f);
        SlideAnimationEffect left = new SlideAnimationEffect(AnimationDirection.Left, AnimationBase.Self);
        left.onSaveViewState(view);
        left.prepareView(view, true);
        // Showing to the left starts one width to the right of the saved spot: 10 + 200 = 210.
        assertEquals(210f, view.getTranslationX(), 0f);
        assertEquals(10f, end(left.buildAnimator(view, true)), 0f);
        // Hiding goes one width left of the saved spot: 10 - 200 = -190.
        assertEquals(-190f, end(left.buildAnimator(view, false)), 0f);
        left.onAnimationEnd(view);
        assertEquals(10f, view.getTranslationX(), 0f);

        SlideAnimationEffect down = new SlideAnimationEffect(AnimationDirection.Down, AnimationBase.Self);
        down.onSaveViewState(view);
        down.prepareView(view, false);
        // Preparing to hide leaves the view at its saved 0, and hiding down then moves it one
        // height: 0 + 80 = 80.
        assertEquals(0f, view.getTranslationY(), 0f);
        assertEquals(80f, end(down.buildAnimator(view, false)), 0f);
    }

    @Test
    public void screenBaseMeasuresToTheAdViewAndTheWindowEdge() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout adView = new FrameLayout(activity);
        View view = new View(activity);
        adView.addView(view, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(adView);
        View root = adView.getRootView();
        // The root is measured and laid out at exactly 400 by 800, so the window edges that the
        // screen base measures to are known.
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 800);
        view.offsetTopAndBottom(300);
        view.offsetLeftAndRight(50);
        int[] at = new int[2];
        // The view's window position after the offsets of 50 and 300; the expected values are
        // built from it.
        view.getLocationInWindow(at);

        SlideAnimationEffect up = new SlideAnimationEffect(AnimationDirection.Up, AnimationBase.Screen);
        up.prepareView(view, true);
        // Showing up from the screen starts with the view's top at the window's bottom edge, 800.
        assertEquals(800f - at[1], view.getTranslationY(), 0f);
        view.setTranslationY(0f);   // the window position counts the translation
        // Hiding up ends with the view's top at -100, one view height above the window, so all of
        // it is out.
        assertEquals(-100f - at[1], end(up.buildAnimator(view, false)), 0f);
        SlideAnimationEffect right = new SlideAnimationEffect(AnimationDirection.Right, AnimationBase.Screen);
        right.prepareView(view, true);
        // Showing to the right starts with the view's left at -200, one view width left of the
        // window, and hiding ends at the right edge, 400.
        assertEquals(-200f - at[0], view.getTranslationX(), 0f);
        view.setTranslationX(0f);
        assertEquals(400f - at[0], end(right.buildAnimator(view, false)), 0f);
    }

    @Test
    public void keysLookUpConstantsOrNull() {
        // Lookups take the lowercase key; an unknown key or null gives null rather than throwing.
        assertSame(ExecutionMode.Sequence, ExecutionMode.Companion.get("sequence"));
        assertSame(AnimationBase.Screen, AnimationBase.Companion.get("screen"));
        assertSame(AnimationDirection.Down, AnimationDirection.Companion.get("down"));
        assertNull(AnimationDirection.Companion.get("diagonal"));
        assertNull(ExecutionMode.Companion.get(null));
    }

    @Test
    public void anHlsUrlIsStreamedAndOtherUrlsArePreloaded() {
        // Non-strings such as 7 are skipped; the HLS URL wins even with an upper-case extension
        // and a query string, and the list then holds only it.
        UrlMediaSource streamed = (UrlMediaSource) MediaSourceKt.urlsToMediaSource(
                Arrays.asList("https://cdn.example.com/a.mp4", 7, "https://cdn.example.com/live/b.M3U8?t=1"));
        assertEquals(MediaSource.DeliveryType.STREAM, streamed.getDeliveryType());
        assertEquals(Arrays.asList("https://cdn.example.com/live/b.M3U8?t=1"), streamed.getUrls());

        // Without an HLS URL, null and blank entries are dropped and the rest are kept in order
        // for preloading.
        UrlMediaSource preloaded = (UrlMediaSource) MediaSourceKt.urlsToMediaSource(
                Arrays.asList(null, " ", "https://cdn.example.com/a.mp4", "https://cdn.example.com/b.webm"));
        assertEquals(MediaSource.DeliveryType.PRELOAD, preloaded.getDeliveryType());
        assertEquals(Arrays.asList("https://cdn.example.com/a.mp4", "https://cdn.example.com/b.webm"), preloaded.getUrls());

        // With no usable URL there is no media source at all.
        assertNull(MediaSourceKt.urlsToMediaSource(Arrays.asList(1, "", null)));
    }
}
