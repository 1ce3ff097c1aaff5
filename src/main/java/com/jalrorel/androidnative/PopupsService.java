/*
 * Shows a non-cancelable alert dialog with one neutral button on Unity's current activity, where
 * closing it with back takes two releases. The first back release only shows a fixed toast, and
 * the second dismisses the dialog. The attempt counter is shared by every dialog this class shows,
 * and the neutral button resets it.
 */
package com.jalrorel.androidnative;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class PopupsService {

    /**
     * Back releases since the last reset: 0 means the next release only warns, and any higher
     * value means the next release dismisses.
     */
    private static int attempts = 0;

    private static DialogInterface.OnKeyListener KeyListener = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface pDialog, int pKeyCode, KeyEvent pEvent) {
            // Only the back key's release is consumed with true, while its key-down and all other
            // keys return false.
            if ((pKeyCode == KeyEvent.KEYCODE_BACK) && (pEvent.getAction() == KeyEvent.ACTION_UP)) {
                if (attempts > 0) {
                    attempts = 0;
                    pDialog.dismiss();
                } else {
                    Toast.makeText(UnityPlayer.currentActivity, "Hello toast!", Toast.LENGTH_SHORT)
                            .show();
                    // After one warning the counter is 1, so the following back release takes the
                    // dismiss branch and resets it to 0.
                    attempts += 1;
                }
                return true;
            }
            return false;
        }
    };

    public static void ShowAlertDialog(String pTitle, String pMessage, String pButtonText) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(UnityPlayer.currentActivity);
        dialog.setTitle(pTitle).setMessage(pMessage);
        dialog.setNeutralButton(pButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface pDialog, int id) {
                // The builder's button closes the dialog itself, so this only clears the counter.
                attempts = 0;
            }
        });
        // Back and outside taps never close the dialog on their own, which leaves back handling to
        // the key listener.
        dialog.setCancelable(false);
        dialog.setOnKeyListener(KeyListener);
        dialog.show();
    }
}
