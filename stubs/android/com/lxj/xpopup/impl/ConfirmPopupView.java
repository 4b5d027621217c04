// Stand-in for XPopup's ConfirmPopupView (the XPopup library is not served by any registry): title,
// content and the buttons 取消/确定 (or the texts given). With a bindLayoutId the app's layout is used
// and its views are found by the id names tv_title, tv_content, et_input, tv_cancel, tv_confirm
// (each optional). A button calls its listener, then closes the popup.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public class ConfirmPopupView extends CenterPopupView {
    private final int bindLayoutId;
    private final CharSequence title;
    private final CharSequence content;
    private final CharSequence cancelText;
    private final CharSequence confirmText;
    private final OnConfirmListener confirmListener;
    private final OnCancelListener cancelListener;
    private final boolean isHideCancel;
    protected EditText etInput;

    public ConfirmPopupView(Context context, int bindLayoutId, CharSequence title, CharSequence content,
                            CharSequence cancelText, CharSequence confirmText, OnConfirmListener confirmListener,
                            OnCancelListener cancelListener, boolean isHideCancel) {
        super(context);
        this.bindLayoutId = bindLayoutId;
        this.title = title;
        this.content = content;
        this.cancelText = TextUtils.isEmpty(cancelText) ? "取消" : cancelText;
        this.confirmText = TextUtils.isEmpty(confirmText) ? "确定" : confirmText;
        this.confirmListener = confirmListener;
        this.cancelListener = cancelListener;
        this.isHideCancel = isHideCancel;
    }

    /** Whether the popup drawn in code gets an input field. */
    protected boolean hasInput() {
        return false;
    }

    protected void onConfirm() {
        if (confirmListener != null) {
            confirmListener.onConfirm();
        }
    }

    @Override
    protected View onCreateContent() {
        Context context = getContext();
        View root;
        TextView tvTitle;
        TextView tvContent;
        TextView tvCancel;
        TextView tvConfirm;
        if (bindLayoutId != 0) {
            root = LayoutInflater.from(context).inflate(bindLayoutId, this, false);
            tvTitle = find(root, "tv_title");
            tvContent = find(root, "tv_content");
            etInput = find(root, "et_input");
            tvCancel = find(root, "tv_cancel");
            tvConfirm = find(root, "tv_confirm");
        } else {
            LinearLayout box = PopupViews.box(context, 0xFFFFFFFF);
            tvTitle = PopupViews.text(context, 18, 0xFF333333);
            tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
            box.addView(tvTitle);
            tvContent = PopupViews.text(context, 16, 0xFF666666);
            box.addView(tvContent);
            if (hasInput()) {
                etInput = new EditText(context);
                etInput.setSingleLine(true);
                box.addView(etInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout buttons = new LinearLayout(context);
            tvCancel = PopupViews.text(context, 16, 0xFF666666);
            tvConfirm = PopupViews.text(context, 16, 0xFF1E88E5);
            buttons.addView(tvCancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            buttons.addView(tvConfirm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            box.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            root = box;
        }
        PopupViews.setText(tvTitle, title);
        PopupViews.setText(tvContent, content);
        if (tvCancel != null) {
            tvCancel.setText(cancelText);
            tvCancel.setVisibility(isHideCancel ? View.GONE : View.VISIBLE);
            tvCancel.setOnClickListener(v -> {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
                dismiss();
            });
        }
        if (tvConfirm != null) {
            tvConfirm.setText(confirmText);
            tvConfirm.setOnClickListener(v -> {
                onConfirm();
                // In this stub the confirm button always closes the popup after onConfirm.
                // XPopup's ConfirmPopupView closes it after confirm only when the popup's
                // autoDismiss setting is on, so a popup meant to stay open after confirming still
                // closes here.
                dismiss();
            });
        }
        return root;
    }

    private <T extends View> T find(View root, String name) {
        String pkg = getResources().getResourcePackageName(bindLayoutId);
        int id = getResources().getIdentifier(name, "id", pkg);
        return id == 0 ? null : root.findViewById(id);
    }
}
