/*
 * Stand-in for the Unity engine's UnityPlayer, which is not part of this project. It holds the
 * activity the game reports as current and only shows, in the log, each message sent to the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
