/*
 * Builds alert dialogs on Unity's current activity and reports how each one closed by sending a
 * DialogResult name to a Unity object's callback. Both public entry points build a non-cancelable
 * dialog with up to three buttons, and each button reports its own result. The cancelable variant
 * adds a back-key listener that dismisses the dialog and reports Dismiss, either on the first back
 * release or, when a confirmation message is given, only on the second one after a toast. A static
 * flag shared by all dialogs tracks that first press and is cleared on every show, dismiss and
 * button result.
 */
package com.jalrorel.androidnative.popups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.jalrorel.androidnative.toasts.ToastsService;
import com.jalrorel.androidnative.utils.StringUtils;
import com.unity3d.player.UnityPlayer;

public class PopupsService {
    /**
     * This value and the class name below must match a Unity object name and its method, or the
     * message has no receiver.
     */
    private static final String UNITY_POPUP_CLOSED_CALLBACK_NAME = "OnPopupClosed";
    private static final String UNITY_CLASS_NAME = "MobileNativePopupsManager";

    /**
     * Set by the first back release in confirmation mode; only one such state exists for all
     * dialogs.
     */
    private static boolean backButtonPressed = false;

    public static void showCancelableAlertDialog(String pTitle, String pMessage,
                                                 String pPositiveButtonText, String pNegativeButtonText, String pNeutralButtonText,
                                                 String pBackButtonConfirmationMessage) {

        AlertDialog.Builder dialog = createAlertDialog(
                pTitle, pMessage, pPositiveButtonText, pNegativeButtonText, pNeutralButtonText);

        // A null or empty message picks the single-press listener, so passing "" makes one back
        // release close the dialog and report Dismiss.
        DialogInterface.OnKeyListener keyListener = StringUtils.isNullOrEmpty(pBackButtonConfirmationMessage)
                ? createBackButtonKeyListener()
                : createBackButtonWithConfirmationKeyListener(pBackButtonConfirmationMessage);

        dialog.setOnKeyListener(keyListener);

        showDialog(dialog);
    }

    /**
     * With no key listener and cancelable false, only a button can close this dialog.
     */
    public static void showNotCancelableAlertDialog(String pTitle, String pMessage,
                                                    String pPositiveButtonText, String pNegativeButtonText, String pNeutralButtonText) {

        AlertDialog.Builder dialog = createAlertDialog(
                pTitle, pMessage, pPositiveButtonText, pNegativeButtonText, pNeutralButtonText);

        showDialog(dialog);
    }

    private static AlertDialog.Builder createAlertDialog(String pTitle, String pMessage, String pPositiveButtonText, String pNegativeButtonText, String pNeutralButtonText) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(UnityPlayer.currentActivity);
        // Never cancelable, so back and outside taps do nothing by default and closing goes only
        // through buttons or a key listener.
        dialog
                .setTitle(pTitle)
                .setMessage(pMessage)
                .setCancelable(false);

        // Each button is added only for a non-empty label, so a null label omits that button and
        // its result is never reported.
        if (!StringUtils.isNullOrEmpty(pPositiveButtonText))
            dialog.setPositiveButton(pPositiveButtonText,
                    createDialogButtonClickListener(DialogResult.Positive));
        if (!StringUtils.isNullOrEmpty(pNegativeButtonText))
            dialog.setNegativeButton(pNegativeButtonText,
                    createDialogButtonClickListener(DialogResult.Negative));
        if (!StringUtils.isNullOrEmpty(pNeutralButtonText))
            dialog.setNeutralButton(pNeutralButtonText,
                    createDialogButtonClickListener(DialogResult.Neutral));
        return dialog;
    }

    private static DialogInterface.OnClickListener createDialogButtonClickListener(final
                                                                                   DialogResult pDialogResult) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface pDialog, int id) {
                // AlertDialog buttons close the dialog themselves, so this only clears the flag
                // and reports the result.
                completeDialog(pDialogResult);
            }
        };
    }

    private static DialogInterface.OnKeyListener createBackButtonKeyListener() {
        return new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface pDialog, int pKeyCode, KeyEvent pEvent) {
                // Only back-key releases are consumed, while key-downs and other keys return false
                // for default handling.
                if ((pKeyCode != KeyEvent.KEYCODE_BACK) || (pEvent.getAction() != KeyEvent.ACTION_UP))
                    return false;

                dismissDialog(pDialog);
                return true;
            }
        };
    }

    private static DialogInterface.OnKeyListener createBackButtonWithConfirmationKeyListener(final String pBackButtonConfirmationMessage) {
        return new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode != KeyEvent.KEYCODE_BACK) || (event.getAction() != KeyEvent.ACTION_UP))
                    return false;

                // On the second release the dialog is closed and Dismiss is reported, and
                // dismissDialog clears the flag.
                if (backButtonPressed) {
                    dismissDialog(dialog);
                    return true;
                }

                // On the first release the flag is set and the toast shown, and the dialog stays
                // open.
                backButtonPressed = true;
                ToastsService.showShortToast(pBackButtonConfirmationMessage);
                return true;
            }
        };
    }

    private static void showDialog(AlertDialog.Builder pDialog) {
        // Cleared before showing so that a press left over from an earlier dialog can't close this
        // one on its first back release.
        backButtonPressed = false;
        pDialog.show();
    }

    private static void dismissDialog(DialogInterface pDialog) {
        backButtonPressed = false;
        pDialog.dismiss();
        // Reports Dismiss, while button closes go through completeDialog, so each close reports
        // either Dismiss or that button's result.
        sendMessageToUnity(DialogResult.Dismiss.toString());
    }

    private static void completeDialog(DialogResult pDialogResult) {
        backButtonPressed = false;
        sendMessageToUnity(pDialogResult.toString());
    }

    private static void sendMessageToUnity(String pDialogResult) {
        // Sends the result name, for example "Negative", as the single string argument of the
        // Unity callback.
        UnityPlayer.UnitySendMessage(
                UNITY_CLASS_NAME, UNITY_POPUP_CLOSED_CALLBACK_NAME, pDialogResult);
    }
}
