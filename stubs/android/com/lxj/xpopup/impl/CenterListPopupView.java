// Stand-in for XPopup's CenterListPopupView (the XPopup library is not served by any registry): a
// title over a list of choices, the checked one marked in colour; tapping a choice calls the
// OnSelectListener with its position and text, then closes the popup.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

public class CenterListPopupView extends CenterPopupView {
    private final CharSequence title;
    private final String[] data;
    private final int[] iconIds;
    private final int checkedPosition;
    private final OnSelectListener selectListener;

    public CenterListPopupView(Context context, CharSequence title, String[] data, int[] iconIds,
                               int checkedPosition, OnSelectListener selectListener) {
        super(context);
        this.title = title;
        this.data = data;
        this.iconIds = iconIds;
        this.checkedPosition = checkedPosition;
        this.selectListener = selectListener;
    }

    @Override
    protected View onCreateContent() {
        Context context = getContext();
        LinearLayout box = PopupViews.box(context, 0xFFFFFFFF);
        TextView tvTitle = PopupViews.text(context, 18, 0xFF333333);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        PopupViews.setText(tvTitle, title);
        box.addView(tvTitle);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < data.length; i++) {
            final int position = i;
            // The checked choice is only tinted a fixed blue here, whereas XPopup marks it in its
            // primary colour with a check mark.
            TextView item = PopupViews.text(context, 16, i == checkedPosition ? 0xFF1E88E5 : 0xFF333333);
            item.setText(data[i]);
            item.setSelected(i == checkedPosition);
            if (iconIds != null && i < iconIds.length) {
                item.setCompoundDrawablesWithIntrinsicBounds(iconIds[i], 0, 0, 0);
            }
            item.setOnClickListener(v -> {
                if (selectListener != null) {
                    selectListener.onSelect(position, data[position]);
                }
                // The popup here always closes after a choice, whereas XPopup closes it only when
                // its autoDismiss setting, on by default, allows.
                dismiss();
            });
            list.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        box.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return box;
    }
}
