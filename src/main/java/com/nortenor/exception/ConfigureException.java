/*
 * Signals configuration problems as an SSOException subtype, forwarding the usual four constructor
 * forms to the parent.
 */
package com.nortenor.exception;

public class ConfigureException extends SSOException {

    public ConfigureException() {}

    public ConfigureException(String msg) {
        super(msg);
    }

    public ConfigureException(Throwable _e) {
        super(_e);
    }

    public ConfigureException(String msg, Throwable _e) {
        super(msg, _e);
    }

}
