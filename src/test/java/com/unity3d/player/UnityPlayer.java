package com.unity3d.player;

import android.util.Log;

/**
 * Test double of the engine stand-in (stubs/, from the game app), which logs each message under
 * "UnitySendMessage" just as this does. Drop it once that stand-in is in the build.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + "(" + message + ")");
    }
}
