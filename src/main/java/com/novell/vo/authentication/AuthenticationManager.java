/*
 * Keeps per-session credential maps as session attributes and builds the portal user's own login
 * from the session. Every accessor fetches its map through map(), which creates an empty
 * ConcurrentHashMap under the session's lock on first use and stores it on the session, so later
 * calls from any thread share it. Credential keys are normalised by credentialKey; secret keys are
 * used exactly as given. Null credentials always mean removal in both maps.
 */
package com.novell.vo.authentication;

import com.novell.vo.sessionManager.PortalSession;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the credentials of one portal session, in two maps held as session attributes:
 * <ul>
 * <li>credentials by type and key ({@code setCredentials}/{@code getCredentials}), e.g. the
 * HTTP Basic credentials for a host ("Basic", host); type and key are compared without case,
 * as host names are;</li>
 * <li>the secret store ({@code storeSecret}/{@code getSecret}/{@code removeSecret}): the
 * user name and password a user entered for a site, by the exact key the gadget chose (usually
 * the site's URL).</li>
 * </ul>
 * Both live only as long as the session. The portal user's own login comes from the session.
 */
public class AuthenticationManager
{
	/**
	 * Session attribute names, prefixed with this class's name so they don't clash with other
	 * attributes on the same session.
	 */
	private static final String CREDENTIALS = AuthenticationManager.class.getName() + ".credentials";
	private static final String SECRETS = AuthenticationManager.class.getName() + ".secrets";

	/**
	 * Returns the portal user's login name and password.
	 *
	 * @param session the session.
	 * @return the credentials, or null when the session (or its user) is absent.
	 */
	public static LDAPCredentials getCurrentCredentials(PortalSession session)
	{
		// No user on the session means no portal login, so nothing is built; a null password is
		// handed on unchanged.
		if (session == null || session.getUserName() == null) {
			return null;
		}
		return new LDAPCredentials(session.getUserName(), session.getPassword());
	}

	/**
	 * Stores credentials of a type for a key, replacing earlier ones.
	 *
	 * @param session the session.
	 * @param type the credential type, e.g. "Basic".
	 * @param key what they open, e.g. the host name.
	 * @param credentials the credentials; null removes them.
	 * @param unused not used: callers pass null.
	 */
	public static void setCredentials(PortalSession session, String type, String key,
		BasicCredentials credentials, Object unused)
	{
		// The session must not be null here, because map() locks on it.
		Map<String, BasicCredentials> map = map(session, CREDENTIALS);
		// Type and key are folded into one lower-case string, so "Basic"/"WebHost" and
		// "BASIC"/"webhost" reach the same entry.
		String k = credentialKey(type, key);
		if (credentials == null) {
			map.remove(k);
		} else {
			map.put(k, credentials);
		}
	}

	/**
	 * Returns credentials stored with {@link #setCredentials}.
	 *
	 * @param session the session.
	 * @param type the credential type, e.g. "Basic".
	 * @param key what they open, e.g. the host name.
	 * @return the credentials, or null.
	 */
	public static BasicCredentials getCredentials(PortalSession session, String type, String key)
	{
		if (session == null) {
			return null;
		}
		// A first read also creates and stores an empty map on the session as a side effect.
		return map(session, CREDENTIALS).get(credentialKey(type, key));
	}

	/**
	 * Stores a secret, replacing an earlier one under the same key.
	 *
	 * @param session the session.
	 * @param key the secret's key, not null.
	 * @param credentials the secret; null removes it.
	 */
	public static void storeSecret(PortalSession session, String key, BasicCredentials credentials)
	{
		// Null means removal because the ConcurrentHashMap behind the store cannot hold null
		// values.
		if (credentials == null) {
			removeSecret(session, key);
		} else {
			// Unlike removeSecret, this path checks neither session nor key, so both must be
			// non-null.
			map(session, SECRETS).put(key, credentials);
		}
	}

	/**
	 * Returns a stored secret.
	 *
	 * @param session the session.
	 * @param key the secret's key.
	 * @return the secret, or null when none is stored (or the session or key is null).
	 */
	public static BasicCredentials getSecret(PortalSession session, String key)
	{
		if (session == null || key == null) {
			return null;
		}
		return map(session, SECRETS).get(key);
	}

	/**
	 * Removes a stored secret; nothing happens when none is stored.
	 *
	 * @param session the session.
	 * @param key the secret's key.
	 */
	public static void removeSecret(PortalSession session, String key)
	{
		if (session != null && key != null) {
			map(session, SECRETS).remove(key);
		}
	}

	private static String credentialKey(String type, String key)
	{
		// String.valueOf keeps a null part from throwing. The English locale keeps lower-casing
		// independent of the server's default locale, so "I" stays "i" even under Turkish.
		// Example: ("Basic", "WebHost") gives "basic|webhost".
		return (String.valueOf(type) + "|" + String.valueOf(key)).toLowerCase(Locale.ENGLISH);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, BasicCredentials> map(PortalSession session, String attribute)
	{
		// Locking on the session makes check-then-create atomic, so two threads can't each install
		// a map and lose the other's entries.
		synchronized (session) {
			Map<String, BasicCredentials> map = (Map<String, BasicCredentials>) session.getAttribute(attribute);
			if (map == null) {
				map = new ConcurrentHashMap<String, BasicCredentials>();
				session.setAttribute(attribute, map);
			}
			return map;
		}
	}
}
