/*
 * Checks that the camelCase toast methods show the given text with the short and long durations,
 * once a player activity is running.
 */
package com.jalrorel.androidnative.toasts;

import static org.junit.Assert.assertEquals;

import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastsServiceTest {

    @Test
    public void showsShortAndLongToasts() {
        // The activity is set up before any toast is shown.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        ToastsService.showShortToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        // The long form is checked after the short one, so the latest toast must now carry
        // `LENGTH_LONG`.
        ToastsService.showLongToast("Level unlocked");
        assertEquals("Level unlocked", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
