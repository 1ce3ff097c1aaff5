/*
 * Checks that asking for the store country with no billing service available still answers exactly
 * once, with null.
 */
package com.jalrorel.spacearena.storefront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayStorefrontTest {

    @Test
    public void withNoBillingServiceTheCountryIsNull() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        List<String> answers = new ArrayList<>();
        // Each answer is appended to the list, so the size shows how many times the callback ran.
        GooglePlayStorefront.fetchCountry(UnityPlayer.currentActivity, answers::add);
        // The answer may be posted to the main looper, so the looper is idled before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }
}
