/*
 * Holds a success flag that can only be read, and a verification token that can be read and
 * replaced.
 */
package com.baidu.idl.main.facesdk.net.model;

public class VerifyToken {

    private boolean success;
    private String verifyToken;
    private String result;
    private String logId;

    /**
     * Returns false until the field is populated, since boolean fields default to false.
     */
    public boolean isSuccess() {
        return success;
    }

    public String getVerifyToken() {
        return verifyToken;
    }

    public void setVerifyToken(String verifyToken) {
        this.verifyToken = verifyToken;
    }
}
