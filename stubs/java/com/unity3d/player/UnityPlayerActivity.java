package com.unity3d.player;

import androidx.fragment.app.FragmentActivity;

/**
 * Stand-in for the Unity engine's player activity. It holds the player view for subclasses and
 * does not create it: the subclass does that after its own onCreate work.
 */
public class UnityPlayerActivity extends FragmentActivity {
    protected UnityPlayer mUnityPlayer;
}
