package com.Calranor.JustDanceSocial;

import android.content.Intent;

import androidx.fragment.app.Fragment;

/**
 * The social UI shown as a fragment over the game. It follows the activity's lifecycle and
 * results, takes engine events as strings and tells whether it is on screen.
 */
public interface ISocialEngine {
    void onDestroy();

    void onPause();

    void onResume();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void send(String message);

    /** The same fragment every time: the activity adds it on show and removes it on hide. */
    Fragment getFragment();

    boolean isVisible();
}
