package com.rallaria.srp.screenrecord;

import android.content.Context;

/**
 * Unlike MovableClickFloatPanel, which unfocuses its window, this panel's window takes focus.
 */
public abstract class FloatPanelBase extends MeasuredFloatPanel {

    public FloatPanelBase(Context context) {
        super(context);
        focusWindow();
    }
}
