// Stand-in for XPopup's OnSelectListener (the XPopup library is not served by any registry).
package com.lxj.xpopup.interfaces;

public interface OnSelectListener {
    void onSelect(int position, String text);
}
