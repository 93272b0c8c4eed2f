package io.flutter.embedding.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.flutter.plugin.common.BasicMessageChannel;

/**
 * Stand-in for the Flutter embedding's fragment (not served by Maven Central; no Dart UI runs
 * here). It plays the UI side: it shows its start argument, then each message the host sends, as
 * black text on white, and its end of the channel lets that side send messages to the host.
 */
public class FlutterFragment extends Fragment {
    private final BasicMessageChannel uiChannel = new BasicMessageChannel();
    private String shown;
    private TextView text;

    public FlutterFragment(String startArgument, BasicMessageChannel hostChannel) {
        shown = startArgument;
        uiChannel.connect(hostChannel);
        uiChannel.setMessageHandler(message -> {
            shown = message;
            if (text != null) {
                text.setText(message);
            }
        });
    }

    /** The UI side's end of the channel. */
    public BasicMessageChannel getUiChannel() {
        return uiChannel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        text = new TextView(inflater.getContext());
        text.setBackgroundColor(0xffffffff);
        text.setTextColor(0xff000000);
        text.setText(shown);
        return text;
    }
}
