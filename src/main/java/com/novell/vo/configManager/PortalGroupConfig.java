/*
 * Holds a portal group's query, assigned GUIDs and portal DNs, reads them from the group entry,
 * and splits the query into filter, container, host, SSL flag and bind account. parseQueryString
 * derives those fields from m_sQuery. It runs after reading and again in grantFilterStringRights,
 * so the parsed getters reflect the query only after one of those calls, not right after
 * setQueryString. createObject adds the given portal to the portal list and then writes the
 * parameters and GUIDs; writeParameters links the group into every listed portal.
 */
package com.novell.vo.configManager;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;

import java.util.Vector;

/**
 * A portal group ({@code bhPortalGroup}): the entries its query finds, on this directory or another
 * one.
 * <p>
 * Directory form: {@code bhQueryString}, {@code bhObjectGUID}, {@code bhGUIDList} (the GUIDs of the
 * pages, themes and page sets assigned to the group), and {@code bhPortalDN} with the group's DN in
 * each portal's {@code bhGroupList}.
 * <p>
 * Query format: an LDAP URL (RFC 4516),
 * {@code ldap[s]://[host[:port]]/<container>[?[attributes][?[scope][?[filter][?extensions]]]]}.
 * {@code ldaps} means SSL; the host part (with its port, as written) names the other directory,
 * none means this one; the filter defaults to {@code (objectClass=*)}. The account to bind to the
 * other directory with is given by the extensions {@code bindname=<DN>} and
 * {@code X-BINDPW=<password>} (comma-separated, values percent-encoded, e.g. {@code %2C} for a
 * comma). A query that is not an LDAP URL is taken whole as a filter over this directory.
 * Example: {@code ldaps://ldap.example.com:636/ou=Users,o=example??sub?(ou=Sales)?bindname=cn=reader%2Co=example,X-BINDPW=secret}.
 * <p>
 * Rights: {@link #grantFilterStringRights} gives the portal and each trustee browse and
 * compare/read rights on the subtree of the container the query names on this directory: the ACL
 * values {@code 1#subtree#<trustee>#[Entry Rights]} and
 * {@code 3#subtree#<trustee>#[All Attributes Rights]} on the container.
 */
public class PortalGroupConfig
{
	private String m_sFDN = null;
	private String m_sGUID = null;
	/**
	 * Raw query string. The parsed fields below come from it through parseQueryString and stay
	 * stale after setQueryString until that runs again.
	 */
	private String m_sQuery = null;
	private Vector m_vGUIDs = null;
	private Vector m_vPortalDNs = null;
	private String m_sFilter = null;
	/**
	 * Container DN named by the query, or null when the query names none.
	 */
	private String m_sContainer = null;
	private String m_sHost = null;
	private boolean m_bUseSSL = false;
	private String m_sHostUserName = null;
	private String m_sHostPassword = null;

	public PortalGroupConfig()
	{
	}

	/**
	 * Reads the group and parses its query. Its parameters are the same for every portal, so
	 * portalGUID is not needed to read them.
	 */
	public PortalGroupConfig(PortalConnection pc, String groupDN, String portalGUID) throws PortalDirectoryException
	{
		m_sFDN = groupDN;
		m_sGUID = pc.getObjectGUID(groupDN);
		m_sQuery = pc.readStringAttribute(groupDN, "bhQueryString");
		m_vGUIDs = pc.readMultiStringAttribute(groupDN, "bhGUIDList");
		m_vPortalDNs = pc.readMultiStringAttribute(groupDN, "bhPortalDN");
		parseQueryString();
	}

	/**
	 * Sets the filter, container, host, SSL flag and host account from the query string (all unset
	 * when there is no query).
	 */
	public void parseQueryString()
	{
		// Every parsed field is reset first, so reparsing a changed query keeps no values from the
		// old one.
		m_sFilter = null;
		m_sContainer = null;
		m_sHost = null;
		m_bUseSSL = false;
		m_sHostUserName = null;
		m_sHostPassword = null;
		if (m_sQuery == null)
			return;
		m_sFilter = DynamicGroupConfig.parseQueryStringFilter(m_sQuery);
		String container = DynamicGroupConfig.parseQueryStringContainer(m_sQuery);
		// An empty container becomes null, which grantFilterStringRights treats as no container.
		m_sContainer = (container.length() == 0) ? null : container;
		String lower = m_sQuery.toLowerCase();
		// A plain filter query stops here with host, SSL and account unset, so it applies to this
		// directory.
		if (!lower.startsWith("ldap://") && !lower.startsWith("ldaps://"))
			return;
		m_bUseSSL = lower.startsWith("ldaps://");
		int start = m_bUseSSL ? 8 : 7;
		int slash = m_sQuery.indexOf('/', start);
		if (slash < 0)
			slash = m_sQuery.length();
		if (slash > start)
			m_sHost = DynamicGroupConfig.decode(m_sQuery.substring(start, slash));
		// The min keeps substring in range when there is no slash. Splitting with limit -1 keeps
		// empty fields, so every field keeps its position:
		// ou=Users,o=x??sub?(ou=Sales)?bindname=cn=r%2Co=x gives five fields, with the empty
		// attributes at index 1 and the extensions at index 4.
		String[] q = m_sQuery.substring(Math.min(slash + 1, m_sQuery.length())).split("\\?", -1);
		// Fewer than five fields means there is no extensions field, so no bind account is set.
		if (q.length < 5)
			return;
		// Extensions are split on raw commas before decoding, which is why a comma inside a value
		// must be written as %2C. So bindname=cn=r%2Co=x stays one extension and decodes to
		// cn=r,o=x.
		for (String ext : q[4].split(","))
		{
			// A leading ! marks a critical extension in an LDAP URL; it is dropped so the name
			// still matches.
			String e = ext.startsWith("!") ? ext.substring(1) : ext;
			int eq = e.indexOf('=');
			// An extension without = gets a null value. Names are compared ignoring case, and
			// unknown extensions are ignored.
			String name = (eq < 0) ? e : e.substring(0, eq);
			String value = (eq < 0) ? null : DynamicGroupConfig.decode(e.substring(eq + 1));
			if (name.equalsIgnoreCase("bindname"))
				m_sHostUserName = value;
			else if (name.equalsIgnoreCase("X-BINDPW"))
				m_sHostPassword = value;
		}
	}

	/**
	 * Creates the bhPortalGroup entry with this configuration's GUID (a new one when none is set),
	 * query and page GUIDs, and links it into the portal's group list (and those of the portals set
	 * by {@link #setPortalDNs}).
	 */
	public void createObject(PortalConnection pc, String groupDN, String portalDN) throws PortalDirectoryException
	{
		m_sGUID = ConfigManager.createObject(pc, groupDN, "bhPortalGroup", m_sGUID);
		m_sFDN = groupDN;
		// The list is copied so the vector given to setPortalDNs is not changed. The creating
		// portal is added only when absent, so it is never missing or listed twice.
		m_vPortalDNs = (m_vPortalDNs == null) ? new Vector() : new Vector(m_vPortalDNs);
		if (!m_vPortalDNs.contains(portalDN))
			m_vPortalDNs.add(portalDN);
		// The DN and GUID are stored first because both writes target m_sFDN.
		writeParameters(pc);
		writeGUIDList(pc);
	}

	/**
	 * Writes the query and the portal DNs and links the group into each portal's group list; a value
	 * that is not set leaves its attribute as it is.
	 */
	public void writeParameters(PortalConnection pc) throws PortalDirectoryException
	{
		if (m_sQuery != null)
			pc.writeStringAttribute(m_sFDN, "bhQueryString", m_sQuery);
		if (m_vPortalDNs != null)
		{
			pc.writeMultiStringAttribute(m_sFDN, "bhPortalDN", ConfigManager.array(m_vPortalDNs), true);
			// Each listed portal gets the group in its bhGroupList, so a group shared by several
			// portals is linked into all of them.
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
	 * Gives the portal and the trustees (e.g. the portal containers) the rights to search the
	 * container named by the group's query; nothing when the query names no container or another
	 * directory.
	 */
	public void grantFilterStringRights(PortalConnection pc, String portalDN, Vector trustees)
			throws PortalDirectoryException
	{
		// Reparses so the rights follow the current query, even after setQueryString.
		parseQueryString();
		// Rights are granted only on this directory. A query naming a host points elsewhere, and
		// one without a container has nowhere to grant them.
		if (m_sContainer == null || m_sHost != null)
			return;
		// The portal comes first, then the trustees in their order; a null portal or a null
		// trustee list is skipped.
		Vector vAll = new Vector();
		if (portalDN != null)
			vAll.add(portalDN);
		if (trustees != null)
			vAll.addAll(trustees);
		for (int t = 0; t < vAll.size(); t++)
		{
			// Both ACLs are added for each trustee. A failure throws and ends the loop, so
			// trustees already handled keep their rights.
			pc.addACL(m_sContainer, (String) vAll.elementAt(t), "[Entry Rights]", 1, true);
			pc.addACL(m_sContainer, (String) vAll.elementAt(t), "[All Attributes Rights]", 3, true);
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

	public String getQueryString()
	{
		return m_sQuery;
	}

	public void setQueryString(String query)
	{
		m_sQuery = query;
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
	 * @return the parsed filter, or null when there is no query
	 */
	public String getFilterString()
	{
		return m_sFilter;
	}

	/**
	 * @return the parsed host[:port] of the other directory, or null for this one
	 */
	public String getHostName()
	{
		return m_sHost;
	}

	/**
	 * @return whether the query is an ldaps URL
	 */
	public boolean getUseSSL()
	{
		return m_bUseSSL;
	}

	/**
	 * @return the parsed bindname, or null
	 */
	public String getHostUserName()
	{
		return m_sHostUserName;
	}

	/**
	 * @return the parsed X-BINDPW, or null
	 */
	public String getHostPassword()
	{
		return m_sHostPassword;
	}
}
