package com.gaas.ingame;

import android.app.Activity;

/**
 * Stand-in for the InGame vendor SDK, which no registry serves: it keeps the activity it is
 * initialised with until onDestroy.
 */
public class InGame {
    public static InGame Instance = new InGame();

    private Activity activity;

    public void Initialize(Activity activity) {
        this.activity = activity;
    }

    public void onDestroy() {
        activity = null;
    }
}
