/*
 * Lets the user drag a floating panel: touch down records the finger and window positions, and
 * each move past an 8-pixel threshold shifts the window by the finger's offset, clamped between 0
 * and the panel's width or height minus the view size. The up or cancel that ends a drag returns
 * true and every other event returns false. positionLocked keeps drag detection running but stops
 * the window from moving. computeClampedPoint turns fractions of the screen into a window position
 * that centres the view on that point.
 */
package com.rallaria.srp.screenrecord;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.rallaria.pandora.nsr.IRecorderProtocol;
import com.rallaria.pandora.srp.util.log.LogUtil;

public class MovableClickFloatPanel extends MarkableFloatPanel {

    /**
     * Raw screen coordinates of the finger at ACTION_DOWN; each move is measured from here, not
     * from the previous move event.
     */
    public float touchDownRawX;
    public float touchDownRawY;
    public float windowStartX;
    public float windowStartY;
    public IRecorderProtocol recorderProtocol;

    /**
     * True until a move passes the threshold and reset on the next up or cancel, so onDragStart
     * fires once per drag.
     */
    public boolean firstMove = true;
    public void onDragStart(){

    }
    public boolean positionLocked = false;

    /**
     * One-way: this class has no method that sets positionLocked back to false.
     */
    public void lockPosition(){
        if(positionLocked){
            return;
        }
        positionLocked = true;
    }

    public MovableClickFloatPanel(Context context) {
        super(context);
        unfocusWindow();
    }

    @Override
    public boolean onTouch(MotionEvent event) {
        // While useMiToast is set, touches are left unhandled.
        if(useMiToast){
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                WindowManager.LayoutParams wp = getWindowParams();
                touchDownRawX = event.getRawX();
                touchDownRawY = event.getRawY();
                windowStartX = wp.x;
                windowStartY = wp.y;
            }break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Only an up that ends a drag reports true; a tap without a drag falls through to
                // return false.
                if (!firstMove) {
                    firstMove = true;
                    return true;
                }
            }break;

            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - touchDownRawX;
                float dy = event.getRawY() - touchDownRawY;
                // Example: after a down at raw x 100, a move to 105 is ignored, while a move to
                // 110 (dx 10) starts the drag.
                if(Math.abs(dx) >= 8 || Math.abs(dy) >= 8) {

                    if (firstMove) {
                        onDragStart();
                    }

                    firstMove = false;

                    float newx = windowStartX + dx;
                    float newy = windowStartY + dy;
                    if (!positionLocked) {
                        // keep the window inside the screen bounds
                        WindowManager.LayoutParams wp = getWindowParams();
                        int oldX = wp.x;
                        int oldY = wp.y;
                        int viewWidth = containerView.getMeasuredWidth();
                        int viewHeight = containerView.getMeasuredHeight();
                        if (newx < 0) {
                            wp.x = 0;
                        } else {
                            // With width 1080 and a measured view width of 200, maxX is 880, so a
                            // target x of 950 is pinned to 880.
                            int maxX = width - viewWidth;
                            if (newx > maxX) {
                                wp.x = maxX;
                            } else {
                                wp.x = (int) newx;
                            }
                        }
                        if (newy < 0) {
                            wp.y = 0;
                        } else {
                            int maxY = height - viewHeight;
                            if (newy > maxY) {
                                wp.y = maxY;
                            } else {
                                wp.y = (int) newy;
                            }
                        }
                        // Skips the window-manager call when clamping leaves the position
                        // unchanged, as happens while dragging against an edge.
                        if (wp.x != oldX || wp.y != oldY) {
                            try {
                                windowManager.updateViewLayout(containerView, wp);
                            } catch (Exception e) {
                                LogUtil.e("MovableClickFloatPanel[updateViewPosition]", e.getMessage(), e);
                            }
                        }
                    }
                }
            }break;
        }

        return false;
    }

    // Converts a position relative to the screen (0..1) into a window position that stays on screen.
    public static Point computeClampedPoint(MovableClickFloatPanel panel, float percentX, float percentY) {
        // With a current activity the math runs in dp from the display metrics; example: density
        // 2, 1080 px wide (540 dp), view 200 px and percentX 0.5 give (270 - 50) * 2 = 440 px,
        // centring the view.
        Activity activity = AppContext.currentActivity;
        int x;
        int y = 0;
        if (null != activity) {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            float density = dm.density;
            int screenWidthDp = (int) (dm.widthPixels / density);
            int screenHeightDp = (int) (dm.heightPixels / density);
            int viewWidth = panel.containerView.getMeasuredWidth();
            int viewHeight = panel.containerView.getMeasuredHeight();
            int xPx = (int) ((screenWidthDp * percentX - viewWidth / density / 2) * density);
            int yPx = (int) ((screenHeightDp * percentY - viewHeight / density / 2) * density);
            // Below 0 pins to the left edge and above 1 to width minus view width; inside the
            // range only the left side is clamped to 0.
            if (percentX < 0) {
                x = 0;
            } else if (percentX <= 1) {
                x = Math.max(0, xPx);
            } else {
                x = panel.width - viewWidth;
            }

            // A negative percentY leaves y at its initial 0.
            if (!(percentY < 0)) {
                y = percentY <= 1 ? Math.max(0, yPx) : panel.height - viewHeight;
            }
        } else {
            // Without an activity, the panel's own width and height stand in for the screen and
            // the math stays in pixels, with half the view size rounded down by integer division.
            if (percentX < 0) {
                x = 0;
            } else if (percentX <= 1) {
                x = (int) (panel.width * percentX - panel.containerView.getMeasuredWidth() / 2);
                if (x < 0) {
                    x = 0;
                }
            } else {
                x = panel.width - panel.containerView.getMeasuredWidth();
            }

            if (!(percentY < 0)) {
                if (percentY <= 1) {
                    int yPx = (int) (panel.height * percentY - panel.containerView.getMeasuredHeight() / 2);
                    if (yPx >= 0) {
                        y = yPx;
                    }
                } else {
                    y = panel.height - panel.containerView.getMeasuredHeight();
                }
            }
        }
        return new Point(x, y);
    }
}
