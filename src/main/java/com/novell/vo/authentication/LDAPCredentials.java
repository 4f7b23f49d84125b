/*
 * Immutable login pair that AuthenticationManager.getCurrentCredentials builds anew from the
 * session's user name and password on each call.
 */
package com.novell.vo.authentication;

import java.io.Serializable;

/**
 * The portal user's own directory login: the login name and password the user signed on to the
 * portal with.
 */
public class LDAPCredentials implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are final; the user name is non-null when built by getCurrentCredentials, which
	 * checks it first.
	 */
	private final String m_userName;
	private final String m_password;

	/**
	 * Creates credentials.
	 *
	 * @param userName the portal login name.
	 * @param password the portal password, may be null.
	 */
	public LDAPCredentials(String userName, String password)
	{
		m_userName = userName;
		m_password = password;
	}

	/** @return the portal login name. */
	public String getUserName()
	{
		return m_userName;
	}

	/** @return the portal password, or null. */
	public String getPassword()
	{
		return m_password;
	}
}
