/*
 * Carries a directory failure as a checked exception. Both constructors only pass the message, and
 * the cause when given, up to Exception.
 */
package com.novell.vo.authentication;

/**
 * Thrown by {@link PortalConnection} when the directory fails a request or an object is missing.
 * The message carries the server's own message (result code and diagnostic text).
 */
public class PortalDirectoryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PortalDirectoryException(String message)
	{
		super(message);
	}

	public PortalDirectoryException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
