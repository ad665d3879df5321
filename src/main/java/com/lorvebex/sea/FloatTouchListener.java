/*
 * Drag handler for the floating view. On down it records the raw touch point and the window
 * position. On move it offsets the layout by the finger's travel and pushes the layout to the
 * WindowManager. On up it either treats the gesture as a click or saves the final position into
 * the manager.
 */
package com.lorvebex.sea;

import android.view.MotionEvent;
import android.view.View;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 悬浮球拖动处理，未移动的抬起视为点击
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class FloatTouchListener implements View.OnTouchListener {
    public final FloatViewManager manager;
    private float downX;
    private float downY;
    private int startX;
    private int startY;

    public FloatTouchListener(FloatViewManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                if (manager.layoutParams != null) {
                    startX = manager.layoutParams.x;
                    startY = manager.layoutParams.y;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (manager.layoutParams != null) {
                    // Raw coordinates are screen-relative, so the offset stays right while the
                    // view moves. For example, start x 100, down at 300 and now at 340 give x 140.
                    manager.layoutParams.x = startX + (int) (event.getRawX() - downX);
                    manager.layoutParams.y = startY + (int) (event.getRawY() - downY);
                    if (manager.windowManager != null) {
                        manager.windowManager.updateViewLayout(v, manager.layoutParams);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!FloatViewManager.isMoved(manager, downX, downY, event.getRawX(), event.getRawY())) {
                    v.performClick();
                } else if (manager.layoutParams != null) {
                    // Only a real drag updates the saved position; a tap leaves it unchanged.
                    manager.position.x = manager.layoutParams.x;
                    manager.position.y = manager.layoutParams.y;
                }
                break;
            default:
                break;
        }
        // Returning true consumes every event, which is why a tap must call performClick itself.
        return true;
    }
}
