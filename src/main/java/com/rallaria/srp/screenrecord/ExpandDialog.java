/*
 * Runs the expanded floating record panel. onCreate inflates a layout found by name, binds its
 * views through bindViews and applies the stored idle, UI-visibility and background-scale
 * settings. onClick handles the back, record, video-manager and UI-toggle buttons. The record
 * button subscribes statusListener to RecordStatusBus, and its 1002 and 1003 events hide the panel
 * before calling ScreenRecordManager. uiHandler runs on the main looper and applies progress and
 * red-dot messages to the views. The static redDotOn is loaded from preferences when the views are
 * bound and written back through RedDotSettings by the handler and by onDestroy.
 */
package com.rallaria.srp.screenrecord;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallaria.pandora.srp.ui.component.ProgressWheel;
import com.rallaria.pandora.srp.util.RecordControllerActivity;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class ExpandDialog extends MovableClickFloatPanel implements View.OnClickListener {

    public String logTag = "PSR ExpandDialog";

    public Context dialogContext;
    public ProgressWheel progressWheel;//进度框
    public ProgressBar recordLoading;//录制按钮加载动画

    /**
     * Static, so every instance shares it. bindViews and setRedDotOn write it, and it is persisted
     * in onDestroy and after each red-dot message.
     */
    public static boolean redDotOn;
    public ImageView redDot;
    public ImageView recordButton;

    // UI控制按钮
    public ImageView uiControlButton;
    public TextView uiControlText;
    /**
     * Starts true. updateUiControl keeps it in step with ScreenRecordManager.uiVisible.
     */
    public boolean uiVisible = true;

    @Override
    public void onCreate() {
        lifecycleCalled = true;
        // The layout is resolved by name at run time, and a null context gives id 0.
        int layoutId = context == null ? 0
                : context.getResources().getIdentifier("psr_layout_float_record_expand", "layout", context.getPackageName());
        // Clearing first means a repeated onCreate replaces the old views instead of stacking a
        // second copy of the layout.
        containerView.removeAllViews();
        LayoutInflater.from(containerView.getContext()).inflate(layoutId, containerView);
        // This must precede the lines below, because recordLoading, recordButton and the
        // UI-control views are assigned only here.
        bindViews();

        //录制按钮的加载动画
        recordLoading.setVisibility(idle ? View.GONE : View.VISIBLE);
        recordButton.setClickable(idle);
        // The ready field makes this run only on the first onCreate. Later calls leave the window
        // flags alone.
        if (true != ready) {
            WindowManager.LayoutParams wp = getWindowParams();
            wp.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
            ready = true;
        }
        // When config key 100005 is true, the panel position is locked.
        boolean isRecordMode = ConfigCache.getBoolean(100005, false);
        if (isRecordMode) {
            lockPosition();
        }
        // 恢复UI控制按钮的当前状态
        updateUiControl(uiVisible);

        //坐标映射，按配置的横纵轴缩放系数缩放背景
        float scaleX = ConfigCache.getFloat(103211, 1);
        // Both factors default to 1, which leaves the background unscaled.
        float scaleY = ConfigCache.getFloat(103212, 1);
        // Scaling applies when either factor differs from 1. Sizes are truncated to int, so
        // 201 * 1.5 becomes 301.
        if (scaleX != 1 || scaleY != 1) {
            RelativeLayout bg = containerView.findViewById(ResUtil.getViewId(context, "background"));
            ViewGroup.LayoutParams lp = bg.getLayoutParams();
            lp.width *= scaleX;
            lp.height *= scaleY;
            bg.setLayoutParams(lp);
            ResUtil.scaleView(bg, scaleX, scaleY);
            // The layout is requested and the view redrawn so the new size and the scaling set
            // just above show at once.
            bg.requestLayout();
            bg.invalidate();
        }
        // Measuring runs after scaling, so the measured size includes the enlarged or shrunken
        // background.
        measureContent();
    }

    /**
     * Looks up the dialog's views and sets its click listeners.
     */
    public void bindViews() {
        int clickViewId = ResUtil.getViewId(context, "ic_back");
        containerView.findViewById(clickViewId).setOnClickListener(this);
        recordButton = containerView.findViewById(ResUtil.getViewId(context, "btn_record"));
        recordButton.setOnClickListener(this);
        containerView.findViewById(ResUtil.getViewId(context, "btn_videomanager")).setOnClickListener(this);
        //录制按钮的加载动画
        recordLoading = containerView.findViewById(ResUtil.getViewId(context, "record_loading_icon"));
        //进度框
        progressWheel = containerView.findViewById(ResUtil.getViewId(context, "pb_progress"));

        redDot = containerView.findViewById(ResUtil.getViewId(context, "red_dot"));
        SharedPreferences prefs = RedDotSettings.INSTANCE.preferences;
        // A missing preferences object counts as off.
        redDotOn = prefs != null && prefs.getBoolean("is_open_red_dot", false);
        if (redDotOn) {
            redDot.setVisibility(View.VISIBLE);
        } else {
            redDot.setVisibility(View.GONE);
        }

        //UI控制按钮
        uiControlButton = containerView.findViewById(ResUtil.getViewId(context, "btn_ui_control"));
        // This button may be absent from the layout, which is why this check and updateUiControl
        // test for null.
        if (uiControlButton != null) {
            uiControlButton.setOnClickListener(this);
        }
        uiControlText = containerView.findViewById(ResUtil.getViewId(context, "text_ui_control"));
    }

    /**
     * Idle: the record button takes clicks. Busy: the loading icon shows instead. Applied when the
     * views are created.
     */
    public boolean idle = true;

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared flag is saved here, so a value set by setRedDotOn outlives this panel.
        RedDotSettings.INSTANCE.setRedDotOpen(redDotOn);
        // The listener and event codes match those subscribed by the record button in onClick.
        RecordStatusBus.unsubscribe(statusListener, "RecordStatus", 1002, 1003);

    }

    @Override
    public void onStop() {
        lifecycleCalled = true;
        hideContent();
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        // Every button except the UI toggle is disabled for 500 ms after a click, which drops
        // rapid repeat clicks.
        if (id != ResUtil.getViewId(context, "btn_ui_control")) {
            // 点击控制，防止快速点击
            v.setEnabled(false);
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            }, 500);
        }
        if (id == ResUtil.getViewId(context, "ic_back")) {
            // The panel hides first, then the manager is asked to show the panel with false.
            ExpandDialog.this.runOnMain(hideTask);
            ScreenRecordManager.getInstance().showPanel(dialogContext, false);
        } else if (id == ResUtil.getViewId(context, "btn_record")) {
            // Subscribing before recording is requested means the 1002 or 1003 reply that follows
            // is received.
            RecordStatusBus.subscribe(statusListener, "RecordStatus", 1002, 1003);
            // Config key 100023 chooses between launching the controller activity and preparing
            // the environment directly. Both receive 2.
            boolean useActivity = ConfigCache.getBoolean(100023, false);
            if (useActivity) {
                RecordControllerActivity.launch(2, this.dialogContext);
            } else {
                recorderProtocol.prepareRecordEnv(2);
            }
        } else if (id == ResUtil.getViewId(context, "btn_videomanager")) {
            recorderProtocol.dispatchResult(4, 0, "");
        } else if (id == ResUtil.getViewId(context, "btn_ui_control")) {
            // The toggle flips the stored state, and the new state is both shown and sent out.
            boolean newState = !uiVisible;
            updateUiControl(newState);
            // pass ui state: 0 means no ui, 1 means ui.
            recorderProtocol.dispatchResult(7, 0, newState ? "1" : "0");
        }
    }

    // 根据状态更新UI控制按钮的图标和文字，并记录当前状态
    public void updateUiControl(boolean visible) {
        // 根据状态更新图标和文字
        if (visible) {
            // 现在是显示状态，点击后要隐藏，显示隐藏图标和"隐藏UI"文字
            if (uiControlButton != null) {
                uiControlButton.setImageResource(ResUtil.getDrawableId(dialogContext, "psr_ic_hide_ui"));
            }
            if (uiControlText != null) {
                uiControlText.setText(ResUtil.getString(dialogContext, "psr_title_float_window_hide_ui"));
            }
        } else {
            // 现在是隐藏状态，点击后要显示，显示显示图标和"显示UI"文字
            if (uiControlButton != null) {
                uiControlButton.setImageResource(ResUtil.getDrawableId(dialogContext, "psr_ic_show_ui"));
            }
            if (uiControlText != null) {
                uiControlText.setText(ResUtil.getString(dialogContext, "psr_title_float_window_show_ui"));
            }
        }
        // The state is stored only after the views change, and it is mirrored to the manager so
        // other code can read it.
        uiVisible = visible;
        ScreenRecordManager.getInstance().uiVisible = uiVisible;
    }

    public ExpandDialog(Context context) {
        super(context);
        this.dialogContext = context;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //返回键直接消费掉，不做处理
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so the panel ignores it.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Bound to the main looper, so any thread may post messages while the view changes still
     * happen on the UI thread.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // msg.obj must hold an Integer. For example, 360 or more hides the wheel,
                    // while 120 shows it at progress 120.
                    int progress = (int) msg.obj;
                    LogUtil.i(logTag, "progress =" + progress);
                    if (null != progressWheel) {
                        if (progress >= 360) {
                            progressWheel.setVisibility(View.INVISIBLE);
                        } else {
                            progressWheel.setVisibility(View.VISIBLE);
                            progressWheel.setProgress(progress);
                        }
                    }
                    break;

                case 1:
                    // msg.obj must hold a Boolean here.
                    boolean redDot = (boolean) msg.obj;
                    LogUtil.i(logTag, "redDot =" + redDot);
                    // The shared flag is updated, then the dot is shown or hidden and the value
                    // persisted at once, without waiting for onDestroy.
                    setRedDotOn(redDot);
                    if (redDotOn) {
                        ExpandDialog.this.redDot.setVisibility(View.VISIBLE);
                    } else {
                        ExpandDialog.this.redDot.setVisibility(View.GONE);
                    }
                    RedDotSettings.INSTANCE.setRedDotOpen(redDotOn);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Both handled events hide the panel first. Event 1002 then starts recording, and event 1003
     * returns to showPanel with false.
     */
    public EventCallback statusListener = new EventCallback() {
        @Override
        public void onEvent(Event event) {
            if (event == null) {
                return;
            }
            switch (event.what) {
                case 1002:
                    ExpandDialog.this.runOnMain(ExpandDialog.this.hideTask);
                    ScreenRecordManager.getInstance().startRecording(ExpandDialog.this.dialogContext);
                    break;
                case 1003:
                    ExpandDialog.this.runOnMain(ExpandDialog.this.hideTask);
                    ScreenRecordManager.getInstance().showPanel(ExpandDialog.this.dialogContext, false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only sets the shared flag. The argument is returned unchanged.
     */
    public static boolean setRedDotOn(boolean on) {
        redDotOn = on;
        return on;
    }


}
