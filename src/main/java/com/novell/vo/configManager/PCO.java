/*
 * Holds a portal's own parameters, its settings and its lists of member DNs. The reading
 * constructor reads them in one pass, or the setters fill them for a new portal. createObject
 * makes the entry and writes the single parameters; the member lists are only read, and
 * readPortalGroups, readModules and readPortalSchemes can refresh those parts later. Static
 * helpers read and grant administrator access without building a PCO, and package code reads
 * m_sDN, m_vAdmins and m_htGadgetConfigs directly.
 */
package com.novell.vo.configManager;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The portal configuration object: the {@code bhPortal} entry and what it holds.
 * <p>
 * Directory form: {@code bhObjectGUID} (the GUID string's UTF-8 bytes), {@code bhVersion},
 * {@code bhCommunityContainer}, {@code bhPublicUserName} (the public user's DN), {@code bhLocation}
 * and {@code bhPortalContainers} (multi-valued), {@code userPassword}; the DNs of the portal's objects
 * in {@code bhGadgetList}, {@code bhPageList}, {@code bhThemeList}, {@code bhPageSetList},
 * {@code bhCommunityList}, {@code bhModuleList} and {@code bhGroupList} (portal groups and dynamic
 * groups together); the administrators' DNs in {@code bhAdminList}. The portal settings are the
 * first type-0 record of the portal's {@code bhConfig} (records of every portal GUID are looked at);
 * the portal's records themselves are written by their owner through {@link ObjectConfig}, not here.
 * An administrator is also given the ACL value {@code 16#subtree#adminDN#[Entry Rights]}
 * (supervisor entry rights) on the portal object.
 */
public class PCO
{
	/** The languages community gadget titles are translated into when the portal names none. */
	public static final String[] LANGUAGES_FOR_TRANSLATION_DEFAULT = {"en"};

	/** Supervisor entry rights, the rights of a portal administrator. */
	private static final int ADMIN_PRIVILEGES = 16;

	/** The portal DN; read by ConfigManager. */
	String m_sDN;
	/** Administrator DNs read with the portal, null when none; read by AdminAPI. */
	Vector m_vAdmins = null;
	/** Lower-cased gadget FDN -> GadgetConfig; read by ConfigManager. */
	Hashtable m_htGadgetConfigs = new Hashtable();

	/**
	 * The fields below are null when not read or not set, except m_cs. Its initializer and both
	 * ways of replacing it keep m_cs non-null.
	 */
	private String m_sGUID = null;
	private String m_sVersion = null;
	private String m_sCommunityContainer = null;
	private String m_sPublicUserName = null;
	private Vector m_vLocation = null;
	private Vector m_vPortalContainers = null;
	private ConfigSettings m_cs = new ConfigSettings();
	private Vector m_vGadgets = null;
	private Vector m_vPages = null;
	private Vector m_vThemes = null;
	private Vector m_vPageSets = null;
	private Vector m_vCommunities = null;
	private Vector m_vModules = null;
	private Vector m_vGroups = null;

	/**
	 * Reads the portal object: its parameters, settings, object lists and administrators.
	 */
	public PCO(PortalConnection pc, String portalDN) throws PortalDirectoryException
	{
		// m_sDN is set first because the three re-read calls at the end read through m_sDN, not
		// through the portalDN argument.
		m_sDN = portalDN;
		m_sGUID = pc.getObjectGUID(portalDN);
		m_sVersion = pc.readStringAttribute(portalDN, "bhVersion");
		m_sCommunityContainer = pc.readStringAttribute(portalDN, "bhCommunityContainer");
		m_sPublicUserName = pc.readStringAttribute(portalDN, "bhPublicUserName");
		m_vLocation = pc.readMultiStringAttribute(portalDN, "bhLocation");
		m_vPortalContainers = pc.readMultiStringAttribute(portalDN, "bhPortalContainers");
		m_vGadgets = pc.readMultiStringAttribute(portalDN, "bhGadgetList");
		m_vPages = pc.readMultiStringAttribute(portalDN, "bhPageList");
		m_vThemes = pc.readMultiStringAttribute(portalDN, "bhThemeList");
		m_vPageSets = pc.readMultiStringAttribute(portalDN, "bhPageSetList");
		m_vCommunities = pc.readMultiStringAttribute(portalDN, "bhCommunityList");
		// Administrators come through the static getAdminList, the same read callers use without a
		// PCO.
		m_vAdmins = getAdminList(pc, portalDN);
		// Gadget configurations are not read here. m_htGadgetConfigs stays empty until
		// setGadgetConfigList or package code fills it.
		readPortalGroups(pc);
		readModules(pc);
		readPortalSchemes(pc);
	}

	/**
	 * An empty portal configuration, filled through the setters.
	 */
	public PCO(String portalDN)
	{
		// Only the DN is set. Settings and the gadget table start empty, and all other fields stay
		// null until set.
		m_sDN = portalDN;
	}

	/**
	 * @return the DNs of the portal's administrators, or null when none
	 */
	public static Vector getAdminList(PortalConnection pc, String portalDN) throws PortalDirectoryException
	{
		// Being static, this lets callers read the administrators without reading the whole
		// portal.
		return pc.readMultiStringAttribute(portalDN, "bhAdminList");
	}

	/**
	 * Makes adminDN an administrator of the portal: lists it in bhAdminList and gives it supervisor
	 * rights on the portal object.
	 */
	public static void addAdminAccess(PortalConnection pc, String portalDN, String adminDN)
			throws PortalDirectoryException
	{
		// The list entry is written before the ACL; if addACL throws, the DN stays in bhAdminList
		// without the rights.
		pc.addStringAttribute(portalDN, "bhAdminList", adminDN);
		pc.addACL(portalDN, adminDN, "[Entry Rights]", ADMIN_PRIVILEGES, true);
	}

	/**
	 * Creates the bhPortal entry with this configuration's GUID (a new one when none is set), its
	 * parameters and, when not null, the password.
	 */
	public void createObject(PortalConnection pc, String portalDN, String password) throws PortalDirectoryException
	{
		// The entry is created first so the writes have a target. The returned GUID replaces the
		// field because a new one may have been made.
		m_sGUID = ConfigManager.createObject(pc, portalDN, "bhPortal", m_sGUID);
		// This must be assigned before writeParameters, which writes to m_sDN.
		m_sDN = portalDN;
		writeParameters(pc);
		// The password call gets the GUID just returned by createObject, not an older value.
		if (password != null)
			pc.setPassword(portalDN, null, password, m_sGUID);
	}

	/**
	 * Writes the version, community container, public user, locations and portal containers; a
	 * value that is not set leaves its attribute as it is.
	 */
	public void writeParameters(PortalConnection pc) throws PortalDirectoryException
	{
		// Only the single parameters are written; object lists, groups, administrators, settings
		// and the GUID are never written here.
		if (m_sVersion != null)
			pc.writeStringAttribute(m_sDN, "bhVersion", m_sVersion);
		if (m_sCommunityContainer != null)
			pc.writeStringAttribute(m_sDN, "bhCommunityContainer", m_sCommunityContainer);
		if (m_sPublicUserName != null)
			pc.writeStringAttribute(m_sDN, "bhPublicUserName", m_sPublicUserName);
		if (m_vLocation != null)
			pc.writeMultiStringAttribute(m_sDN, "bhLocation", ConfigManager.array(m_vLocation), true);
		if (m_vPortalContainers != null)
			pc.writeMultiStringAttribute(m_sDN, "bhPortalContainers", ConfigManager.array(m_vPortalContainers), true);
	}

	/**
	 * Reads the portal's group list (portal groups and dynamic groups) again.
	 */
	public void readPortalGroups(PortalConnection pc) throws PortalDirectoryException
	{
		m_vGroups = pc.readMultiStringAttribute(m_sDN, "bhGroupList");
	}

	/**
	 * Reads the portal's module list again.
	 */
	public void readModules(PortalConnection pc) throws PortalDirectoryException
	{
		m_vModules = pc.readMultiStringAttribute(m_sDN, "bhModuleList");
	}

	/**
	 * Reads the portal's configuration records again; the first type-0 record becomes the portal
	 * settings (empty when there is none).
	 */
	public void readPortalSchemes(PortalConnection pc) throws PortalDirectoryException
	{
		// A null portal GUID makes ObjectConfig keep records of every portal, so the first type-0
		// record is taken whichever portal it names.
		ObjectConfig oc = new ObjectConfig(null, m_sDN, "bhConfig");
		oc.read(pc);
		Vector v = oc.getRecords(0);
		// Reset before the lookup, so a portal without a type-0 record ends with empty settings
		// rather than those read before.
		m_cs = new ConfigSettings();
		if (v != null && v.size() > 0)
		{
			m_cs = new ConfigSettings((ObjectConfigRecord) v.elementAt(0));
			m_cs.readSettings();
		}
	}

	public String getGUID()
	{
		return m_sGUID;
	}

	public void setGUID(String guid)
	{
		m_sGUID = guid;
	}

	public String getVersion()
	{
		return m_sVersion;
	}

	public void setVersion(String version)
	{
		m_sVersion = version;
	}

	public String getCommunityContainer()
	{
		return m_sCommunityContainer;
	}

	public void setCommunityContainer(String container)
	{
		m_sCommunityContainer = container;
	}

	public String getPublicUserName()
	{
		return m_sPublicUserName;
	}

	public void setPublicUserName(String userDN)
	{
		m_sPublicUserName = userDN;
	}

	public Vector getLocation()
	{
		return m_vLocation;
	}

	public void setLocation(Vector location)
	{
		m_vLocation = location;
	}

	public Vector getPortalContainers()
	{
		return m_vPortalContainers;
	}

	public void setPortalContainers(Vector containers)
	{
		m_vPortalContainers = containers;
	}

	/**
	 * @return the portal settings, an empty set when none were read or set
	 */
	public ConfigSettings getConfigSettings()
	{
		return m_cs;
	}

	public void setConfigSettings(ConfigSettings cs)
	{
		// A null argument becomes an empty set, so getConfigSettings never returns null.
		m_cs = (cs == null) ? new ConfigSettings() : cs;
	}

	/**
	 * Sets the portal's gadget configurations, keyed by lower-cased gadget FDN (ConfigManager looks
	 * gadgets up in them).
	 */
	public void setGadgetConfigList(Hashtable configs)
	{
		// A null argument becomes an empty table, so this setter never stores null.
		m_htGadgetConfigs = (configs == null) ? new Hashtable() : configs;
	}

	public Vector getGadgetDNList()
	{
		return m_vGadgets;
	}

	public Vector getPageDNList()
	{
		return m_vPages;
	}

	public Vector getThemeDNList()
	{
		return m_vThemes;
	}

	public Vector getPageSetDNList()
	{
		return m_vPageSets;
	}

	public Vector getCommunityDNList()
	{
		return m_vCommunities;
	}

	public Vector getModuleDNList()
	{
		return m_vModules;
	}

	/**
	 * @return the DNs of the portal groups and dynamic groups, or null when none
	 */
	public Vector getGroupDNList()
	{
		return m_vGroups;
	}

}
