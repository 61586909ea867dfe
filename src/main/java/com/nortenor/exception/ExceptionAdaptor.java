/*
 * Exposes an error code, a message and an Exception cause from one object.
 */
package com.nortenor.exception;

public interface ExceptionAdaptor {

    
    public int getErrCode();
    public String getErrMsg();
    public Exception getCause();
}
