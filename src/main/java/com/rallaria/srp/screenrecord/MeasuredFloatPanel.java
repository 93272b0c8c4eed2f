/*
 * Adds measuring to a floating window: measureContent sizes the container against the panel's
 * width and height, and the constructor adds FLAG_NOT_TOUCH_MODAL so touches outside the window go
 * to the windows behind it.
 */
package com.rallaria.srp.screenrecord;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class MeasuredFloatPanel extends FloatViewController {
    public void measureContent() {
        View childView = null;
        if(containerView.getChildCount() > 0){
            childView = containerView.getChildAt(0);
        }
        ViewGroup.LayoutParams lp = null;
        if(childView != null){
            lp = childView.getLayoutParams();
        }
        // Without a first child or its layout params, both axes are measured AT_MOST, so the
        // content may take up to width by height.
        int wMode = View.MeasureSpec.AT_MOST;
        int hMode = View.MeasureSpec.AT_MOST;
        if(lp != null){
            // A child asking for MATCH_PARENT on an axis is measured EXACTLY at the panel's width
            // or height on that axis.
            wMode = lp.width == ViewGroup.LayoutParams.MATCH_PARENT ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;
            hMode = lp.height == ViewGroup.LayoutParams.MATCH_PARENT ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST;

        }
        containerView.measure(
                View.MeasureSpec.makeMeasureSpec(width, wMode),
                View.MeasureSpec.makeMeasureSpec(height, hMode));
        WindowManager.LayoutParams wp = getWindowParams();
        // The window params are only switched to WRAP_CONTENT here; this method does not pass them
        // to the window manager.
        wp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        wp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public MeasuredFloatPanel(Context context) {
        super(context);
        WindowManager.LayoutParams wp = getWindowParams();
        if(wp!=null){
            wp.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
    }
}
