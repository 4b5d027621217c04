/*
 * Carries a cloud face API error as a code and a message. The exception's own message is
 * "code:message", so code 100 with "bad" gives "100:bad".
 */
package com.baidu.idl.main.facesdk.net.exception;

/**
 * 人脸云接口异常：错误码与错误信息
 */
public class FaceException extends Exception {

    private final int errorCode;
    private final String errorMessage;

    public FaceException(int errorCode, String errorMessage) {
        super(errorCode + ":" + errorMessage);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Also keeps the underlying failure as the cause.
     */
    public FaceException(int errorCode, String errorMessage, Throwable cause) {
        super(errorCode + ":" + errorMessage, cause);
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
