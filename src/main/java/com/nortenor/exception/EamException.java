/*
 * An SSOException subtype built only from a numeric error code and a message.
 */
package com.nortenor.exception;

public class EamException extends SSOException {

    public EamException(int errCode, String errMsg) {
        super(errCode, errMsg);
    }

}
