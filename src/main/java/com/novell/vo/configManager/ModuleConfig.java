/*
 * Carries one module's member lists and parameters between the directory and the caller. The
 * reading constructor fills each field from one attribute. createObject makes the entry and then
 * calls writeParameters, which writes every non-null field through writeList or a single-value
 * write. Unlike the gadget configuration, the module writes its parent list together with its
 * other parameters, and nothing is kept per portal.
 */
package com.novell.vo.configManager;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;

import java.util.Vector;

/**
 * A module object ({@code bhModule}): a package of gadgets, pages, themes, page sets and other
 * modules.
 * <p>
 * Directory form: {@code bhObjectGUID}, {@code bhGadgetList}, {@code bhPageList},
 * {@code bhThemeList}, {@code bhPageSetList}, {@code bhChildModuleList} and
 * {@code bhParentModuleList} (DNs), {@code bhVersion}, {@code bhLocation}, and {@code bhPortalDN}
 * with the module's DN in the portal's {@code bhModuleList}. The members name the module in their
 * own {@code bhParentModuleList}, which their own configurations write.
 */
public class ModuleConfig
{
	private String m_sFDN = null;
	private String m_sGUID = null;
	/**
	 * Each list holds DN strings as the connection returns them. Null means not read or not set,
	 * and such a list is left untouched on write.
	 */
	private Vector m_vGadgets = null;
	private Vector m_vPages = null;
	private Vector m_vThemes = null;
	private Vector m_vPageSets = null;
	private Vector m_vChildModules = null;
	private Vector m_vParentModules = null;
	private String m_sVersion = null;
	private Vector m_vLocation = null;

	public ModuleConfig()
	{
	}

	/**
	 * Reads the module object. Its parameters are the same for every portal, so portalGUID is not
	 * needed to read them.
	 */
	public ModuleConfig(PortalConnection pc, String moduleDN, String portalGUID) throws PortalDirectoryException
	{
		// portalGUID is not used; every read goes to the module entry itself, and a failing read
		// propagates its PortalDirectoryException.
		m_sFDN = moduleDN;
		m_sGUID = pc.getObjectGUID(moduleDN);
		m_vGadgets = pc.readMultiStringAttribute(moduleDN, "bhGadgetList");
		m_vPages = pc.readMultiStringAttribute(moduleDN, "bhPageList");
		m_vThemes = pc.readMultiStringAttribute(moduleDN, "bhThemeList");
		m_vPageSets = pc.readMultiStringAttribute(moduleDN, "bhPageSetList");
		m_vChildModules = pc.readMultiStringAttribute(moduleDN, "bhChildModuleList");
		m_vParentModules = pc.readMultiStringAttribute(moduleDN, "bhParentModuleList");
		m_sVersion = pc.readStringAttribute(moduleDN, "bhVersion");
		m_vLocation = pc.readMultiStringAttribute(moduleDN, "bhLocation");
	}

	/**
	 * Creates the bhModule entry with this configuration's GUID (a new one when none is set) and
	 * parameters, and links it into the portal's module list.
	 */
	public void createObject(PortalConnection pc, String moduleDN, String portalDN) throws PortalDirectoryException
	{
		// The returned GUID replaces the field because a new one may have been made when none was
		// set.
		m_sGUID = ConfigManager.createObject(pc, moduleDN, "bhModule", m_sGUID);
		// This must be assigned before writeParameters, because writeList and the version write
		// use m_sFDN, not the moduleDN argument.
		m_sFDN = moduleDN;
		writeParameters(pc);
		// Linking follows the writes, so the portal's bhModuleList names the module only after its
		// parameters are stored. If a write throws, the module stays unlinked.
		pc.linkObjects(portalDN, "bhModuleList", moduleDN, "bhPortalDN", true);
	}

	/**
	 * Writes the member lists, version and locations; a value that is not set leaves its attribute
	 * as it is.
	 */
	public void writeParameters(PortalConnection pc) throws PortalDirectoryException
	{
		writeList(pc, "bhGadgetList", m_vGadgets);
		writeList(pc, "bhPageList", m_vPages);
		writeList(pc, "bhThemeList", m_vThemes);
		writeList(pc, "bhPageSetList", m_vPageSets);
		writeList(pc, "bhChildModuleList", m_vChildModules);
		writeList(pc, "bhParentModuleList", m_vParentModules);
		writeList(pc, "bhLocation", m_vLocation);
		// The version is single-valued, so it goes through writeStringAttribute instead of
		// writeList.
		if (m_sVersion != null)
			pc.writeStringAttribute(m_sFDN, "bhVersion", m_sVersion);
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

	public Vector getGadgetList()
	{
		return m_vGadgets;
	}

	public void setGadgetList(Vector gadgets)
	{
		m_vGadgets = gadgets;
	}

	public Vector getPageList()
	{
		return m_vPages;
	}

	public void setPageList(Vector pages)
	{
		m_vPages = pages;
	}

	public Vector getThemeList()
	{
		return m_vThemes;
	}

	public void setThemeList(Vector themes)
	{
		m_vThemes = themes;
	}

	public Vector getPageSetList()
	{
		return m_vPageSets;
	}

	public void setPageSetList(Vector pageSets)
	{
		m_vPageSets = pageSets;
	}

	public Vector getChildModuleList()
	{
		return m_vChildModules;
	}

	public void setChildModuleList(Vector modules)
	{
		m_vChildModules = modules;
	}

	public Vector getParentModuleList()
	{
		return m_vParentModules;
	}

	public void setParentModuleList(Vector modules)
	{
		m_vParentModules = modules;
	}

	public String getVersion()
	{
		return m_sVersion;
	}

	public void setVersion(String version)
	{
		m_sVersion = version;
	}

	public Vector getLocation()
	{
		return m_vLocation;
	}

	public void setLocation(Vector location)
	{
		m_vLocation = location;
	}

	/**
	 * Only null is skipped; an empty vector still reaches writeMultiStringAttribute after
	 * ConfigManager.array, like any other list.
	 */
	private void writeList(PortalConnection pc, String attr, Vector v) throws PortalDirectoryException
	{
		if (v != null)
			pc.writeMultiStringAttribute(m_sFDN, attr, ConfigManager.array(v), true);
	}
}
