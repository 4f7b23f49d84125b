/*
 * Holds a community's directory state in memory and writes it back through a PortalConnection. The
 * reading constructor loads the GUID, the page GUID list, the owners and the excluded users.
 * createObject makes the entry, then calls writeParameters and writeGUIDList. writeParameters
 * needs the portal DN whenever settings or new pages are pending. The settings record is keyed to
 * the portal's GUID, and pages are created with the portal DN. Pending pages form a queue that
 * drains as each page is created.
 */
package com.novell.vo.configManager;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;

import java.util.UUID;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * A community object ({@code bhCommunity}).
 * <p>
 * Directory form: {@code bhObjectGUID}, {@code bhGUIDList} (the GUIDs of the community's pages),
 * {@code bhOwnerList}, {@code bhCmDeniedList} (the DNs of the excluded users), and
 * {@code bhPortalDN} with the community's DN in the portal's {@code bhCommunityList}. Its settings
 * ({@code CmName}, {@code CmDescription}, {@code CmType}) are its type-0 {@code bhConfig} record for
 * the portal; settings given through {@link #setSettings} replace that record when the parameters
 * are written. Pages added with {@link #addNewPage} are created when the parameters are written, as
 * {@code cn=<page GUID>} beside the community (in the same container), and their GUIDs join the
 * community's GUID list.
 */
public class CommunityConfig
{
	private String m_sFDN = null;
	private String m_sGUID = null;
	private Vector m_vGUIDs = null;
	private Vector m_vOwners = null;
	private Vector m_vExcluded = null;
	private String m_sPortalDN = null;
	private ConfigSettings m_cs = null;
	private Vector m_vNewPages = new Vector();

	public CommunityConfig()
	{
	}

	/**
	 * Reads the community object.
	 */
	public CommunityConfig(PortalConnection pc, String communityDN) throws PortalDirectoryException
	{
		// Settings, portal DN and pending pages are not read here. So a writeParameters call that
		// follows touches only owners and excluded users, unless setSettings, setPortalDN or
		// addNewPage are called first.
		m_sFDN = communityDN;
		m_sGUID = pc.getObjectGUID(communityDN);
		m_vGUIDs = pc.readMultiStringAttribute(communityDN, "bhGUIDList");
		m_vOwners = pc.readMultiStringAttribute(communityDN, "bhOwnerList");
		m_vExcluded = pc.readMultiStringAttribute(communityDN, "bhCmDeniedList");
	}

	/**
	 * Creates the bhCommunity entry with this configuration's GUID (a new one when none is set),
	 * parameters, settings, new pages and page GUIDs, and links it into the portal's community list.
	 */
	public void createObject(PortalConnection pc, String communityDN, String portalDN) throws PortalDirectoryException
	{
		// ConfigManager.createObject returns the GUID it used, either the preset one or a new
		// UUID. It is stored before writeParameters because the settings record carries it.
		m_sGUID = ConfigManager.createObject(pc, communityDN, "bhCommunity", m_sGUID);
		m_sFDN = communityDN;
		// writeParameters reads both m_sFDN and m_sPortalDN, so both must be set before it runs.
		m_sPortalDN = portalDN;
		writeParameters(pc);
		// When pages were pending, writeParameters has already written the list, and this call
		// writes the same list again.
		writeGUIDList(pc);
	}

	/**
	 * Writes the owners and excluded users, links the community into the list of the portal set by
	 * {@link #setPortalDN}, writes the settings given through {@link #setSettings} as its type-0
	 * record, and creates the pages added since the last write; a value that is not set leaves its
	 * attribute as it is.
	 */
	public void writeParameters(PortalConnection pc) throws PortalDirectoryException
	{
		// A null list means not set, so the attribute is left alone. An empty Vector is passed on
		// as an empty array.
		if (m_vOwners != null)
			pc.writeMultiStringAttribute(m_sFDN, "bhOwnerList", ConfigManager.array(m_vOwners), true);
		if (m_vExcluded != null)
			pc.writeMultiStringAttribute(m_sFDN, "bhCmDeniedList", ConfigManager.array(m_vExcluded), true);
		if (m_sPortalDN != null)
			pc.linkObjects(m_sPortalDN, "bhCommunityList", m_sFDN, "bhPortalDN", true);
		// With no settings and no pending pages the portal DN is not needed, so the method ends
		// here even when it is null.
		if (m_cs == null && m_vNewPages.isEmpty())
			return;
		if (m_sPortalDN == null)
			throw new PortalDirectoryException("No portal to write the settings and pages of " + m_sFDN + " for");
		if (m_cs != null)
		{
			// The record set is read under the portal's GUID and its type-0 records are removed
			// before the new one is added. This way the current settings take the place of the old
			// record.
			String portalGUID = pc.getObjectGUID(m_sPortalDN);
			ObjectConfig oc = new ObjectConfig(portalGUID, m_sFDN, "bhConfig");
			oc.read(pc);
			oc.removeRecords(0);
			ObjectConfigRecord ocr = new ObjectConfigRecord();
			ocr.setType(0);
			ocr.setPCO(portalGUID);
			ocr.setObjectGUID(m_sGUID);
			ocr.setRecordData(m_cs.getRecordData());
			oc.addRecord(ocr);
			oc.writePortalRecords(pc);
		}
		if (!m_vNewPages.isEmpty())
		{
			String container;
			try
			{
				LdapName name = new LdapName(m_sFDN);
				// The container is the DN minus its first RDN, with a leading comma. For example,
				// cn=Sales,ou=Communities,o=Org gives ",ou=Communities,o=Org", while a single-RDN
				// DN gives "", so the page DN is just cn=<GUID>.
				container = (name.size() > 1) ? "," + name.getPrefix(name.size() - 1) : "";
			}
			catch (InvalidNameException e)
			{
				throw new PortalDirectoryException("Not a DN: " + m_sFDN, e);
			}
			// a copy, as the list may be shared with the configuration this one was cloned from
			m_vGUIDs = (m_vGUIDs == null) ? new Vector() : new Vector(m_vGUIDs);
			while (!m_vNewPages.isEmpty())
			{
				PageConfig page = (PageConfig) m_vNewPages.firstElement();
				// A page without a GUID gets a random UUID here, so its DN and its GUID list entry
				// match.
				if (page.getGUID() == null)
					page.setGUID(UUID.randomUUID().toString());
				// Rdn.escapeValue keeps special characters in the GUID from breaking the DN.
				page.createObject(pc, "cn=" + Rdn.escapeValue(page.getGUID()) + container, m_sPortalDN);
				m_vGUIDs.add(page.getGUID());
				// Removed only after creation succeeds, so an exception leaves this page first in
				// the queue for the next call.
				m_vNewPages.removeElementAt(0);
			}
			// The list now holds the old GUIDs followed by the new pages' GUIDs, in the order the
			// pages were added.
			writeGUIDList(pc);
		}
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
	 * Adds a page (with its scheme) to be created with the community.
	 */
	public void addNewPage(PageConfig page)
	{
		m_vNewPages.add(page);
	}

	public void setSettings(ConfigSettings cs)
	{
		m_cs = cs;
	}

	/**
	 * @return the CmName setting, or null
	 */
	public String getName()
	{
		return (m_cs == null) ? null : m_cs.getSingleSetting("CmName");
	}

	/**
	 * @return the CmDescription setting, or null
	 */
	public String getDescription()
	{
		return (m_cs == null) ? null : m_cs.getSingleSetting("CmDescription");
	}

	/**
	 * @return the CmType setting, 0 when absent or not a number
	 */
	public int getType()
	{
		String s = (m_cs == null) ? null : m_cs.getSingleSetting("CmType");
		try
		{
			// Trimmed first, so " 2 " gives 2, while text such as "x" gives 0.
			return (s == null) ? 0 : Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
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
	 * @return the GUIDs of the community's pages, or null when none
	 */
	public Vector getGUIDList()
	{
		return m_vGUIDs;
	}

	public void setGUIDList(Vector guids)
	{
		m_vGUIDs = guids;
	}

	public Vector getOwnerList()
	{
		return m_vOwners;
	}

	public void setOwnerList(Vector owners)
	{
		m_vOwners = owners;
	}

	/**
	 * @return the DNs of the users excluded from the community, or null when none
	 */
	public Vector getExcludeList()
	{
		return m_vExcluded;
	}

	public void setExcludeList(Vector excluded)
	{
		m_vExcluded = excluded;
	}

	/**
	 * Sets the portal whose community list {@link #writeParameters} links the community into.
	 */
	public void setPortalDN(String portalDN)
	{
		m_sPortalDN = portalDN;
	}

}
