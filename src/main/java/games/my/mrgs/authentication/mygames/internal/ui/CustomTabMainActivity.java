/*
 * Runs a browser-based login in a custom tab and turns the browser's return into a login result.
 * onCreate builds a MyGamesLoginController from the launch extras, or from saved state after
 * recreation, then opens the controller's URL in the named browser package. A redirect back
 * arrives as a VIEW intent through onNewIntent and goes to the controller, which reports the
 * result and dismisses this activity. If the tab closes without such a redirect, onActivityResult
 * schedules a short delayed cancel, and a redirect that arrives in time removes it.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.internal.CustomTab;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSStringUtils;

public final class CustomTabMainActivity extends Activity implements WebViewInterface {
    public static final String EXTRA_PARAMS = CustomTabMainActivity.class.getSimpleName() + ".extra_params";
    /**
     * Delay in milliseconds before a cancelled custom tab becomes a cancelled login; a redirect
     * delivered through onNewIntent within this window removes the pending runnable.
     */
    private static final long POSTPONE_TIME_DEFAULT = 100L;
    private static final int REQUEST_CODE = 1894;

    /**
     * Main-looper handler, so the postponed dismissal runs on the UI thread and onNewIntent can
     * remove it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WebViewController webViewController;
    @Nullable
    private Runnable postponedDismiss;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);

        // After recreation the tab is already open, so only the controller is rebuilt from the
        // saved bundle; its state value is restored with it, so the redirect still matches.
        if (savedInstanceState != null) {
            webViewController = createController(savedInstanceState);
        } else {
            Intent intent = getIntent();
            Bundle extras = intent.getBundleExtra(EXTRA_PARAMS);

            if (extras == null || extras.isEmpty()) {
                MRGSLog.vp("MRGSMyGames CustomTabMainActivity extras can't be null or empty");
                finish();
                return;
            }

            webViewController = createController(extras);
            String customTabPackageName = webViewController.getCustomTabPackage();

            if (MRGSStringUtils.isEmpty(customTabPackageName)) {
                MRGSLog.error("MRGSMyGames CustomTabMainActivity, CustomTab package cannot be null or empty");
                finish();
                return;
            }

            CustomTab customTab = new CustomTab(webViewController.getUrl(), customTabPackageName);

            // Launched for a result so that closing the tab reaches onActivityResult.
            if (!customTab.openCustomTabForResult(this, REQUEST_CODE)) {
                MRGSLog.error("MRGSMyGames couldn't launch browser: " + customTabPackageName);
                finish();
                return;
            }
        }

        // The launch intent built by MyGamesLoginController has no action, so this does nothing
        // then; it acts only when the current intent is a VIEW intent from the browser.
        tryHandleLogin(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MRGSLog.d("MRGSMyGames CustomTabMainActivity onNewIntent " + intent);
        // A redirect has arrived, so the pending cancel from onActivityResult must not run after
        // it.
        if (postponedDismiss != null) {
            handler.removeCallbacks(postponedDismiss);
            postponedDismiss = null;
        }
        super.onNewIntent(intent);
        tryHandleLogin(intent);
    }

    private void tryHandleLogin(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            // this is the return from the browser
            String dataString = intent.getDataString();
            MRGSLog.d("MRGSMyGames CustomTabMainActivity tryHandleLogin " + dataString);

            // The controller returns true only for the success URL, after sending the result and
            // closing this activity itself; any other return URL just finishes the activity here
            // without sending a result.
            if (!webViewController.shouldOverrideUrlLoading(dataString)) {
                MRGSLog.d("MRGSMyGames CustomTabMainActivity tryHandleLogin failed");
                dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity first, then reports a cancelled login to the callback.
        super.onBackPressed();
        webViewController.dismiss();
    }


    private WebViewController createController(Bundle extras) {
        return new MyGamesLoginController(this, extras);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        webViewController.saveStateToBundle(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            // The tab reports cancelled when it closes; the dismissal is posted rather than run
            // now, so a redirect delivered right after can cancel it. If it runs, the callback
            // gets a cancelled error and the activity finishes.
            if (resultCode == RESULT_CANCELED) {
                if (!isFinishing()) {
                    postponedDismiss = () -> {
                        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onActivityResult with resultCode: " + resultCode);
                        webViewController.dismiss();
                        dismiss();
                    };
                    handler.postDelayed(postponedDismiss, POSTPONE_TIME_DEFAULT);
                }
            }
        }
    }

    @Override
    public void dismiss() {
        // Keeps repeated dismissals, from the controller and from the postponed runnable, from
        // calling finish a second time.
        if (!isFinishing()) {
            finish();
        }
    }

}
