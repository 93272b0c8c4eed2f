package com.rallaria.srp.screenrecord;

import android.graphics.Point;
import android.view.WindowManager;

import com.rallaria.pandora.srp.util.log.LogUtil;

public class PositionUpdateTask implements Runnable {
    public final MovableClickFloatPanel owner;
    public final float offsetX;
    public final float offsetY;

    public PositionUpdateTask(final MovableClickFloatPanel owner, float offsetX, float offsetY) {
        this.owner = owner;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public void run() {
        try {
            // updateViewLayout throws for a view not attached to the window manager, so a removed
            // panel is skipped.
            if (!owner.added) {
                return;
            }

            WindowManager.LayoutParams mParams = owner.getWindowParams();
            Point point = MovableClickFloatPanel.computeClampedPoint(owner, offsetX, offsetY);
            mParams.x = point.x;
            mParams.y = point.y;
            owner.windowManager.updateViewLayout(owner.containerView, mParams);
        } catch (Exception e) {
            // Failures are logged and the move is dropped.
            LogUtil.e("MovableClickFloatPanel", e.getMessage());
        }
    }
}
