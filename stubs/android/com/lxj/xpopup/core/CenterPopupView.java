// Stand-in for XPopup's CenterPopupView (the XPopup library is not served by any registry): a popup
// whose content sits in the middle of the dimmed window, popupWidth pixels wide when one is given.
package com.lxj.xpopup.core;

import android.content.Context;

public class CenterPopupView extends BasePopupView {
    public CenterPopupView(Context context) {
        super(context);
    }
}
