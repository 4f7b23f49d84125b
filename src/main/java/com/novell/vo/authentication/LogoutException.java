/*
 * Checked failure of PortalConnection.logout; the shown code always passes a null cause.
 */
package com.novell.vo.authentication;

/**
 * Thrown by {@link PortalConnection#logout()} when there is no open directory session to end.
 */
public class LogoutException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LogoutException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
