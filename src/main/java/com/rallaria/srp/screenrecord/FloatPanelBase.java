package com.rallaria.srp.screenrecord;

import android.content.Context;
import android.view.View;

/**
 * Unlike MovableClickFloatPanel, which unfocuses its window, this panel's window takes focus.
 */
public abstract class FloatPanelBase extends MeasuredFloatPanel {

    public FloatPanelBase(Context context) {
        super(context);
        focusWindow();
    }

    /**
     * True while the panel is off screen: until it starts, after hideContent and once its window
     * is removed.
     */
    public boolean isHidden = true;

    @Override
    public void onStart() {
        super.onStart();
        isHidden = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isHidden = true;
    }

    public void hideContent() {
        containerView.setVisibility(View.GONE);
        isHidden = true;
    }

    public void restoreVisibility() {
        containerView.setVisibility(View.VISIBLE);
        isHidden = false;
    }
}
