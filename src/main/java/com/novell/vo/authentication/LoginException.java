/*
 * Checked failure of PortalConnection.login; the message is the LDAP result code name, a colon,
 * then the server's text.
 */
package com.novell.vo.authentication;

/**
 * Thrown by {@link PortalConnection#login()} when the directory cannot be reached or refuses the
 * bind; the message is the server's.
 */
public class LoginException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LoginException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
