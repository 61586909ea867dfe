/*
 * Checked exception that carries only a message, passed to Exception.
 */
package com.soltato.crypto.api.exception;

public class JCAOSException extends Exception
{
	private static final long serialVersionUID = -8539914451264751151L;
	public JCAOSException(String message)
	{
		super(message);
	}
}
