/*
 * The floating record button. onCreate inflates its views and hands them to RecordClickListener.
 * The panel holds the PanelState that the listener and PanelEncodeTask read. A main-looper handler
 * turns messages into red-dot changes. The status-bus subscription is made in onCreate and removed
 * in onDestroy, so events arrive only while the views exist.
 */
package com.rallaria.srp.screenrecord;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The collapsed floating record button. A tap goes to its RecordClickListener, which acts on the
 * state; message what = 1 with a Boolean turns the red dot on or off. While shown, status 1000 (the
 * recording's file written) takes an encoding panel to DONE.
 */
public class MovableFloatPanel extends MovableClickFloatPanel {

    public enum PanelState {
        INIT,
        RECORDING,
        ENCODING,
        DONE,
    }

    /**
     * Static, so the red-dot choice outlives a single panel and is reapplied in every onCreate.
     */
    public static boolean showRedDot;
    public PanelState state = PanelState.INIT;
    public boolean expanded;
    public RecordClickListener clickListener;

    public final EventCallback doneListener = new EventCallback() {
        @Override
        public void onEvent(Event event) {
            // Only an ENCODING panel moves on; in any other state the event is ignored. The view
            // update is posted to the main thread, where PanelEncodeTask shows the idle icon for
            // DONE and hides the wheel.
            if (state == PanelState.ENCODING) {
                state = PanelState.DONE;
                AppContext.runOnMainThread(new PanelEncodeTask(MovableFloatPanel.this));
            }
        }
    };

    public MovableFloatPanel(Context context, RecordClickListener.RecordCallback2 callback) {
        super(context);
        clickListener = new RecordClickListener(this, context, callback);
        // Bound to the main looper, so setRedDot touches views on the UI thread whichever thread
        // sends the message. msg.obj must be a Boolean, since null fails on unboxing.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    setRedDot((Boolean) msg.obj);
                }
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Clears whatever the base class put in the container before this layout, looked up by
        // name, is inflated into it.
        containerView.removeAllViews();
        LayoutInflater.from(context).inflate(context.getResources().getIdentifier(
                "psr_layout_float_record", "layout", context.getPackageName()), containerView);
        RecordClickListener l = clickListener;
        // The inflated root is the container's first child and is cast to RelativeLayout.
        l.rootLayout = (RelativeLayout) containerView.getChildAt(0);
        l.icon = containerView.findViewById(ResUtil.getViewId(context, "record_icon"));
        l.redDot = containerView.findViewById(ResUtil.getViewId(context, "record_red_dot"));
        l.hintText = containerView.findViewById(ResUtil.getViewId(context, "record_hint"));
        l.roundProgress = containerView.findViewById(ResUtil.getViewId(context, "record_ring"));
        l.progressWheel = containerView.findViewById(ResUtil.getViewId(context, "record_progress"));
        // The icon's alpha pulses 1 → 0.3 → 1, each half taking 600 ms, until the animator is
        // stopped.
        l.animator = ObjectAnimator.ofFloat(l.icon, "alpha", 1f, 0.3f);
        l.animator.setDuration(600);
        l.animator.setRepeatCount(ValueAnimator.INFINITE);
        l.animator.setRepeatMode(ValueAnimator.REVERSE);
        containerView.findViewById(ResUtil.getViewId(context, "record_layout")).setOnClickListener(l);
        setRedDot(showRedDot);
        // Measured after the red dot is applied, so the size takes it into account.
        measureContent();
        RecordStatusBus.subscribe(doneListener, "RecordStatus", 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RecordStatusBus.unsubscribe(doneListener, "RecordStatus", 1000);
    }

    private void setRedDot(boolean visible) {
        // redDot is null until onCreate, so earlier calls do nothing. showRedDot still gets
        // applied at inflation.
        if (clickListener.redDot != null) {
            clickListener.setRedDotVisible(visible);
            clickListener.redDot.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
