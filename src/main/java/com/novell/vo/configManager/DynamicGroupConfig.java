/*
 * Holds a dynamic group's directory state in memory and moves it to and from the directory through
 * PortalConnection. The reading constructor loads every field, the setters change them, and
 * createObject, writeParameters and writeGUIDList write back only the fields that are non-null.
 * The static parsers split a query into its LDAP URL parts, and grantFilterStringRights uses the
 * same split to find the containers that need ACLs. m_sFDN must be set, by the reading
 * constructor, createObject or setFDN, before the write and grant methods are called, since every
 * write targets it.
 */
package com.novell.vo.configManager;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Vector;

/**
 * A dynamic group ({@code dynamicGroup}) used by portals: its members are the entries its queries
 * find.
 * <p>
 * Directory form: {@code memberQueryURL} (one value per query), {@code bhObjectGUID},
 * {@code bhGUIDList} (the GUIDs of the pages, themes and page sets assigned to the group), and
 * {@code bhPortalDN} with the group's DN in each portal's {@code bhGroupList}.
 * <p>
 * Query format: an LDAP URL (RFC 4516), {@code ldap:///<container>??sub?<filter>}; the container is
 * its DN part, the filter its filter part (both percent-decoded), {@code (objectClass=*)} when the
 * URL has none. A query that is not an {@code ldap://} or {@code ldaps://} URL is taken whole as a
 * filter with no container ("").
 * <p>
 * Rights: {@link #grantFilterStringRights} gives the group itself and each trustee browse and
 * compare/read rights on the subtree of every container its queries name on this directory (a
 * query naming a host is skipped): the ACL values {@code 1#subtree#<trustee>#[Entry Rights]} and
 * {@code 3#subtree#<trustee>#[All Attributes Rights]} on the container.
 */
public class DynamicGroupConfig
{
	/**
	 * The group's DN; the write methods and grantFilterStringRights use it as the target entry and
	 * as the first trustee.
	 */
	private String m_sFDN = null;
	private String m_sGUID = null;
	/**
	 * Query strings as stored in memberQueryURL; null means not loaded or set, and then
	 * writeParameters leaves the attribute alone and grantFilterStringRights grants nothing.
	 */
	private Vector m_vQueries = null;
	private Vector m_vGUIDs = null;
	/**
	 * Portals whose bhGroupList receives the group; createObject always adds its own portal to a
	 * copy of this list.
	 */
	private Vector m_vPortalDNs = null;

	public DynamicGroupConfig()
	{
	}

	/**
	 * Reads the group. Its parameters are the same for every portal, so portalGUID is not needed to
	 * read them.
	 */
	public DynamicGroupConfig(PortalConnection pc, String groupDN, String portalGUID) throws PortalDirectoryException
	{
		m_sFDN = groupDN;
		m_sGUID = pc.getObjectGUID(groupDN);
		m_vQueries = pc.readMultiStringAttribute(groupDN, "memberQueryURL");
		m_vGUIDs = pc.readMultiStringAttribute(groupDN, "bhGUIDList");
		m_vPortalDNs = pc.readMultiStringAttribute(groupDN, "bhPortalDN");
	}

	/**
	 * @return the container a query searches, "" when it names none
	 */
	public static String parseQueryStringContainer(String query)
	{
		// Non-URL queries have no container, so "" is returned rather than null.
		String[] p = split(query);
		return (p == null) ? "" : decode(p[1]);
	}

	/**
	 * @return the filter of a query
	 */
	public static String parseQueryStringFilter(String query)
	{
		String[] p = split(query);
		if (p == null)
			return query;
		return (p[4].length() == 0) ? "(objectClass=*)" : decode(p[4]);
	}

	/**
	 * Creates the dynamicGroup entry with this configuration's GUID (a new one when none is set),
	 * queries and page GUIDs, and links it into the portal's group list (and those of the portals
	 * set by {@link #setPortalDNs}).
	 */
	public void createObject(PortalConnection pc, String groupDN, String portalDN) throws PortalDirectoryException
	{
		// The returned GUID is kept, so getGUID afterwards gives the entry's actual GUID.
		m_sGUID = ConfigManager.createObject(pc, groupDN, "dynamicGroup", m_sGUID);
		m_sFDN = groupDN;
		// Copied so that adding portalDN does not change a Vector the caller passed to
		// setPortalDNs; if no Vector was set, the group is linked to portalDN alone.
		m_vPortalDNs = (m_vPortalDNs == null) ? new Vector() : new Vector(m_vPortalDNs);
		if (!m_vPortalDNs.contains(portalDN))
			m_vPortalDNs.add(portalDN);
		writeParameters(pc);
		writeGUIDList(pc);
	}

	/**
	 * Writes the queries and the portal DNs and links the group into each portal's group list; a
	 * value that is not set leaves its attribute as it is.
	 */
	public void writeParameters(PortalConnection pc) throws PortalDirectoryException
	{
		if (m_vQueries != null)
			pc.writeMultiStringAttribute(m_sFDN, "memberQueryURL", ConfigManager.array(m_vQueries), true);
		if (m_vPortalDNs != null)
		{
			pc.writeMultiStringAttribute(m_sFDN, "bhPortalDN", ConfigManager.array(m_vPortalDNs), true);
			// Every listed portal is linked again on each call, not only new ones.
			for (int i = 0; i < m_vPortalDNs.size(); i++)
				pc.linkObjects((String) m_vPortalDNs.elementAt(i), "bhGroupList", m_sFDN, "bhPortalDN", false);
		}
	}

	/**
	 * Writes the GUIDs assigned to the group when set.
	 */
	public void writeGUIDList(PortalConnection pc) throws PortalDirectoryException
	{
		if (m_vGUIDs != null)
			pc.writeMultiStringAttribute(m_sFDN, "bhGUIDList", ConfigManager.array(m_vGUIDs), true);
	}

	/**
	 * Gives the group and the trustees (e.g. the portal containers) the rights to search the
	 * containers named by the group's queries.
	 */
	public void grantFilterStringRights(PortalConnection pc, Vector trustees) throws PortalDirectoryException
	{
		if (m_vQueries == null)
			return;
		Vector vAll = new Vector();
		// The group itself is a trustee; a group without a DN grants rights only to the given
		// trustees.
		if (m_sFDN != null)
			vAll.add(m_sFDN);
		if (trustees != null)
			vAll.addAll(trustees);
		for (int i = 0; i < m_vQueries.size(); i++)
		{
			String[] p = split((String) m_vQueries.elementAt(i));
			// Queries naming a host (p[0] not empty) and non-URL filters are skipped, so neither
			// leads to an ACL.
			if (p == null || p[0].length() > 0)
				continue;
			String container = decode(p[1]);
			// An empty DN part names no container, so no ACL is placed.
			if (container.length() == 0)
				continue;
			for (int t = 0; t < vAll.size(); t++)
			{
				// addACL is called for each entry of vAll, so a trustee listed twice causes the
				// calls to repeat.
				pc.addACL(container, (String) vAll.elementAt(t), "[Entry Rights]", 1, true);
				pc.addACL(container, (String) vAll.elementAt(t), "[All Attributes Rights]", 3, true);
			}
		}
	}

	public void setFDN(String dn)
	{
		m_sFDN = dn;
	}

	public String getGUID()
	{
		return m_sGUID;
	}

	public void setGUID(String guid)
	{
		m_sGUID = guid;
	}

	/**
	 * @return the group's queries (LDAP URLs), or null when none
	 */
	public Vector<String> getQueryStringList()
	{
		return m_vQueries;
	}

	public void setQueryStringList(Vector queries)
	{
		m_vQueries = queries;
	}

	public Vector getGUIDList()
	{
		return m_vGUIDs;
	}

	public void setGUIDList(Vector guids)
	{
		m_vGUIDs = guids;
	}

	/**
	 * Sets the portals the group belongs to.
	 */
	public void setPortalDNs(Vector portalDNs)
	{
		m_vPortalDNs = portalDNs;
	}

	/**
	 * @return {host[:port], DN, attributes, scope, filter, extensions} of an LDAP URL, not decoded
	 *     ("" for a missing part), or null when query is not an LDAP URL
	 */
	private static String[] split(String query)
	{
		if (query == null)
			return null;
		String lower = query.toLowerCase();
		// The lower-case copy is used only to recognise the scheme regardless of case; the parts
		// are cut from the original string, so the DN and filter keep their case.
		int start = lower.startsWith("ldap://") ? 7 : lower.startsWith("ldaps://") ? 8 : -1;
		if (start < 0)
			return null;
		int slash = query.indexOf('/', start);
		if (slash < 0)
			slash = query.length();
		// The limit -1 keeps trailing empty strings, so each part stays at its fixed position when
		// later parts are blank.
		String[] q = query.substring(Math.min(slash + 1, query.length())).split("\\?", -1);
		String[] p = new String[6];
		p[0] = query.substring(start, slash);
		for (int i = 1; i < p.length; i++)
			p[i] = (i - 1 < q.length) ? q[i - 1] : "";
		return p;
	}

	/** @return s percent-decoded (UTF-8), or s itself when it is not well encoded */
	static String decode(String s)
	{
		try
		{
			// URLDecoder would turn a plus sign into a space, so encoding it first keeps a literal
			// plus in a DN or filter. A malformed percent escape throws IllegalArgumentException,
			// and the raw string is then returned.
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e)
		{
			return s;
		}
	}

}
