/*
 * Builds MSDKPolicyLayout on a Robolectric activity and works its view tree directly. Both buttons
 * start hidden. setHTML loads into the WebView, whose client opens tapped links as ACTION_VIEW
 * intents. setButtonStyle reads a JSON array to show and label the positive and negative buttons,
 * and their clicks reach the OnPolicyCallback. setBackgroundByScene picks the content background
 * by scene name; onPause and onResume switch JavaScript off and on, and onDestroy takes the
 * WebView out of its container.
 */
package com.syrotro.gcloud.msdk.popup.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.Calranor.JustDanceMobile.R;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Plays a dialog host: it builds the policy layout, fills it and hears its clicks. */
@RunWith(RobolectricTestRunner.class)
public class MSDKPolicyLayoutTest {
    private Activity activity;
    private MSDKPolicyLayout layout;
    private View root;

    @Before
    public void build() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh layout for each test; getLayout gives the root the views are looked up from.
        layout = new MSDKPolicyLayout(activity);
        root = layout.getLayout();
    }

    private Button button(int id) {
        return root.findViewById(id);
    }

    private int backgroundRes() {
        // The shadow drawable records the resource id it was created from, which tells the scene
        // backgrounds apart.
        return shadowOf(root.findViewById(R.id.msdkpopup_policy_dialog_content).getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsHtmlStylesButtonsReportsClicksAndPicksTheSceneBackground() {
        Button confirm = button(R.id.msdkpopup_policy_dialog_confirm);
        Button cancel = button(R.id.msdkpopup_policy_dialog_cancel);
        assertEquals(View.GONE, confirm.getVisibility());
        assertEquals(View.GONE, cancel.getVisibility());

        WebView web = root.findViewById(R.id.msdkpopup_policy_dialog_html_view);
        layout.setHTML("<p>Read the <a href=\"https://example.org/policy\">policy</a></p>");
        assertEquals("<p>Read the <a href=\"https://example.org/policy\">policy</a></p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // Returning true keeps the WebView from loading the link itself; the link must instead
        // open as a VIEW activity with that URL.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/policy"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/policy", opened.getDataString());

        // The positive entry labels the confirm button and the negative entry the cancel button,
        // and each becomes visible.
        layout.setButtonStyle("[{\"type\":\"positive\",\"text\":\"Agree\"},{\"type\":\"negative\",\"text\":\"Decline\"}]");
        assertEquals(View.VISIBLE, confirm.getVisibility());
        assertEquals("Agree", confirm.getText().toString());
        assertEquals("Decline", cancel.getText().toString());

        List<String> clicks = new ArrayList<>();
        layout.setPolicyCallback(new OnPolicyCallback() {
            @Override
            public void onConfirm() {
                clicks.add("confirm");
            }

            @Override
            public void onCancel() {
                clicks.add("cancel");
            }
        });
        // Clicks are recorded in the order made, so each button must reach its own callback
        // method.
        cancel.performClick();
        confirm.performClick();
        assertEquals(List.of("cancel", "confirm"), clicks);

        // The permission scene gets popup_bg_02; another scene name gets popup_bg_01.
        layout.setBackgroundByScene(activity, "MSDKPolicy_Permission");
        assertEquals(R.drawable.popup_bg_02, backgroundRes());
        layout.setBackgroundByScene(activity, "MSDKPolicy_Other");
        assertEquals(R.drawable.popup_bg_01, backgroundRes());
    }

    @Test
    public void aNewStyleShowsOnlyTheKnownButtonsItListsABrokenOneNoneAndPauseTurnsJavaScriptOff() {
        Button cancel = button(R.id.msdkpopup_policy_dialog_cancel);
        layout.setButtonStyle("[{\"type\":\"positive\",\"text\":\"OK\"},{\"type\":\"negative\",\"text\":\"No\"}]");
        // The second style replaces the first: with no positive entry confirm is hidden again, the
        // neutral entry shows nothing, and cancel takes the new text.
        layout.setButtonStyle("[{\"type\":\"neutral\",\"text\":\"Later\"},{\"type\":\"negative\",\"text\":\"Close\"}]");
        assertEquals(View.GONE, button(R.id.msdkpopup_policy_dialog_confirm).getVisibility());
        assertEquals(View.VISIBLE, cancel.getVisibility());
        assertEquals("Close", cancel.getText().toString());
        // JSON that fails to parse hides every button, cancel included.
        layout.setButtonStyle("{not json");
        assertEquals(View.GONE, cancel.getVisibility());

        WebView web = root.findViewById(R.id.msdkpopup_policy_dialog_html_view);
        // JavaScript is off while paused and back on after resume.
        layout.onPause();
        assertFalse(web.getSettings().getJavaScriptEnabled());
        layout.onResume();
        assertTrue(web.getSettings().getJavaScriptEnabled());

        ViewGroup container = root.findViewById(R.id.msdkpopup_policy_dialog_html_container);
        // After onDestroy the WebView is no longer inside its container.
        layout.onDestroy();
        assertNull(container.findViewById(R.id.msdkpopup_policy_dialog_html_view));
    }
}
