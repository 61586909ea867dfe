/*
 * Checked exception that carries only a message string, passed to Exception.
 */
package com.soltato.crypto.api.exception;

public class RevokedCertException extends Exception
{
	private static final long serialVersionUID = 9085504087704504632L;
	public RevokedCertException(String message)
	{
		super(message);
	}
}
