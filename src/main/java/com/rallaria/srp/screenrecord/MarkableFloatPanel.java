/*
 * A floating record panel that restores its last saved position when started. If the saved
 * position leaves the panel hanging partly over a screen edge, it is pulled fully onto the screen.
 * When the panel stops, its window x and y are written to shared preferences. getRelativePosition
 * turns the window position into the panel centre as fractions of the base class's width and
 * height.
 */
package com.rallaria.srp.screenrecord;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.Gravity;
import android.view.WindowManager;

import com.rallaria.pandora.srp.util.log.LogUtil;

/**
 * Float record window.
 */
public class MarkableFloatPanel extends FloatPanelBase {
    public String logTag = "PSR MarkableFloatPanel";

    public Context panelContext;

    public SharedPreferences prefs;

    public boolean snapToEdge = true;
    public boolean persistPosition = true;

    public MarkableFloatPanel(Context context) {
        super(context);
        panelContext = context;
        prefs = ResUtil.getPreferences(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        // When snapToEdge is false, all restoring is skipped and the window params are left as
        // they are.
        if (snapToEdge) {
            WindowManager.LayoutParams mParams = getWindowParams();
            Point point = loadPosition();
            // (-1, -1) is the loadPosition default when nothing is saved, so on a first start the
            // params are left untouched.
            if (!point.equals(-1, -1)) {
                int state;
                // Tests the right edge: strictly between 0 and the panel width means the panel
                // hangs off the left, so it snaps to 0; strictly between width and width plus
                // panel width means it hangs off the right, so it snaps flush right. E.g. width
                // 1080 and panel 200: saved x -50 gives 150 and x 0; saved x 1000 gives 1200 and x
                // 880. A panel lying wholly off screen keeps its saved x.
                int maxRight = point.x + containerView.getMeasuredWidth();
                if (maxRight > 0 && maxRight < containerView.getMeasuredWidth()) {
                    state = 1;
                    mParams.x = 0;
                } else if (maxRight > width && maxRight < (width + containerView.getMeasuredWidth())) {
                    state = 2;
                    mParams.x = width - containerView.getMeasuredWidth();
                } else {
                    state = 0;
                    mParams.x = point.x;
                }
                LogUtil.i(logTag, "onStart setPositionX : " + mParams.x + ";state:" + state);
                // Same test on the bottom edge, measured against height and the panel height.
                maxRight = point.y + containerView.getMeasuredHeight();
                if (maxRight > 0 && maxRight < containerView.getMeasuredHeight()) {
                    state = 1;
                    mParams.y = 0;
                } else if (maxRight > height && maxRight < (height + containerView.getMeasuredHeight())) {
                    state = 2;
                    mParams.y = height - containerView.getMeasuredHeight();
                } else {
                    mParams.y = point.y;
                }
                LogUtil.i(logTag, "onStart setPositionY : " + mParams.y + ";state:" + state);
            }

            // When useMiToast is set, the restored x and y are also applied to the toast as
            // top-left gravity offsets.
            if (useMiToast) {
                toast.toast.setGravity(Gravity.TOP | Gravity.LEFT, mParams.x, mParams.y);
            }
        }
    }

    public PointF getRelativePosition() {
        int screenWidth = width;
        int screenHeight = height;
        WindowManager.LayoutParams mParams = getWindowParams();
        // Centre of the panel, using integer halving of the measured size; e.g. x 880 and width
        // 200 give 980, about 0.907 of 1080. A zero width or height gives 0 on that axis instead
        // of dividing by zero.
        int x = mParams.x + containerView.getMeasuredWidth() / 2;
        int y = mParams.y + containerView.getMeasuredHeight() / 2;
        Point point = new Point(x, y);
        float px = 0;
        float py = 0;
        if (screenWidth != 0) {
            px = (float) point.x / screenWidth;
        }
        if (screenHeight != 0) {
            py = (float) point.y / screenHeight;
        }
        return new PointF(px, py);
    }

    public void savePosition() {
        if (persistPosition) {
            WindowManager.LayoutParams mParams = getWindowParams();
            int x = mParams.x;
            int y = mParams.y;
            LogUtil.i(logTag, "saveMarkPosition x,y:" + x + ":" + y);
            SharedPreferences.Editor editor = prefs.edit();
            //save x position and y position
            editor.putInt("record_icon_position_x", x);
            editor.putInt("record_icon_position_y", y);
            // commit writes synchronously on the calling thread; the keys match the ones
            // loadPosition reads.
            editor.commit();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        savePosition();
    }

    public Point loadPosition() {
        int lastX = prefs.getInt("record_icon_position_x", -1);
        int lastY = prefs.getInt("record_icon_position_y", -1);
        return new Point(lastX, lastY);
    }
}
