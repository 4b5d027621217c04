// Part of the XPopup stand-in (the XPopup library is not served by any registry): small helpers that
// build the views of the popups drawn in code (confirm, list, loading).
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class PopupViews {
    private PopupViews() {
    }

    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** A vertical box with rounded corners in the given colour. */
    static LinearLayout box(Context context, int color) {
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(context, 10));
        box.setBackground(bg);
        int pad = dp(context, 16);
        box.setPadding(pad, pad, pad, pad);
        return box;
    }

    static TextView text(Context context, float sp, int color) {
        TextView tv = new TextView(context);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setGravity(Gravity.CENTER);
        int pad = dp(context, 8);
        tv.setPadding(pad, pad, pad, pad);
        return tv;
    }

    /** Shows the text, or hides the view when there is none. */
    static void setText(TextView tv, CharSequence text) {
        if (tv != null) {
            tv.setText(text);
            tv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }
}
