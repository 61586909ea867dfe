/*
 * Base checked exception of the SSO server: a message, an optional cause and a numeric error code.
 */
package com.nortenor.exception;

public class SSOException extends Exception {

    private int errorCode = -1;

    public SSOException() {}

    public SSOException(String msg) {
        super(msg);
    }

    public SSOException(Throwable _e) {
        super(_e == null ? null : _e.getMessage(), _e);
    }

    public SSOException(String msg, Throwable _e) {
        super(msg, _e);
    }

    public SSOException(int errCode, String msg) {
        super(msg);
        this.errorCode = errCode;
    }

    public SSOException(int errCode, String msg, Throwable _e) {
        super(msg, _e);
        this.errorCode = errCode;
    }

    /**
     * The numeric error code, or -1 when none was given.
     */
    public int getErrorCode() {
        return errorCode;
    }
}
