/*
 * Shared by the stand-ins for the JCAOS, DSToolkit and GPKI API crypto toolkits, which cannot be had.
 */
package com.soltato.standin;

/**
 * Error of the shared stand-in work: a toolkit error code and a text. toString gives the bare text, so a
 * toolkit exception made from it reads <code>ErrCode=&lt;n&gt; ErrMsg=&lt;text&gt;</code>.
 */
public class StandinException extends Exception {
	private static final long serialVersionUID = 1L;

	private int code;

	public StandinException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public StandinException(int code, Exception cause) {
		super(String.valueOf(cause), cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String toString() {
		return getMessage();
	}
}
