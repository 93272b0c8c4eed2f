package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view: the engine cannot run here, so this is an empty
 * FrameLayout where the engine would draw. UnitySendMessage, the engine's entry for messages from
 * Java, logs each message under the tag "UnitySendMessage", so a run shows what the app sends to
 * the engine. The screen-record SDK reaches it by reflection with this exact signature.
 */
public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    public View getView() {
        return this;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnitySendMessage", gameObject + "." + method + "(" + message + ")");
    }
}
