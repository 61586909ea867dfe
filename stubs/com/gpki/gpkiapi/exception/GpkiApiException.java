/*
 * Stand-in for the GPKI API crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.gpki.gpkiapi.exception;

/**
 * Toolkit error; its message reads <code>ErrCode=&lt;n&gt; ErrMsg=&lt;text&gt;</code>.
 */
public class GpkiApiException extends Exception {
	private static final long serialVersionUID = 1L;

	public GpkiApiException(int code, String msg) {
		super("ErrCode=" + code + " ErrMsg=" + msg);
	}

	public GpkiApiException(int code, Exception cause) {
		super("ErrCode=" + code + " ErrMsg=" + cause, cause);
	}
}
