/*
 * Immutable pair of an optional user name and password; AuthenticationManager stores it in its
 * per-session maps and returns it unchanged.
 */
package com.novell.vo.authentication;

import java.io.Serializable;

/**
 * A user name and password for a web site or application, as kept in a session's secret store
 * or sent as HTTP Basic credentials. Either part may be null.
 */
public class BasicCredentials implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Final and set only in the constructor, so an instance never changes after it has been
	 * stored.
	 */
	private final String m_userName;
	private final String m_password;

	/**
	 * Creates credentials.
	 *
	 * @param userName the user name, may be null.
	 * @param password the password, may be null.
	 */
	public BasicCredentials(String userName, String password)
	{
		m_userName = userName;
		m_password = password;
	}

	/** @return the user name, or null. */
	public String getUserName()
	{
		return m_userName;
	}

	/** @return the password, or null. */
	public String getPassword()
	{
		return m_password;
	}
}
