/*
 * Tests the PascalCase entry points against what they show: a popup whose back handling needs two
 * presses, and the short and long toasts.
 */
package com.jalrorel.androidnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.jalrorel.androidnative.popups.PopupsServiceTest.pressBack;

import android.app.AlertDialog;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The older popup and toasts, which Unity scripts call by their PascalCase names. */
@RunWith(RobolectricTestRunner.class)
public class OlderServicesTest {

    @Before
    public void startUnityActivity() {
        // Sets up the player activity before each test so that the popup and toasts are shown in a
        // running activity.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @Test
    public void theFirstBackShowsAToastAndTheSecondClosesThePopup() {
        // The three-argument form sets only the neutral button's text.
        PopupsService.ShowAlertDialog("Tip", "Collect the stars", "Got it");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Got it", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The first back press leaves the dialog open and shows a fixed toast text; only the
        // second press closes it.
        pressBack(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Hello toast!", ShadowToast.getTextOfLatestToast());
        pressBack(dialog);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void showsShortAndLongToasts() {
        // The short and long names map to `Toast.LENGTH_SHORT` and `Toast.LENGTH_LONG`.
        ToastsService.ShowShortToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        ToastsService.ShowLongToast("Level unlocked");
        assertEquals("Level unlocked", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
