/*
 * Holds a portal page's directory attributes in memory, read from a page entry by the reading
 * constructor or filled through setters, and writes them back. createObject assigns the GUID and
 * DN and then calls writeParameters. writeParameters writes only the values that are set, links
 * the page to its portal and, when a scheme is set, rewrites the page's bhConfig records for that
 * portal. The GUID and DN must be set before writeParameters, since every write targets m_sFDN and
 * the scheme records carry m_sGUID. getAssignmentList and getName derive values from this state
 * without writing.
 */
package com.novell.vo.configManager;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;
import com.unboundid.ldap.sdk.Filter;

import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

/**
 * A portal page object ({@code bhPage}).
 * <p>
 * Directory form: {@code bhObjectGUID}, {@code bhName}, {@code bhDescription}, {@code bhOwnerList},
 * {@code bhParentModuleList}, and {@code bhPortalDN} with the page's DN in the portal's
 * {@code bhPageList}. The page's name is {@code bhName}, or the value of its DN's first RDN when it
 * has none; a page given a scheme ({@link #setScheme}) is named after the scheme's {@code Name}
 * setting. Users and groups assigned the page hold its GUID in their {@code bhGUIDList}.
 * A scheme set on the page is written as its records (see {@link Scheme#addRecords}) into the
 * page's {@code bhConfig} for its portal, replacing the page's other scheme, assignment and gadget
 * settings records (types 1, 3, 4) of that portal.
 */
public class PageConfig
{
	/**
	 * DN that every directory write targets; null until it is read, created or set through setFDN.
	 */
	private String m_sFDN = null;
	private String m_sGUID = null;
	private String m_sName = null;
	private String m_sDescription = null;
	private Vector m_vOwners = null;
	private Vector m_vParentModules = null;
	private String m_sPortalDN = null;
	/**
	 * Portal GUID the scheme records are written for; when null, writeParameters looks it up from
	 * m_sPortalDN instead.
	 */
	private String m_sPortalGUID = null;
	/**
	 * Cached for callers only; nothing in this class reads or writes the directory for it.
	 */
	private Inheritance m_inheritance = null;
	/**
	 * Scheme that each writeParameters call rewrites into bhConfig; null leaves the config records
	 * untouched.
	 */
	private Scheme m_scheme = null;

	public PageConfig()
	{
	}

	/**
	 * Reads the page object.
	 */
	public PageConfig(PortalConnection pc, String pageDN) throws PortalDirectoryException
	{
		m_sFDN = pageDN;
		m_sGUID = pc.getObjectGUID(pageDN);
		m_sName = pc.readStringAttribute(pageDN, "bhName");
		m_sDescription = pc.readStringAttribute(pageDN, "bhDescription");
		m_vOwners = pc.readMultiStringAttribute(pageDN, "bhOwnerList");
		m_vParentModules = pc.readMultiStringAttribute(pageDN, "bhParentModuleList");
	}

	/**
	 * Creates the bhPage entry with this configuration's GUID (a new one when none is set) and
	 * parameters, scheme included, and links it into the portal's page list.
	 */
	public void createObject(PortalConnection pc, String pageDN, String portalDN) throws PortalDirectoryException
	{
		// The GUID the entry was created with is stored before writeParameters, because the scheme
		// records written there are keyed by it.
		m_sGUID = ConfigManager.createObject(pc, pageDN, "bhPage", m_sGUID);
		m_sFDN = pageDN;
		m_sPortalDN = portalDN;
		writeParameters(pc);
	}

	/**
	 * Writes the name, description, owners, parent modules and scheme, and links the page into the
	 * list of the portal set by {@link #setPortalDN}; a value that is not set leaves its attribute as
	 * it is.
	 */
	public void writeParameters(PortalConnection pc) throws PortalDirectoryException
	{
		if (m_sName != null)
			pc.writeStringAttribute(m_sFDN, "bhName", m_sName);
		if (m_sDescription != null)
			pc.writeStringAttribute(m_sFDN, "bhDescription", m_sDescription);
		if (m_vOwners != null)
			pc.writeMultiStringAttribute(m_sFDN, "bhOwnerList", ConfigManager.array(m_vOwners), true);
		if (m_vParentModules != null)
			pc.writeMultiStringAttribute(m_sFDN, "bhParentModuleList", ConfigManager.array(m_vParentModules), true);
		if (m_sPortalDN != null)
			pc.linkObjects(m_sPortalDN, "bhPageList", m_sFDN, "bhPortalDN", true);
		if (m_scheme != null)
		{
			// An explicit portal GUID wins, else it is read from the portal DN; with neither, the
			// scheme has no portal to be written for.
			String portalGUID = m_sPortalGUID;
			if (portalGUID == null && m_sPortalDN != null)
				portalGUID = pc.getObjectGUID(m_sPortalDN);
			if (portalGUID == null)
				throw new PortalDirectoryException("No portal to write the scheme of " + m_sFDN + " for");
			ObjectConfig oc = new ObjectConfig(portalGUID, m_sFDN, "bhConfig");
			// The existing records are read first, so records of types not removed below are
			// written back together with the new ones.
			oc.read(pc);
			// The old type 1, 3 and 4 records are dropped before the new ones are added; removing
			// after adding would drop the new records too, and not removing would leave both sets.
			oc.removeRecords(1);
			oc.removeRecords(3);
			oc.removeRecords(4);
			m_scheme.addRecords(oc, portalGUID, m_sGUID);
			oc.writePortalRecords(pc);
		}
	}

	/**
	 * Adds ownerDN to the page's owners.
	 */
	public void addOwner(PortalConnection pc, String ownerDN) throws PortalDirectoryException
	{
		// The directory is changed first, so an add that throws leaves the cached list as it was;
		// the cache skips an owner it already holds.
		pc.addStringAttribute(m_sFDN, "bhOwnerList", ownerDN);
		if (m_vOwners == null)
			m_vOwners = new Vector();
		if (!m_vOwners.contains(ownerDN))
			m_vOwners.add(ownerDN);
	}

	/**
	 * @return the DNs of the objects whose bhGUIDList holds the page's GUID, or null when the page
	 *     has no GUID or there is no directory (a report of an archive)
	 */
	public Vector getAssignmentList(PortalConnection pc) throws PortalDirectoryException
	{
		// With no connection there is nothing to search, so null is returned rather than an empty
		// list.
		if (m_sGUID == null || pc == null)
			return null;
		// The LDAP library builds the equality filter and escapes any special characters in the
		// GUID value.
		return pc.searchDirectory("", Filter.createEqualityFilter("bhGUIDList", m_sGUID).toString(), true);
	}

	/**
	 * Sets the page's scheme, written with the page's parameters; a page without a name takes the
	 * scheme's Name setting.
	 */
	public void setScheme(Scheme scheme)
	{
		m_scheme = scheme;
		// This only fills a missing name: a page read with a bhName keeps it, and a null scheme or
		// one without settings changes no name. The scheme field is still replaced, even by null.
		if (m_sName == null && scheme != null && scheme.getSettings() != null)
			m_sName = scheme.getSettings().getSingleSetting("Name");
	}

	/**
	 * @return bhName, else the value of the DN's first RDN, else null
	 */
	public String getName()
	{
		if (m_sName != null || m_sFDN == null)
			return m_sName;
		try
		{
			// LdapName numbers RDNs from the right, so index size-1 is the leftmost RDN. For
			// cn=Home,ou=Pages,o=example the size is 3, getRdn(2) is cn=Home and its value is
			// Home.
			LdapName name = new LdapName(m_sFDN);
			return (name.size() == 0) ? null : String.valueOf(name.getRdn(name.size() - 1).getValue());
		}
		catch (InvalidNameException e)
		{
			// A DN that cannot be parsed yields no name rather than an exception.
			return null;
		}
	}

	public String getDescription()
	{
		return m_sDescription;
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

	public Vector getOwnerList()
	{
		return m_vOwners;
	}

	public void setOwnerList(Vector owners)
	{
		m_vOwners = owners;
	}

	public Vector getParentModuleList()
	{
		return m_vParentModules;
	}

	public void setParentModuleList(Vector modules)
	{
		m_vParentModules = modules;
	}

	/**
	 * Sets the portal whose page list {@link #writeParameters} links the page into.
	 */
	public void setPortalDN(String portalDN)
	{
		m_sPortalDN = portalDN;
	}

	public String getPortalGUID()
	{
		return m_sPortalGUID;
	}

	public void setPortalGUID(String portalGUID)
	{
		m_sPortalGUID = portalGUID;
	}

	/**
	 * @return the inheritance cached by {@link #setInheritance}, or null
	 */
	public Inheritance getInheritance()
	{
		return m_inheritance;
	}

	public void setInheritance(Inheritance inheritance)
	{
		m_inheritance = inheritance;
	}

}
