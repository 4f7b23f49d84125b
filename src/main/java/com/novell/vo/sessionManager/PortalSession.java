/*
 * Holds per-user state for one portal session. Its parts are identity fields fixed at
 * construction, a thread-safe attribute map that services such as PortalURL use to keep data like
 * the cookie jar, and a mutable Properties table of macro values read by NPSMacroParser. Only the
 * attribute map and the macro table change after construction. The constructor turns a null locale
 * or browser into a default, so those getters never return null.
 */
package com.novell.vo.sessionManager;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One browser session's view of the portal: the logged-in user (DN, login name, password), the
 * user's locale and browser, a store of named attributes that portal services keep per session
 * (credentials, cookies, gadget instances), and the macro values that replace {@code %name%}
 * in gadget settings. Macro names are lower case without the percent signs; the portal start
 * fills them from the user's directory entry. A null locale means {@code Locale.getDefault()},
 * a null browser "".
 */
public class PortalSession implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String m_userDN;
	private final String m_userName;
	private final String m_password;
	private final Locale m_locale;
	private final String m_browser;
	/**
	 * ConcurrentHashMap rejects null values, which is why setAttribute turns a null value into a
	 * removal instead of a put.
	 */
	private final Map<String, Object> m_attributes = new ConcurrentHashMap<String, Object>();
	/**
	 * Returned as is by getMacroValues, so entries callers add are seen by every later macro
	 * expansion; Properties methods are synchronized.
	 */
	private final Properties m_macroValues = new Properties();

	/**
	 * Creates a session.
	 *
	 * @param userDN the user's DN, null when no user is logged in.
	 * @param userName the user's login name, null when no user is logged in.
	 * @param password the user's password, may be null.
	 * @param locale the user's locale; null for the default locale.
	 * @param browser the browser's user-agent string; null when unknown.
	 */
	public PortalSession(String userDN, String userName, String password, Locale locale, String browser)
	{
		m_userDN = userDN;
		m_userName = userName;
		m_password = password;
		// Resolved once here, so a later change of the JVM default does not change this session's
		// locale.
		m_locale = (locale == null) ? Locale.getDefault() : locale;
		m_browser = (browser == null) ? "" : browser;
	}

	/** @return the user's DN, or null. */
	public String getUserDN()
	{
		return m_userDN;
	}

	/** @return the user's login name, or null. */
	public String getUserName()
	{
		return m_userName;
	}

	/** @return the user's password, or null. */
	public String getPassword()
	{
		return m_password;
	}

	/** @return the user's locale, never null. */
	public Locale getLocale()
	{
		return m_locale;
	}

	/** @return the browser's user-agent string, "" when unknown. */
	public String getCurrentBrowser()
	{
		return m_browser;
	}

	/**
	 * Returns a session attribute.
	 *
	 * @param name the attribute name.
	 * @return its value, or null.
	 */
	public Object getAttribute(String name)
	{
		return m_attributes.get(name);
	}

	/**
	 * Sets a session attribute.
	 *
	 * @param name the attribute name.
	 * @param value the value; null removes the attribute.
	 */
	public void setAttribute(String name, Object value)
	{
		if (value == null) {
			m_attributes.remove(name);
		} else {
			m_attributes.put(name, value);
		}
	}

	/**
	 * Returns the session's macro values, which callers may fill.
	 *
	 * @return macro name (lower case, without %) to value; never null.
	 */
	public Properties getMacroValues()
	{
		// The live table, not a copy. Keys must be lower case, because NPSMacroParser lowers the
		// name before the lookup.
		return m_macroValues;
	}
}
