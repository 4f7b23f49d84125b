/*
 * Holds one gadget's directory parameters in memory and moves them between the directory and the
 * caller. The reading constructor fills every field from the gadget entry plus one settings record
 * for one portal. createObject and writeGadgetParameters send the fields back and skip any that
 * are null, so a partly filled configuration only touches the attributes it holds. The write
 * methods need m_sFDN set first, by the reading constructor, by setFDN or by createObject itself.
 * getAvailableConfigSettings turns the stored record into settings, or uses another gadget's
 * record found by instance class.
 */
package com.novell.vo.configManager;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;
import com.novell.vo.sessionManager.PortalSession;

import java.util.Vector;

/**
 * A gadget object ({@code bhGadget}) of a portal.
 * <p>
 * Directory form: {@code bhObjectGUID}, {@code bhGadgetClass}, {@code bhGadgetArgs} (one value per
 * argument, in order), {@code bhGadgetInstanceClass} (the {@code GadgetInstance} class),
 * {@code bhGadgetInstanceArgs}, {@code bhParentModuleList}, {@code bhVersion}, {@code bhPackageName},
 * {@code bhLocation}; the DNs linked to the gadget (users, groups, containers and the portal itself,
 * see {@link PortalConnection#linkObjects(String, String)}) in {@code bhUserList}. The gadget's
 * default settings are its last type-3 {@code bhConfig} record for the portal it is read for.
 */
public class GadgetConfig
{
	private String m_sFDN = null;
	private String m_sGUID = null;
	private String m_sGadgetClass = null;
	/**
	 * Null means not read or not set. The setter stores the caller's array itself, so later
	 * changes to that array are what gets written.
	 */
	private String[] m_asGadgetArgs = null;
	private String m_sInstanceClass = null;
	private String[] m_asInstanceArgs = null;
	private Vector m_vParentModules = null;
	private String m_sVersion = null;
	private String m_sPackageName = null;
	private Vector m_vLocation = null;
	/**
	 * Assigned only by the reading constructor, since no setter exists. A configuration made with
	 * the empty constructor therefore always takes the lookup path in getAvailableConfigSettings.
	 */
	private ObjectConfigRecord m_ocrDefaults = null;

	public GadgetConfig()
	{
	}

	/**
	 * Reads the gadget object and its default settings for the portal with GUID portalGUID.
	 */
	public GadgetConfig(PortalConnection pc, String gadgetDN, String portalGUID) throws PortalDirectoryException
	{
		m_sFDN = gadgetDN;
		// Any PortalDirectoryException from these reads propagates, so no half-read configuration
		// reaches the caller.
		m_sGUID = pc.getObjectGUID(gadgetDN);
		m_sGadgetClass = pc.readStringAttribute(gadgetDN, "bhGadgetClass");
		m_asGadgetArgs = ConfigManager.array(pc.readMultiStringAttribute(gadgetDN, "bhGadgetArgs"));
		m_sInstanceClass = pc.readStringAttribute(gadgetDN, "bhGadgetInstanceClass");
		m_asInstanceArgs = ConfigManager.array(pc.readMultiStringAttribute(gadgetDN, "bhGadgetInstanceArgs"));
		m_vParentModules = pc.readMultiStringAttribute(gadgetDN, "bhParentModuleList");
		m_sVersion = pc.readStringAttribute(gadgetDN, "bhVersion");
		m_sPackageName = pc.readStringAttribute(gadgetDN, "bhPackageName");
		m_vLocation = pc.readMultiStringAttribute(gadgetDN, "bhLocation");
		// The portal GUID filters the records. With a non-empty GUID, only records carrying it
		// (compared ignoring case) are kept, so records with an empty portal field are dropped;
		// with null, records of every portal count.
		ObjectConfig oc = new ObjectConfig(portalGUID, gadgetDN, "bhConfig");
		oc.read(pc);
		// getRecords returns null rather than an empty vector when there is no type-3 record,
		// hence the null check. With type-3 records for schemes 1 and 2 in that order, the
		// scheme-2 record becomes the default because the last element wins.
		Vector v = oc.getRecords(3);
		if (v != null && v.size() > 0)
			m_ocrDefaults = (ObjectConfigRecord) v.lastElement();
	}

	/**
	 * Creates the bhGadget entry with this configuration's GUID (a new one when none is set) and
	 * parameters, parent modules included, and links the portal to it.
	 */
	public void createObject(PortalConnection pc, String gadgetDN, String portalDN) throws PortalDirectoryException
	{
		// The entry is created first so the writes below have an object to change. The returned
		// GUID replaces the field because a new one may have been made.
		m_sGUID = ConfigManager.createObject(pc, gadgetDN, "bhGadget", m_sGUID);
		// This must be set before writeGadgetParameters, which writes to m_sFDN rather than to
		// gadgetDN.
		m_sFDN = gadgetDN;
		writeGadgetParameters(pc);
		// Parent modules are written only here, not by writeGadgetParameters, so later parameter
		// updates leave module membership alone.
		if (m_vParentModules != null)
			pc.writeMultiStringAttribute(gadgetDN, "bhParentModuleList", ConfigManager.array(m_vParentModules), true);
		// Linking comes last; if a write above throws, the portal is not linked.
		pc.linkObjects(portalDN, gadgetDN);
	}

	/**
	 * Writes the classes, arguments, version, package name and locations (not the parent modules);
	 * a value that is not set leaves its attribute as it is.
	 */
	public void writeGadgetParameters(PortalConnection pc) throws PortalDirectoryException
	{
		if (m_sGadgetClass != null)
			pc.writeStringAttribute(m_sFDN, "bhGadgetClass", m_sGadgetClass);
		if (m_asGadgetArgs != null)
			pc.writeMultiStringAttribute(m_sFDN, "bhGadgetArgs", m_asGadgetArgs, true);
		if (m_sInstanceClass != null)
			pc.writeStringAttribute(m_sFDN, "bhGadgetInstanceClass", m_sInstanceClass);
		if (m_asInstanceArgs != null)
			pc.writeMultiStringAttribute(m_sFDN, "bhGadgetInstanceArgs", m_asInstanceArgs, true);
		if (m_sVersion != null)
			pc.writeStringAttribute(m_sFDN, "bhVersion", m_sVersion);
		if (m_sPackageName != null)
			pc.writeStringAttribute(m_sFDN, "bhPackageName", m_sPackageName);
		if (m_vLocation != null)
			pc.writeMultiStringAttribute(m_sFDN, "bhLocation", ConfigManager.array(m_vLocation), true);
	}

	/**
	 * @return the DNs linked to the gadget (bhUserList), or null when none
	 */
	public Vector<String> getUserDNList(PortalConnection pc) throws PortalDirectoryException
	{
		return pc.readMultiStringAttribute(m_sFDN, "bhUserList");
	}

	/**
	 * @return the gadget's default settings: this configuration's own when it was read from the
	 *     directory, else those of the portal gadget with the same instance class (see
	 *     {@link ConfigManager#lookupGadget(String)}); null when there are none. The settings are
	 *     the same for every session.
	 */
	public ConfigData getAvailableConfigSettings(PortalSession session)
	{
		ObjectConfigRecord ocr = m_ocrDefaults;
		// The fallback goes one level deep: only the found gadget's own m_ocrDefaults is used,
		// never a further lookup. The session argument plays no part.
		if (ocr == null && m_sInstanceClass != null)
		{
			GadgetConfig gc = ConfigManager.lookupGadget(m_sInstanceClass);
			if (gc != null)
				ocr = gc.m_ocrDefaults;
		}
		if (ocr == null)
			return null;
		// A new ConfigSettings is built and parsed on every call.
		ConfigSettings cs = new ConfigSettings(ocr);
		cs.readSettings();
		return cs;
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

	public String getGadgetClass()
	{
		return m_sGadgetClass;
	}

	public void setGadgetClass(String className)
	{
		m_sGadgetClass = className;
	}

	public String[] getGadgetArgs()
	{
		return m_asGadgetArgs;
	}

	public void setGadgetArgs(String[] args)
	{
		m_asGadgetArgs = args;
	}

	public String getGadgetInstanceClass()
	{
		return m_sInstanceClass;
	}

	public void setGadgetInstanceClass(String className)
	{
		m_sInstanceClass = className;
	}

	public String[] getGadgetInstanceArgs()
	{
		return m_asInstanceArgs;
	}

	public void setGadgetInstanceArgs(String[] args)
	{
		m_asInstanceArgs = args;
	}

	/**
	 * @return the DNs of the modules the gadget belongs to, or null when not known
	 */
	public Vector<String> getParentModuleList()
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

	public String getPackageName()
	{
		return m_sPackageName;
	}

	public void setPackageName(String packageName)
	{
		m_sPackageName = packageName;
	}

	public Vector<String> getLocation()
	{
		return m_vLocation;
	}

	public void setLocation(Vector location)
	{
		m_vLocation = location;
	}

}
