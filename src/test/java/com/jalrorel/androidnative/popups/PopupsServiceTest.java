/*
 * Tests the cancelable and not-cancelable alert dialogs and the messages they send to Unity, which
 * are read back from the log under the "Unity" tag. The cancelable form's last argument is a
 * confirmation text: when it is set, the first back press only shows it as a toast. Button texts
 * that are empty or null leave that button out.
 */
package com.jalrorel.androidnative.popups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PopupsServiceTest {

    @Before
    public void startUnityActivity() {
        // Each test starts the player activity before showing a dialog.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @Test
    public void aButtonSendsItsResultToUnity() {
        // The arguments run title, message, then the positive, negative and neutral texts, and
        // last the confirmation text.
        PopupsService.showCancelableAlertDialog("Quit?", "Progress is saved", "Yes", "No", "Later", null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the message posted by the click be logged before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("MobileNativePopupsManager.OnPopupClosed(Negative)"), unityMessages());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backClosesTheCancelableDialogWithDismiss() {
        // An empty confirmation text means the first back press closes the dialog at once and
        // reports Dismiss.
        PopupsService.showCancelableAlertDialog("Quit?", "Progress is saved", "Yes", "No", "", "");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        pressBack(dialog);
        assertFalse(dialog.isShowing());
        assertEquals(List.of("MobileNativePopupsManager.OnPopupClosed(Dismiss)"), unityMessages());
    }

    @Test
    public void withAConfirmationTheFirstBackOnlyShowsTheToast() {
        // With a confirmation text, the first back press shows the toast and sends nothing to
        // Unity; the second closes the dialog and reports Dismiss.
        PopupsService.showCancelableAlertDialog("Quit?", "Progress is saved", "Yes", null, null, "Press again");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        pressBack(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Press again", ShadowToast.getTextOfLatestToast());
        assertTrue(unityMessages().isEmpty());
        pressBack(dialog);
        assertFalse(dialog.isShowing());
        assertEquals(List.of("MobileNativePopupsManager.OnPopupClosed(Dismiss)"), unityMessages());
    }

    @Test
    public void theNotCancelableDialogIgnoresBack() {
        // Neither the back key nor `onBackPressed()` closes this dialog. Only a button does, and
        // the positive one reports "Positive".
        PopupsService.showNotCancelableAlertDialog("Update", "A new version is out", "Update", null, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        pressBack(dialog);
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertTrue(unityMessages().isEmpty());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("MobileNativePopupsManager.OnPopupClosed(Positive)"), unityMessages());
    }

    @Test
    public void aButtonWithNoTextIsLeftOut() {
        // Both an empty positive text and a null negative text leave their buttons GONE, while the
        // neutral "OK" stays visible.
        PopupsService.showNotCancelableAlertDialog("Info", "Done", "", null, "OK");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
    }

    /**
     * Sends both key-down and key-up, because a dialog acts on back at key-up after it has tracked
     * the down event. The looper is then idled so that any toast or message it posts appears.
     * `OlderServicesTest` uses this through a static import.
     */
    public static void pressBack(AlertDialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the Unity stand-in logged, as "object.method(message)". */
    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            // Rewrites "UnitySendMessage(a, b, c)" as "a.b(c)". The third group may be empty, and
            // lines that don't match pass through unchanged. For example,
            // "UnitySendMessage(MobileNativePopupsManager, OnPopupClosed, Dismiss)" becomes
            // "MobileNativePopupsManager.OnPopupClosed(Dismiss)".
            messages.add(item.msg.replaceFirst("UnitySendMessage\\((\\w+), (\\w+), (\\w*)\\)", "$1.$2($3)"));
        }
        return messages;
    }
}
