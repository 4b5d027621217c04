// Stand-in for XPopup's BasePopupView (the XPopup library is not served by any registry).
// The popup is a full-window FrameLayout (dimmed) shown as the content of an Android Dialog, so it is
// a real window. Its content is built once, on the first show(), and onCreate() is called then.
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public abstract class BasePopupView extends FrameLayout {
    public PopupInfo popupInfo = new PopupInfo();
    private View contentView;
    private Dialog dialog;

    public BasePopupView(Context context) {
        super(context);
        setBackgroundColor(0x7F000000);
    }

    protected int getImplLayoutId() {
        return 0;
    }

    /** Builds the popup's own view: the layout of getImplLayoutId() unless a popup builds it in code. */
    protected View onCreateContent() {
        return LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false);
    }

    protected void onCreate() {
    }

    public View getPopupContentView() {
        return contentView;
    }

    public BasePopupView show() {
        if (contentView == null) {
            contentView = onCreateContent();
            // Touches on the content stay there; only touches on the dimmed rest reach onTouchEvent.
            contentView.setClickable(true);
            LayoutParams lp = contentView.getLayoutParams() instanceof LayoutParams
                    ? (LayoutParams) contentView.getLayoutParams()
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            if (popupInfo.popupWidth > 0) {
                lp.width = popupInfo.popupWidth;
            }
            addView(contentView, lp);
            onCreate();
        }
        if (dialog == null) {
            dialog = new PopupDialog(getContext());
            dialog.setContentView(this);
            // The listener runs after the dismissal; a popup shown again meanwhile is kept.
            dialog.setOnDismissListener(d -> {
                if (popupInfo.isDestroyOnDismiss && d == dialog && !dialog.isShowing()) {
                    dialog = null;
                    ((ViewGroup) getParent()).removeView(this);
                }
            });
        }
        Window window = dialog.getWindow();
        window.setSoftInputMode(popupInfo.autoOpenSoftInput
                ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        int flags = 0;
        if (popupInfo.isLightStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        if (popupInfo.isLightNavigationBar) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        window.getDecorView().setSystemUiVisibility(flags);
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && popupInfo.dismissOnTouchOutside) {
            dismiss();
        }
        return true;
    }

    private class PopupDialog extends Dialog {
        PopupDialog(Context context) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
        }

        @Override
        public void onBackPressed() {
            if (popupInfo.dismissOnBackPressed) {
                dismiss();
            }
        }
    }
}
