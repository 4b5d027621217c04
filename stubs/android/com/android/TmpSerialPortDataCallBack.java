// Stand-in for the vendor's serial data callback com.android.TmpSerialPortDataCallBack (not served
// by any registry): gets what TmpSerialPortUtil receives, on its reader thread.
package com.android;

public interface TmpSerialPortDataCallBack {
    void onDataReceived(byte[] data);
}
