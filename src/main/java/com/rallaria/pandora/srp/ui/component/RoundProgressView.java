package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The full ring around the collapsed record button while it records.
 */
public class RoundProgressView extends ProgressWheel {

    public RoundProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setProgress(360);
    }
}
