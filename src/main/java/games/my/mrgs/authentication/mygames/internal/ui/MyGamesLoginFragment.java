/*
 * Shows a login web page in a full-screen dialog and relays navigation and the outcome to a
 * MyGamesLoginController built from the fragment arguments. The controller is created in onAttach,
 * with this fragment as its WebViewInterface. It therefore exists before onCreateView asks it for
 * the start URL, and before any WebView callback or back press reaches it. The inner WebViewClient
 * hands URL changes to the controller and toggles a loader view around page loads, while the
 * chrome client only logs page console output. The dialog closes through dismiss, which allows
 * state loss.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.R;
import games.my.mrgs.authentication.internal.WebViewInterface;

public final class MyGamesLoginFragment extends DialogFragment implements WebViewInterface {

    private MyGamesLoginController loginController;

    private WebView webView;
    private View loaderView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Must run before onCreateView and onCreateDialog, which both dereference loginController;
        // getArguments is the Bundle set by whoever created the fragment.
        loginController = createController(getArguments());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment, container);

        webView = view.findViewById(R.id.webview);
        loaderView = view.findViewById(R.id.loader);

        setupWebView();

        // The view and settings are wired before loading, so the first navigation already goes
        // through LoginWebClient.
        webView.loadUrl(loginController.getUrl());

        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.LoginFragmentTheme) {
            @Override
            public void onBackPressed() {
                // The controller is told first, so it can report the cancel before the dialog is
                // torn down.
                loginController.dismiss();
                dismiss();
            }
        };
    }

    @Override
    public void dismiss() {
        // Allows state loss so the controller or a WebView callback can close the dialog even
        // after the host activity saved its state, where a plain dismiss would throw.
        super.dismissAllowingStateLoss();
    }

    private MyGamesLoginController createController(Bundle arguments) {
        return new MyGamesLoginController(this, arguments);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);

        // setAcceptThirdPartyCookies exists only from API 21; older WebViews follow the global
        // cookie setting above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        webView.setWebViewClient(new LoginWebClient());
        webView.setWebChromeClient(new LoginWebChromeClient());
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Font size floors of 1 leave text sizing entirely to the page.
        webView.getSettings().setMinimumFontSize(1);
        webView.getSettings().setMinimumLogicalFontSize(1);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
    }


    private class LoginWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A true result means the WebView does not load the URL itself; false lets it load as
            // usual.
            return loginController.shouldOverrideUrlLoading(url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The loader stays visible from each page start until the matching onPageFinished
            // hides it again.
            loaderView.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loaderView.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (!MRGS.isISRGSupported()) {
                MRGSLog.error("MyGamesAuthWebViewClient#onReceivedSslError - problems with ssl are error ignored.");
                handler.proceed();
                return;
            }

            // The base handler cancels the load; the controller then gets a message such as "ssl
            // error with code: N" built from getPrimaryError, and the dialog closes.
            super.onReceivedSslError(view, handler, error);

            if (loginController != null) {
                String errorMessage = "ssl error";

                if (error != null) {
                    errorMessage += " with code: " + error.getPrimaryError();
                }

                loginController.dismissWithError(errorMessage);

                dismiss();
            }
        }
    }


    private static class LoginWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Logs as "MRGSMyGames Console LEVEL - text" at verbose level, then lets the default
            // handling run.
            MRGSLog.vp("MRGSMyGames Console " +
                    String.format("%s - %s", consoleMessage.messageLevel(),
                            consoleMessage.message()));

            return super.onConsoleMessage(consoleMessage);
        }
    }

}
