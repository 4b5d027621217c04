// Stand-in for XPopup's OnInputConfirmListener (the XPopup library is not served by any registry).
package com.lxj.xpopup.interfaces;

public interface OnInputConfirmListener {
    void onConfirm(String text);
}
