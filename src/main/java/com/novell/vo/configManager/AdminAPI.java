/*
 * Checks a session's user DN against the administrator list held by the configuration manager's
 * current portal object. It returns false whenever the session, its DN, the portal object or the
 * list is missing.
 */
package com.novell.vo.configManager;

import com.novell.vo.sessionManager.PortalSession;

import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

/**
 * Answers whether a portal user administers the portal: its DN must be in the administrator list
 * (bhAdminList) of the portal configuration object given to {@link ConfigManager#init(PCO)}. DNs are
 * compared as LDAP names (case and escaping do not matter); membership through groups is not
 * followed.
 */
public class AdminAPI
{
	/**
	 * @return whether the session's user is an administrator of the initialised portal
	 */
	public static boolean hasAdminAccess(PortalSession session)
	{
		// Read once into a local so that a concurrent init cannot change it between the check and
		// its use.
		PCO pco = ConfigManager.s_pco;
		if (session == null || session.getUserDN() == null || pco == null)
			return false;
		Vector admins = pco.m_vAdmins;
		if (admins == null)
			return false;
		String user = session.getUserDN();
		for (int i = 0; i < admins.size(); i++)
		{
			if (sameDN(user, (String) admins.elementAt(i)))
				return true;
		}
		return false;
	}

	private static boolean sameDN(String a, String b)
	{
		try
		{
			return new LdapName(a).equals(new LdapName(b));
		}
		catch (InvalidNameException e)
		{
			// An unparsable DN on either side falls back to a case-insensitive text comparison.
			return a.equalsIgnoreCase(b);
		}
	}
}
