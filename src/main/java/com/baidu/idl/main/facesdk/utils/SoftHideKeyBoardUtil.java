/*
 * Shrinks an Activity's content so it ends at the top of the soft keyboard. assistActivity
 * attaches to the first child of android.R.id.content, so it must run after setContentView. The
 * object stays alive only through its global-layout listener, which edits the child's layout
 * params only when the visible frame's bottom changes.
 */
package com.baidu.idl.main.facesdk.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 软键盘弹出时把页面内容缩到键盘上方，使底部的输入框不被遮挡（全屏/沉浸式下 adjustResize 不起作用）
 */
public class SoftHideKeyBoardUtil {

    private final View contentChild;
    private final ViewGroup.LayoutParams layoutParams;
    /**
     * Starts at 0, so the first layout pass always sets the height.
     */
    private int usableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new SoftHideKeyBoardUtil(activity);
    }

    private SoftHideKeyBoardUtil(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        contentChild = content.getChildAt(0);
        layoutParams = contentChild.getLayoutParams();
        contentChild.getViewTreeObserver().addOnGlobalLayoutListener(this::possiblyResizeChildOfContent);
    }

    /**
     * When more than a quarter of the root view is covered, the content ends at the top of the
     * keyboard; otherwise it fills the root again.
     */
    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        contentChild.getWindowVisibleDisplayFrame(r);
        // The bottom of the visible window frame, in screen coordinates, is the keyboard's top
        // edge while the keyboard is open.
        int usableHeightNow = r.bottom;
        if (usableHeightNow != usableHeightPrevious) {
            int fullHeight = contentChild.getRootView().getHeight();
            int covered = fullHeight - usableHeightNow;
            // Example: with a root 1920 tall and a visible bottom of 1100, covered is 820, which
            // is more than 480. If the child starts at y 75, its height becomes 1025. A navigation
            // bar covering 100 stays under the quarter and keeps MATCH_PARENT.
            if (covered > fullHeight / 4) {
                int[] location = new int[2];
                contentChild.getLocationInWindow(location);
                layoutParams.height = usableHeightNow - location[1];
            } else {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            contentChild.requestLayout();
            // Stored only after a change, so unchanged layouts skip requestLayout and don't loop.
            usableHeightPrevious = usableHeightNow;
        }
    }
}
