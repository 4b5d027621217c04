// Stand-in for XPopup's FullScreenPopupView (the XPopup library is not served by any registry): the
// content of getImplLayoutId() fills the whole popup window.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lxj.xpopup.core.BasePopupView;

public class FullScreenPopupView extends BasePopupView {
    public FullScreenPopupView(Context context) {
        super(context);
        setBackground(null);
    }

    @Override
    protected View onCreateContent() {
        View content = super.onCreateContent();
        content.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        content.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        return content;
    }
}
