/*
 * Wraps a Toast and uses reflection on its private mTN object and that object's window params so
 * the toast window fills the screen, keeping handles to its show and hide methods. hideToast calls
 * the hide handle only while shown is set. hideTask wraps hideToast so it can be posted on
 * handler, which is bound to the looper of the thread that creates the object.
 */
package com.rallaria.srp.screenrecord;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ToastWindow
{
    public Context context;
    public Toast toast;
    public int windowType = WindowManager.LayoutParams.TYPE_APPLICATION;
    public Object toastTn;
    public WindowManager.LayoutParams toastParams;
    public Method showMethod;
    public Method hideMethod;
    public boolean shown = false;
    /**
     * Seconds the toast stays shown; 0 keeps it until it is hidden.
     */
    public int duration;
    public Handler handler = new Handler();
    public Runnable hideTask = new Runnable()
    {
        @Override
        public void run()
        {
            hideToast();
        }
    };

    public ToastWindow(Context context) {
        this.context = context;
        if (toast == null) {
            toast = new Toast(this.context);
        }

        hookToastWindow();
    }

    public final void hookToastWindow()
    {
        try
        {
            // If any reflected field or method is missing, the exception is printed and the later
            // fields stay null, but the gravity below is still set.
            Field field = toast.getClass().getDeclaredField("mTN");
            field.setAccessible(true);
            toastTn = field.get(toast);
            Field mParamsField = toastTn.getClass().getDeclaredField("mParams");
            mParamsField.setAccessible(true);
            toastParams = (WindowManager.LayoutParams) mParamsField.get(toastTn);
            // Replaces all flags rather than adding one.
            toastParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            // MATCH_PARENT in both directions makes the toast window cover the screen.
            toastParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            toastParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            showMethod = toastTn.getClass().getMethod("show");
            hideMethod = toastTn.getClass().getMethod("hide");

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        toast.setGravity(Gravity.CENTER, 0, 0);
    }


    public void hideToast()
    {
        if (!shown) return;
        try
        {
            hideMethod.invoke(toastTn);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // shown is cleared even if the hide call threw.
        shown = false;

    }

}
