/*
 * Root layout of a floating view that routes key and touch input to its host, which must be a
 * FloatViewController because every use casts it. A down press beyond the first child's edges
 * hides the view and swallows the rest of that gesture. Other touches go to the controller's
 * onTouch before normal dispatch. Orientation changes make the controller resize, and resources
 * are served with a default configuration.
 */
package com.rallaria.srp.screenrecord;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class FloatViewContainer extends FrameLayout{
	
	/**
	 * Set on each down press; keeps the moves and the lift of an outside gesture from reaching the
	 * controller.
	 */
	public boolean touchedOutside = false;
	
	public ContainerCallback host;
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (host != null) {
			FloatViewController controller = (FloatViewController) host;
			FrameLayout container = controller.containerView;
			// Lets the controller handle the key first as a KeyEvent.Callback, tracking long
			// presses with the container's dispatcher state; returning true consumes the key.
			if (event.dispatch(controller, container != null ? container.getKeyDispatcherState() : null, controller)) {

				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}


	public interface ContainerCallback {
	}

	public FloatViewContainer(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (host != null){
			final int action=ev.getAction();
			
			switch (action) {
			case MotionEvent.ACTION_DOWN:				
				final int x=(int)ev.getX();
				final int y=(int)ev.getY();
				View floatView = (getChildCount()> 0) ? getChildAt(0) : null;			
				
				boolean isTouchOutside = false;
				// Allows 5 px of slack: with a child at x 0 and width 300, a touch at x 304 counts
				// as inside and one at 306 as outside.
				if (floatView != null){
					// touch point of actual size, Is the Float View on the coordinates
					isTouchOutside = (x < -5 || y < -5 || 
							x > floatView.getX() + floatView.getWidth() + 5.0F ||
							y > floatView.getY() + floatView.getHeight() + 5.0F)
							;
							
				}
				
				if (isTouchOutside) {
					touchedOutside = true;					 
					if (((FloatViewController) host).ready) {
						((FloatViewController) host).runOnMain(((FloatViewController) host).hideTask);
					}
					
					Log.i("FloatViewContainer","ACTION_DOWN=====");
					return true;
				} else {
					// Inside touches refresh the controller's size and then fall through to its
					// onTouch below.
					touchedOutside = false;
				}
			
				((FloatViewController) host).updateSize(null);
				
				break;
				
			case MotionEvent.ACTION_OUTSIDE:
				// A window that wraps its content hears of a tap outside it only this way.
				if (((FloatViewController) host).ready) {
					((FloatViewController) host).runOnMain(((FloatViewController) host).hideTask);
				}
				return true;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if(touchedOutside) {
					
					Log.i("FloatViewContainer","ACTION_UP=====");
					return true;
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				if(touchedOutside) {
					Log.i("FloatViewContainer","ACTION_MOVE=====");
					return true;
				}
				break;
				
			default:
				break;
			}
		}		
			
		
		if(host != null && ((FloatViewController) host).onTouch(ev)) {
			return true;
		}
		else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (host != null){
			((FloatViewController) host).updateSize(newConfig); // 横竖屏适配支持
		}
		postInvalidate();
	}
	
	@Override
	public Resources getResources() {
		Resources resources = super.getResources();
		// Applies a default Configuration to the shared Resources on each call, so lookups ignore
		// the device's current configuration values.
		Configuration configuration = new Configuration();
		configuration.setToDefaults();
		
		if (resources != null) {
			resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		}
		return resources == null ? super.getResources() : resources;
	}
}
