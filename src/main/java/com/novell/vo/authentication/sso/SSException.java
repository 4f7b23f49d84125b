/*
 * Signals that credentials for a key are missing or were rejected. Its only state is the message,
 * which is the store key passed to the constructor.
 */
package com.novell.vo.authentication.sso;

/**
 * Thrown when single sign-on or the credentials vault cannot supply what a gadget needs, so the
 * user has to be asked for a user name and password. The message is the key the credentials are
 * stored under (for the HTML gadget the URL of the page), which the gadget also shows in its prompt.
 * It is deliberately not an IOException: callers catch it after IOException.
 */
public class SSException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param key the credential store key the missing or bad credentials belong to
	 */
	public SSException(String key)
	{
		super(key);
	}
}
