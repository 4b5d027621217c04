/*
 * Receives each uppercased card number read by JBUartNfc's polling thread.
 */
package com.lanritor;

public interface OnUartNfcCallback {
    void onReadCardNum(String cardNum);
}
