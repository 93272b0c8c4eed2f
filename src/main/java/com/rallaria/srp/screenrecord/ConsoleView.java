/*
 * A draggable floating console panel that collapses to a round 100-pixel button. The constructor
 * inflates the layout into this view and wires the close, scale and toggle buttons, the radio
 * groups and the permission buttons. It makes the root draggable by moving its margins, and ends
 * with `toggleSize`, so the console first appears collapsed. `toggleSize` swaps between the round
 * white button and the full translucent grey panel, and `expanded` records which of the two is
 * showing. Closing removes the manager's registered overlay from its WindowManager and clears the
 * manager's reference to it.
 */
package com.rallaria.srp.screenrecord;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rallaria.pandora.srp.R;

public class ConsoleView extends FrameLayout {

    public FrameLayout rootLayout;
    public ScrollView scrollContainer;
    /**
     * Not assigned in this class; the close handler removes the view only when it has been set.
     */
    public WindowManager windowManager = null;
    /**
     * True while the full panel is showing; it starts true so the constructor's `toggleSize` call
     * collapses the console.
     */
    public boolean expanded = true;
    /**
     * Finger position in raw screen coordinates at ACTION_DOWN, the origin for each move delta.
     */
    public float startRawX, startRawY;
    /**
     * Root margins at ACTION_DOWN; each move adds the finger's travel to these.
     */
    public float startLeftMargin, startTopMargin;
    public TextView toggleButton;
    public LinearLayout titleBar;

    /**
     * Each view is looked up by id and given a listener only if the layout contains it; every
     * listener receives this console.
     */
    public final void bindButtons() {
        RadioGroup logLevelGroup = findViewById(R.id.log_level_radio_group);
        if (logLevelGroup != null) {
            logLevelGroup.setOnCheckedChangeListener(new LogLevelListener(this));
        }
        RadioGroup qualityGroup = findViewById(R.id.quality_radio_group);
        if (qualityGroup != null) {
            qualityGroup.setOnCheckedChangeListener(new QualityListener(this));
        }
        Button open_btn = findViewById(R.id.btn_open_float_window);
        Button close_btn = findViewById(R.id.btn_close_float_window);
        if (open_btn != null) {
            open_btn.setOnClickListener(new OpenWindowListener(this));
        }
        if (close_btn != null) {
            close_btn.setOnClickListener(new CloseDialogClickListener(this));
        }
        Button req_album_btn = findViewById(R.id.btn_request_album_permission);
        Button req_au_btn = findViewById(R.id.btn_request_microphone_permission);
        if (req_album_btn != null) {
            req_album_btn.setOnClickListener(new PermissionClickListener(this));
        }
        if (req_au_btn != null) {
            req_au_btn.setOnClickListener(new RecordAudioPermissionListener(this));
        }
    }

    public ConsoleView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.psr_layout_console, this);
        // Acts on whatever overlay the manager currently holds, which need not be this instance.
        layout.findViewById(R.id.btn_close).setOnClickListener(new OnClickListener() {
            public void onClick(final View view) {
                ScreenRecordManager manager = ScreenRecordManager.getInstance();
                ConsoleView consoleView = manager.overlayView;
                if (consoleView != null) {
                    if (consoleView.windowManager != null) {
                        consoleView.windowManager.removeView(consoleView);
                    }
                    manager.overlayView = null;
                }
            }
        });
        // Because `inflate` got this view as root, it returns this view, so these params go on the
        // ConsoleView itself.
        LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        layout.setLayoutParams(params);
        // Runs after inflation, since the `findViewById` lookups need the inflated children.
        bindButtons();

        // 获取 console_root 并设置拖动
        rootLayout = layout.findViewById(R.id.console_root);
        scrollContainer = layout.findViewById(R.id.scroll_container);
        toggleButton = layout.findViewById(R.id.btn_toggle);
        titleBar = layout.findViewById(R.id.console_title);
        TextView zoom_btn = layout.findViewById(R.id.btn_scale);
        zoom_btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleSize();
            }
        });

        // ✅ 添加点击事件监听器
        toggleButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                toggleSize();
            }
        });
        // Dragging moves the root inside this view by its margins, not the window.
        rootLayout.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootLayout.getLayoutParams();
                switch (event.getAction()) {
                    // Returning true claims the gesture, so the following MOVE events arrive here.
                    case MotionEvent.ACTION_DOWN:
                        startLeftMargin = layoutParams.leftMargin;
                        startTopMargin = layoutParams.topMargin;
                        startRawX = event.getRawX();
                        startRawY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Raw coordinates keep the delta steady while the view moves under the
                        // finger. For example, margin 40, down at raw X 200, now at 260 gives a
                        // new leftMargin of 100.
                        float newX = startLeftMargin + (event.getRawX() - startRawX);
                        float newY = startTopMargin + (event.getRawY() - startRawY);

                        layoutParams.leftMargin = (int) newX;
                        layoutParams.topMargin = (int) newY;
                        rootLayout.setLayoutParams(layoutParams);
                        return true;
                }
                // UP, CANCEL and other actions are not consumed.
                return false;
            }
        });

        toggleSize();
    }

    public final void toggleSize() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootLayout.getLayoutParams();
        GradientDrawable shape = new GradientDrawable();

        if (expanded) {
            // 切换为小圆形按钮
            layoutParams.width = 100;
            layoutParams.height = 100;

            titleBar.setVisibility(GONE);
            scrollContainer.setVisibility(GONE);
            toggleButton.setVisibility(VISIBLE);

            shape.setCornerRadius(50f);
            // 255 is fully opaque; the expanded panel's 150 lets about 59% show through.
            shape.setAlpha(255);
            shape.setColor(0xffffffff);
        } else {
            // 切换为完整布局
            layoutParams.width = LayoutParams.WRAP_CONTENT;
            layoutParams.height = LayoutParams.WRAP_CONTENT;

            titleBar.setVisibility(VISIBLE);
            scrollContainer.setVisibility(VISIBLE);
            toggleButton.setVisibility(GONE);

            // The later 6f call replaces this, so the panel ends with 6-pixel corners.
            shape.setCornerRadius(0);
            shape.setColor(0xffc0c0c0);  // #C0C0C0
            shape.setAlpha(150);
            shape.setCornerRadius(6f);
        }

        rootLayout.setBackground(shape);
        rootLayout.setLayoutParams(layoutParams);
        // Flipped after the new layout is applied, so it now names the state just shown.
        expanded = !expanded;
    }
}
