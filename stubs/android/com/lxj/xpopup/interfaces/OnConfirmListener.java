// Stand-in for XPopup's OnConfirmListener (the XPopup library is not served by any registry).
package com.lxj.xpopup.interfaces;

public interface OnConfirmListener {
    void onConfirm();
}
