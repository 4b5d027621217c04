// Stand-in for the Baidu face demo module's (com.example.datalibrary) SDK initialisation listener.
package com.example.datalibrary.listener;

public interface SdkInitListener {
    void initStart();

    void initLicenseSuccess();

    void initLicenseFail(int errorCode, String msg);

    void initModelSuccess();

    void initModelFail(int errorCode, String msg);
}
