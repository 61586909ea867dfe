/*
 * Failure of a crypto back end; the vendor toolkits' errors arrive through an ExceptionAdaptor.
 */
package com.nortenor.exception;

public class CryptoApiException extends SSOException {

    public CryptoApiException(String msg) {
        super(msg);
    }

    public CryptoApiException(Throwable _e) {
        super(_e);
    }

    public CryptoApiException(String msg, Throwable _e) {
        super(msg, _e);
    }

    public CryptoApiException(int errCode, String msg) {
        super(errCode, msg);
    }

    public CryptoApiException(int errCode, String msg, Throwable _e) {
        super(errCode, msg, _e);
    }

    /**
     * Code and message of the vendor error; the cause's message when the vendor text had none.
     */
    public CryptoApiException(ExceptionAdaptor adaptor) {
        super(adaptor.getErrCode(), adaptor.getErrMsg() != null ? adaptor.getErrMsg()
                : (adaptor.getCause() != null ? adaptor.getCause().getMessage() : null), adaptor.getCause());
    }
}
