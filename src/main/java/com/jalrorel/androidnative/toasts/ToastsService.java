/*
 * Shows the given text as a toast on Unity's current activity; the popups use the short form for
 * back-button confirmation.
 */
package com.jalrorel.androidnative.toasts;

import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class ToastsService {

    public static void showShortToast(String pMessage) {
        Toast.makeText(UnityPlayer.currentActivity, pMessage, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(String pMessage) {
        Toast.makeText(UnityPlayer.currentActivity, pMessage, Toast.LENGTH_LONG).show();
    }
}
