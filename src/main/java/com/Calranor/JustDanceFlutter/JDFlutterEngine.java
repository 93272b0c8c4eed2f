package com.Calranor.JustDanceFlutter;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.Calranor.JustDanceSocial.IBasicMessageChannelDelegate;
import com.Calranor.JustDanceSocial.ISocialEngine;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.plugin.common.BasicMessageChannel;

/**
 * Hosts the Flutter social UI as one fragment over the game and joins its string message channel:
 * send hands engine events to the UI, and the UI's messages go to the delegate. The activity loads
 * this class by name with the (Context, String, IBasicMessageChannelDelegate) constructor.
 */
public class JDFlutterEngine implements ISocialEngine {
    private final BasicMessageChannel channel = new BasicMessageChannel();
    private final FlutterFragment fragment;

    public JDFlutterEngine(Context context, String initParam, IBasicMessageChannelDelegate delegate) {
        fragment = new FlutterFragment(initParam, channel);
        channel.setMessageHandler(delegate::onSocialMessage);
    }

    @Override
    public void onDestroy() {
        channel.setMessageHandler(null);
    }

    // The fragment follows the activity's pause and resume through its fragment manager.
    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void send(String message) {
        channel.send(message);
    }

    @Override
    public Fragment getFragment() {
        return fragment;
    }

    @Override
    public boolean isVisible() {
        return fragment.isVisible();
    }
}
