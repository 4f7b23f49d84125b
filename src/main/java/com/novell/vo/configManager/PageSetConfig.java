/*
 * Holds a page set's directory attributes, read from its entry or filled through setters, and
 * writes them back. createObject stores the new GUID and DN, writes the parameters (parent modules
 * and portal link) and then writes the page GUID list; each step skips values that are not set.
 * The name and description come only from the settings passed to setConfigSettings, never from the
 * entry read here.
 */
package com.novell.vo.configManager;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;
import com.unboundid.ldap.sdk.Filter;

import java.util.Vector;

/**
 * A page set object ({@code bhPageSet}): a named set of pages.
 * <p>
 * Directory form: {@code bhObjectGUID}, {@code bhGUIDList} (the GUIDs of its pages),
 * {@code bhParentModuleList}, and {@code bhPortalDN} with the page set's DN in the portal's
 * {@code bhPageSetList}. Its name and description are the {@code Name} and {@code Description}
 * settings of its first type-0 {@code bhConfig} record, given through {@link #setConfigSettings};
 * the records are read and written through {@link ObjectConfig}, not here. Users and groups
 * assigned the page set hold its GUID in their {@code bhGUIDList}.
 */
public class PageSetConfig
{
	private String m_sFDN = null;
	private String m_sGUID = null;
	/**
	 * GUIDs of the pages in the set, written to bhGUIDList; null leaves that attribute alone.
	 */
	private Vector m_vGUIDs = null;
	private Vector m_vParentModules = null;
	private String m_sPortalDN = null;
	/**
	 * Source of the name and description. It stays null until setConfigSettings is called, so a
	 * page set read from the directory has no name until then.
	 */
	private ConfigSettings m_cs = null;

	public PageSetConfig()
	{
	}

	/**
	 * Reads the page set object.
	 */
	public PageSetConfig(PortalConnection pc, String pageSetDN) throws PortalDirectoryException
	{
		m_sFDN = pageSetDN;
		m_sGUID = pc.getObjectGUID(pageSetDN);
		m_vGUIDs = pc.readMultiStringAttribute(pageSetDN, "bhGUIDList");
		m_vParentModules = pc.readMultiStringAttribute(pageSetDN, "bhParentModuleList");
	}

	/**
	 * Creates the bhPageSet entry with this configuration's GUID (a new one when none is set),
	 * parameters and page GUIDs, and links it into the portal's page set list.
	 */
	public void createObject(PortalConnection pc, String pageSetDN, String portalDN) throws PortalDirectoryException
	{
		// The DN and GUID are stored before the writes below, all of which target m_sFDN.
		m_sGUID = ConfigManager.createObject(pc, pageSetDN, "bhPageSet", m_sGUID);
		m_sFDN = pageSetDN;
		m_sPortalDN = portalDN;
		// writeGUIDList is public as well, so the page list can be rewritten without touching the
		// parameters.
		writeParameters(pc);
		writeGUIDList(pc);
	}

	/**
	 * Writes the parent modules and links the page set into the list of the portal set by
	 * {@link #setPortalDN}; a value that is not set leaves its attribute as it is.
	 */
	public void writeParameters(PortalConnection pc) throws PortalDirectoryException
	{
		if (m_vParentModules != null)
			pc.writeMultiStringAttribute(m_sFDN, "bhParentModuleList", ConfigManager.array(m_vParentModules), true);
		if (m_sPortalDN != null)
			pc.linkObjects(m_sPortalDN, "bhPageSetList", m_sFDN, "bhPortalDN", true);
	}

	/**
	 * Writes the page GUIDs when set.
	 */
	public void writeGUIDList(PortalConnection pc) throws PortalDirectoryException
	{
		if (m_vGUIDs != null)
			pc.writeMultiStringAttribute(m_sFDN, "bhGUIDList", ConfigManager.array(m_vGUIDs), true);
	}

	/**
	 * @return the DNs of the objects whose bhGUIDList holds the page set's GUID, or null when it has
	 *     no GUID
	 */
	public Vector getAssignmentList(PortalConnection pc) throws PortalDirectoryException
	{
		// Unlike PageConfig, this does not check for a null connection, so pc must be non-null
		// once a GUID is set.
		if (m_sGUID == null)
			return null;
		// The LDAP library builds the filter and escapes the GUID value; the result lists the
		// objects assigned the page set.
		return pc.searchDirectory("", Filter.createEqualityFilter("bhGUIDList", m_sGUID).toString(), true);
	}

	/**
	 * @return the Name setting, or null when no settings are set
	 */
	public String getName()
	{
		// The setting is read on every call, so a change to the settings object changes the name
		// returned.
		return (m_cs == null) ? null : m_cs.getSingleSetting("Name");
	}

	/**
	 * @return the Description setting, or null when no settings are set
	 */
	public String getDescription()
	{
		return (m_cs == null) ? null : m_cs.getSingleSetting("Description");
	}

	public void setConfigSettings(ConfigSettings cs)
	{
		m_cs = cs;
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

	/**
	 * @return the GUIDs of the page set's pages, or null when none
	 */
	public Vector getGUIDList()
	{
		return m_vGUIDs;
	}

	public void setGUIDList(Vector guids)
	{
		m_vGUIDs = guids;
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
	 * Sets the portal whose page set list {@link #writeParameters} links the page set into.
	 */
	public void setPortalDN(String portalDN)
	{
		m_sPortalDN = portalDN;
	}

}
