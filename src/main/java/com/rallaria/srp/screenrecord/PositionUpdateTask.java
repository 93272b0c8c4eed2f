/*
 * When run, moves the owner's window to the point that MovableClickFloatPanel.computeClampedPoint
 * returns for the stored x and y ratios.
 */
package com.rallaria.srp.screenrecord;

import android.graphics.Point;
import android.view.WindowManager;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class PositionUpdateTask implements Runnable {
    public final MovableClickFloatPanel owner;
    public final float xRatio;
    public final float yRatio;

    public PositionUpdateTask(final MovableClickFloatPanel owner, float xRatio, float yRatio) {
        this.owner = owner;
        this.xRatio = xRatio;
        this.yRatio = yRatio;
    }

    @Override
    public void run() {
        try {
            // A panel that is not added is skipped, because updateViewLayout needs a view that is
            // attached to the window manager.
            if (!owner.added) {
                return;
            }

            WindowManager.LayoutParams mParams = owner.getWindowParams();
            Point point = MovableClickFloatPanel.computeClampedPoint(owner, xRatio, yRatio);
            mParams.x = point.x;
            mParams.y = point.y;
            owner.windowManager.updateViewLayout(owner.containerView, mParams);
        } catch (Exception e) {
            // Any failure is only logged, and the window keeps its old position.
            LogUtil.e("MovableClickFloatPanel", e.getMessage());
        }
    }
}
