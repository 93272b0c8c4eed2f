/*
 * Shows a policy dialog: inflated content, an HTML body in a WebView, and confirm/cancel buttons
 * that forward clicks to an optional callback. The WebView comes from the layout, or is created in
 * the HTML container the first time setHTML finds none. Buttons start hidden until setButtonStyle
 * shows the ones a style lists. onPause and onResume toggle JavaScript together with the WebView's
 * own pause state. onDestroy blanks, detaches and destroys the WebView. Link taps leave the
 * WebView and go to an ACTION_VIEW intent.
 */
package com.syrotro.gcloud.msdk.popup.policy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import com.syrotro.gcloud.msdk.popup.base.IMSDKDialogLayout;
import com.syrotro.gcloud.msdk.popup.style.ButtonStyle;
import com.syrotro.gcloud.msdk.popup.style.ButtonStyleUtils;
import com.syrotro.gcloud.msdk.popup.utils.MSDKPopupLog;
import com.syrotro.gcloud.msdk.popup.utils.ResUtils;

import java.util.List;

public class MSDKPolicyLayout implements IMSDKDialogLayout {

    private View contentView;
    private FrameLayout htmlContainer;
    private WebView htmlView;
    /**
     * Latest HTML from setHTML; the posted runnable reads it at run time, so it loads whatever was
     * set last.
     */
    private String pendingHtmlContent;
    private View dialogContentView;
    private Button confirmBt;
    private Button cancelBt;

    private OnPolicyCallback policyCallback;

    public MSDKPolicyLayout(Activity activity) {
        // Inflated with no parent; the caller attaches the view returned by getLayout.
        contentView = activity.getLayoutInflater().inflate(ResUtils.getLayoutId(activity,"msdkpopup_dialog_policy_layout"), null);
        htmlContainer = contentView.findViewById(ResUtils.getId(activity,"msdkpopup_policy_dialog_html_container"));
        htmlView = contentView.findViewById(ResUtils.getId(activity,"msdkpopup_policy_dialog_html_view"));
        // If the layout has no WebView, one is created later in setHTML.
        if (htmlView != null) {
            initWebView();
        }

        dialogContentView = contentView.findViewById(ResUtils.getId(activity,"msdkpopup_policy_dialog_content"));
        confirmBt = contentView.findViewById(ResUtils.getId(activity,"msdkpopup_policy_dialog_confirm"));
        cancelBt = contentView.findViewById(ResUtils.getId(activity,"msdkpopup_policy_dialog_cancel"));

        // The callback is read at click time, so it may be set after construction.
        confirmBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (policyCallback != null) {
                    policyCallback.onConfirm();
                }
            }
        });
        cancelBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (policyCallback != null) {
                    policyCallback.onCancel();
                }
            }
        });

        resetButtonsVisibility();
    }

    @Override
    public View getLayout() {
        return contentView;
    }

    @Override
    public void onResume() {
        if (htmlView != null) {
            htmlView.onResume();
            // Turned back on here because onPause switches JavaScript off.
            htmlView.getSettings().setJavaScriptEnabled(true);
        }
    }

    @Override
    public void onPause() {
        if (htmlView != null) {
            htmlView.onPause();
            htmlView.getSettings().setJavaScriptEnabled(false);
        }
    }

    @Override
    public void onDestroy() {
        destroyWebView();
    }

    @Override
    public void removeFromParent() {
        if (contentView != null) {
            // A parent is assumed to be a ViewGroup; without one, nothing is done.
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        }
    }

    public void setPolicyCallback(OnPolicyCallback policyCallback) {
        this.policyCallback = policyCallback;
    }

    private void resetButtonsVisibility() {
        confirmBt.setVisibility(View.GONE);
        cancelBt.setVisibility(View.GONE);
    }

    /**
     * 更新button样式
     */
    public void setButtonStyle(String style) {
        // Hides both buttons first, so a style listing only POSITIVE leaves cancel hidden; types
        // other than POSITIVE and NEGATIVE are ignored.
        resetButtonsVisibility();
        List<ButtonStyle> buttonStyles = ButtonStyleUtils.getButtons(style);
        for (ButtonStyle buttonStyle: buttonStyles) {
            switch (buttonStyle.buttonType) {
                case POSITIVE:
                    confirmBt.setText(buttonStyle.text);
                    confirmBt.setVisibility(View.VISIBLE);
                    break;
                case NEGATIVE:
                    cancelBt.setText(buttonStyle.text);
                    cancelBt.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    public void setBackgroundByScene(Activity activity, String scene) {
        if (dialogContentView == null) {
            return;
        }

        // Only that exact scene gets popup_bg_02; any other value, null included, gets
        // popup_bg_01.
        String bgName = "MSDKPolicy_Permission".equals(scene) ? "popup_bg_02" : "popup_bg_01";
        dialogContentView.setBackgroundResource(
                ResUtils.getDrawableId(activity, bgName)
        );
    }

    public void setHTML(String html) {
        pendingHtmlContent = html;
        // With a WebView present, the HTML loads right away.
        if (htmlView != null) {
            loadPendingHtml();
            return;
        }
        if (htmlContainer != null) {
            // Creation is deferred to a later pass of the container's message queue; with neither
            // a WebView nor a container, the HTML is only stored.
            htmlContainer.post(new Runnable() {
                @Override
                public void run() {
                    ensureWebView();
                    loadPendingHtml();
                }
            });
        }
    }

    

    private void ensureWebView() {
        // Returns early if a WebView already exists, so repeated posted runnables add no second
        // view.
        if (htmlView != null || htmlContainer == null) {
            return;
        }
        htmlView = new WebView(htmlContainer.getContext());
        // Sized to fill the container.
        htmlView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initWebView();
        htmlContainer.addView(htmlView);
    }

    private void loadPendingHtml() {

        if (htmlView == null) {
            return;
        }

        // Loads with no base URL and as UTF-8.
        htmlView.loadDataWithBaseURL(null, pendingHtmlContent, "text/html", "utf-8", null);
    }

    @SuppressLint({"SetJavaScriptEnabled"})
    private void initWebView() {
        if (htmlView == null) {
            return;
        }

        htmlView.setBackgroundColor(Color.TRANSPARENT);
        // setLayerType exists only from API 11.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            htmlView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        WebSettings settings = htmlView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setLoadsImagesAutomatically(true);
        settings.setDefaultTextEncodingName("utf-8");
        // setMixedContentMode exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        settings.setSavePassword(false);

        // Links open outside the WebView
        htmlView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Context ctx = view.getContext();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (!(ctx instanceof android.app.Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    ctx.startActivity(intent);
                } catch(Exception e) {
                    MSDKPopupLog.e("MSDKPolicyLayout.shouldOverrideUrlLoading error: " + e.toString());
                }
                return true;
            }
        });
    }

    private void destroyWebView() {
        if (htmlView == null) {
            return;
        }
        // The page is blanked and history cleared; the view is then detached before destroy is
        // called.
        htmlView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        htmlView.clearHistory();
        ViewGroup parent = (ViewGroup) htmlView.getParent();
        if (parent != null) {
            parent.removeView(htmlView);
        }
        htmlView.destroy();
        // Null makes the lifecycle methods no-ops and lets a later setHTML create a fresh WebView.
        htmlView = null;
    }
    
}
