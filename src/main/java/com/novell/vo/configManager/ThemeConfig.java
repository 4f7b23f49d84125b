/*
 * Holds a theme's owners, parent modules and portal link, read from its entry or filled through
 * setters, and writes them back. createObject stores the new GUID and DN and then calls
 * writeParameters, which writes only the values that are set and links the theme into its portal's
 * theme list. addOwner adds one owner both in the directory and in the cached list.
 * getAssignmentList finds the objects assigned the theme by searching for its GUID.
 */
package com.novell.vo.configManager;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;
import com.unboundid.ldap.sdk.Filter;

import java.util.Vector;

/**
 * A portal theme object ({@code bhTheme}).
 * <p>
 * Directory form: {@code bhObjectGUID}, {@code bhOwnerList}, {@code bhParentModuleList}, and
 * {@code bhPortalDN} with the theme's DN in the portal's {@code bhThemeList}. Users and groups
 * assigned the theme hold its GUID in their {@code bhGUIDList}. The theme's branding schemes are
 * its {@code bhConfig} records, read and written through {@link ObjectConfig}.
 */
public class ThemeConfig
{
	private String m_sFDN = null;
	private String m_sGUID = null;
	private Vector m_vOwners = null;
	private Vector m_vParentModules = null;
	/**
	 * Portal whose theme list writeParameters links the theme into; null skips the link. The
	 * reading constructor leaves it null, so a theme that was read is not relinked unless
	 * setPortalDN is called.
	 */
	private String m_sPortalDN = null;
	private String m_sPortalGUID = null;

	public ThemeConfig()
	{
	}

	/**
	 * Reads the theme object.
	 */
	public ThemeConfig(PortalConnection pc, String themeDN) throws PortalDirectoryException
	{
		m_sFDN = themeDN;
		m_sGUID = pc.getObjectGUID(themeDN);
		m_vOwners = pc.readMultiStringAttribute(themeDN, "bhOwnerList");
		m_vParentModules = pc.readMultiStringAttribute(themeDN, "bhParentModuleList");
	}

	/**
	 * Creates the bhTheme entry with this configuration's GUID (a new one when none is set) and
	 * parameters, and links it into the portal's theme list.
	 */
	public void createObject(PortalConnection pc, String themeDN, String portalDN) throws PortalDirectoryException
	{
		// The GUID and DN are stored before writing, since writeParameters and addOwner target
		// m_sFDN.
		m_sGUID = ConfigManager.createObject(pc, themeDN, "bhTheme", m_sGUID);
		m_sFDN = themeDN;
		m_sPortalDN = portalDN;
		writeParameters(pc);
	}

	/**
	 * Writes the owners and parent modules and links the theme into the list of the portal set by
	 * {@link #setPortalDN}; a value that is not set leaves its attribute as it is.
	 */
	public void writeParameters(PortalConnection pc) throws PortalDirectoryException
	{
		if (m_vOwners != null)
			pc.writeMultiStringAttribute(m_sFDN, "bhOwnerList", ConfigManager.array(m_vOwners), true);
		if (m_vParentModules != null)
			pc.writeMultiStringAttribute(m_sFDN, "bhParentModuleList", ConfigManager.array(m_vParentModules), true);
		if (m_sPortalDN != null)
			pc.linkObjects(m_sPortalDN, "bhThemeList", m_sFDN, "bhPortalDN", true);
	}

	/**
	 * Adds ownerDN to the theme's owners.
	 */
	public void addOwner(PortalConnection pc, String ownerDN) throws PortalDirectoryException
	{
		// The directory add comes first, so if it throws the cached owners stay unchanged; an
		// owner already cached is not added twice.
		pc.addStringAttribute(m_sFDN, "bhOwnerList", ownerDN);
		if (m_vOwners == null)
			m_vOwners = new Vector();
		if (!m_vOwners.contains(ownerDN))
			m_vOwners.add(ownerDN);
	}

	/**
	 * @return the DNs of the objects whose bhGUIDList holds the theme's GUID, or null when the theme
	 *     has no GUID
	 */
	public Vector getAssignmentList(PortalConnection pc) throws PortalDirectoryException
	{
		// Unlike PageConfig there is no null-connection check, so pc must be non-null once a GUID
		// is set.
		if (m_sGUID == null)
			return null;
		// The LDAP library's filter builder escapes any special characters in the GUID value.
		return pc.searchDirectory("", Filter.createEqualityFilter("bhGUIDList", m_sGUID).toString(), true);
	}

	public String getFDN()
	{
		return m_sFDN;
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
	 * Sets the portal whose theme list {@link #writeParameters} links the theme into.
	 */
	public void setPortalDN(String portalDN)
	{
		m_sPortalDN = portalDN;
	}

	/**
	 * Sets the GUID of the portal the theme is read for.
	 */
	public void setPortalGUID(String portalGUID)
	{
		m_sPortalGUID = portalGUID;
	}

}
