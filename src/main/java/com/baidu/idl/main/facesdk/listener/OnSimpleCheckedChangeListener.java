package com.baidu.idl.main.facesdk.listener;

import android.widget.CompoundButton;

/**
 * 开关监听：只转发用户操作引起的变化
 * <p>
 * A screen restores its switches with setChecked while it is being built, before its views are
 * attached to the window; those changes are dropped, so restoring a stored state never acts on it
 * again (the server switch would relaunch the app forever). Once the screen is shown only the user
 * changes a switch, by a tap or by dragging the thumb, and those changes are forwarded.
 */
public class OnSimpleCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.isPressed() || buttonView.isAttachedToWindow()) {
            onUserCheckedChanged(buttonView, isChecked);
        }
    }

    /**
     * 用户切换了开关
     */
    public void onUserCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    }
}
