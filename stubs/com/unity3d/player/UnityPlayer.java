// Stand-in for the Unity engine's UnityPlayer (Unity is the host program and is not rebuilt): only
// what the plug-ins call. UnitySendMessage logs each message, as the engine would hand it to a script.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
