package games.my.mrgs.authentication.internal;

/**
 * The screen that shows the sign-in page (a dialog or the Custom Tab host), closed by the controller.
 */
public interface WebViewInterface {

    /**
     * Closes the dialog or the Custom Tab host that shows the page.
     */
    void dismiss();
}
