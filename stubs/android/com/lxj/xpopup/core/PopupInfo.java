// Stand-in for XPopup's PopupInfo (the XPopup library is not served by any registry): the settings
// XPopup.Builder hands to a popup. popupWidth is in pixels; 0 keeps the content's own width.
package com.lxj.xpopup.core;

public class PopupInfo {
    public int popupWidth;
    public boolean dismissOnBackPressed = true;
    public boolean dismissOnTouchOutside = true;
    public boolean autoOpenSoftInput;
    public boolean isDestroyOnDismiss;
    public boolean isLightStatusBar;
    public boolean isLightNavigationBar;
}
