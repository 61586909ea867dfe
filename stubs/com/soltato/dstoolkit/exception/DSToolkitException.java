/*
 * Stand-in for the DSToolkit crypto toolkit, which cannot be had: only the members the project calls.
 */
package com.soltato.dstoolkit.exception;

/**
 * Toolkit error; its message reads <code>ErrCode=&lt;n&gt; ErrMsg=&lt;text&gt;</code>.
 */
public class DSToolkitException extends Exception {
	private static final long serialVersionUID = 1L;

	public DSToolkitException(int code, Exception cause) {
		super("ErrCode=" + code + " ErrMsg=" + cause, cause);
	}
}
