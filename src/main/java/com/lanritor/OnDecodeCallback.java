/*
 * Receives each code that JBScanner's reader thread reads from the serial port.
 */
package com.lanritor;

public interface OnDecodeCallback {
    void onDecode(String code);
}
