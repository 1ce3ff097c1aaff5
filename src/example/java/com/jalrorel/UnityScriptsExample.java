/*
 * Calls the Unity-facing plug-in entry points one after another against a single game activity.
 * After each call it prints what is left behind: the latest dialog's state, the latest toast text,
 * the country callback, the interceptor's responses and a MediationInfo string. Dialogs are driven
 * through their buttons and through Back key events, and the main looper is idled after each
 * action so posted work runs before the next print.
 */
package com.jalrorel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.elvovia.ad.MediationInfo;
import com.jalrorel.androidnative.popups.PopupsService;
import com.jalrorel.androidnative.toasts.ToastsService;
import com.jalrorel.spacearena.storefront.GooglePlayStorefront;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import sg.bigo.ads.webview.VpaidWebResourceInterceptor;

/**
 * Plays the Unity scripts' part: starts the game's activity, calls each plug-in job with sample
 * input and prints what comes back. It is no test and asserts nothing; the README runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptsExample {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume before any plug-in call is
        // made.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        ShadowLog.stream = System.out;   // the Unity stand-in logs each UnitySendMessage

        System.out.println("== popups.PopupsService.showCancelableAlertDialog, then the Yes button");
        PopupsService.showCancelableAlertDialog("Quit?", "Progress is saved", "Yes", "No", "", "Press Back again to quit");
        // getLatestDialog returns the most recently shown dialog, so each lookup must come right
        // after the call that shows it.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("== the same popup, then Back twice");
        PopupsService.showCancelableAlertDialog("Quit?", "Progress is saved", "Yes", "No", "", "Press Back again to quit");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Back is pressed twice with a print between, so the output shows what the first press
        // leaves, the latest toast and whether the dialog still shows, and then what the second
        // press does.
        pressBack(dialog);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + ", showing: " + dialog.isShowing());
        pressBack(dialog);
        System.out.println("showing: " + dialog.isShowing());

        System.out.println("== popups.PopupsService.showNotCancelableAlertDialog, Back, then OK");
        PopupsService.showNotCancelableAlertDialog("Update", "A new version is out", "", "", "OK");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        pressBack(dialog);
        System.out.println("showing after Back: " + dialog.isShowing());
        // After the Back press above, the dialog is closed through its neutral button.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();

        System.out.println("== toasts.ToastsService");
        ToastsService.showShortToast("Saved");
        System.out.println("short toast: " + ShadowToast.getTextOfLatestToast());
        ToastsService.showLongToast("Level unlocked");
        System.out.println("long toast: " + ShadowToast.getTextOfLatestToast());

        System.out.println("== the older androidnative.PopupsService and ToastsService");
        com.jalrorel.androidnative.PopupsService.ShowAlertDialog("Tip", "Collect the stars", "Got it");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        pressBack(dialog);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + ", showing: " + dialog.isShowing());
        pressBack(dialog);
        System.out.println("showing: " + dialog.isShowing());
        com.jalrorel.androidnative.ToastsService.ShowShortToast("Old short");
        System.out.println("short toast: " + ShadowToast.getTextOfLatestToast());
        com.jalrorel.androidnative.ToastsService.ShowLongToast("Old long");
        System.out.println("long toast: " + ShadowToast.getTextOfLatestToast());

        System.out.println("== spacearena.storefront.GooglePlayStorefront.fetchCountry");
        // The looper is idled after the request so that a callback posted to the main thread gets
        // to run before the next section starts.
        GooglePlayStorefront.fetchCountry(UnityPlayer.currentActivity, code -> System.out.println("country: " + code));
        idle();

        System.out.println("== sg.bigo VpaidWebResourceInterceptor on a WebView");
        // The interceptor's constructor receives the path of a file that exists and holds a short
        // script.
        File creative = File.createTempFile("vpaid_creative", ".js");
        Files.writeString(creative.toPath(), "console.log('creative');");
        VpaidWebResourceInterceptor client = new VpaidWebResourceInterceptor(creative.getPath()) { };
        WebView view = new WebView(UnityPlayer.currentActivity);
        view.setWebViewClient(client);
        // Each URL goes through the String overload of shouldInterceptRequest. By the
        // WebViewClient contract a null result leaves the load to the WebView; a response's size
        // is found by reading its whole stream.
        for (String url : new String[] {"https://ads.example/vpaid_iframe.html", "https://ads.example/vpaid.js",
                "https://ads.example/vpaid_creative.js", "https://ads.example/other.js"}) {
            WebResourceResponse response = client.shouldInterceptRequest(view, url);
            System.out.println(url + " -> " + (response == null ? "parent client (null)"
                    : response.getMimeType() + ", " + response.getData().readAllBytes().length + " bytes"));
        }

        System.out.println("== com.elvovia MediationInfo");
        System.out.println(new MediationInfo("bigo", "4.9.1"));
        // Stops echoing log output once the run is done.
        ShadowLog.stream = null;
    }

    /**
     * A dialog acts on Back at key up only after it tracked the matching key down, so both events
     * are sent before queued work is run.
     */
    private static void pressBack(AlertDialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * Runs every task already due on the main looper; the plug-ins' UI work is only visible after
     * this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
