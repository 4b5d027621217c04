// Stand-in for XPopup's LoadingPopupView (the XPopup library is not served by any registry): a
// spinner with a title under it (hidden while the title is empty); setTitle works before and while
// the popup shows.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;

public class LoadingPopupView extends CenterPopupView {
    public enum Style {
        Spinner
    }

    private Style style;
    private CharSequence title;
    private TextView tvTitle;

    public LoadingPopupView(Context context, CharSequence title, Style style) {
        super(context);
        this.title = title;
        this.style = style;
    }

    public LoadingPopupView setStyle(Style style) {
        this.style = style;
        return this;
    }

    public LoadingPopupView setTitle(CharSequence title) {
        this.title = title;
        PopupViews.setText(tvTitle, title);
        return this;
    }

    @Override
    protected View onCreateContent() {
        Context context = getContext();
        LinearLayout box = PopupViews.box(context, 0xDD333333);
        // Spinner is the only style the app asks for: an endless progress wheel.
        ProgressBar spinner = new ProgressBar(context);
        spinner.setIndeterminate(style == Style.Spinner);
        box.addView(spinner);
        tvTitle = PopupViews.text(context, 16, 0xFFFFFFFF);
        PopupViews.setText(tvTitle, title);
        box.addView(tvTitle);
        return box;
    }
}
