/*
 * Carries one community's configuration between a portal directory, a zip dump, a directory
 * write-back and an XML report. The directory constructor reads the community record, its bhConfig
 * object records, and a search for entries that list the community GUID. writeZip stores the
 * records under a "-RO" name plus a ".community" properties summary, and the zip constructor reads
 * both back under the same names. writeObject filters owners and excluded users against the
 * directory, then updates or creates the object, while cloneCommunity builds a new community with
 * one scheme, eight gadget assignments and a page. The instance fields are shared by all of these,
 * and the static display-name cache is shared across instances.
 */
package com.novell.vo.dump;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;
import com.novell.vo.configManager.CommunityConfig;
import com.novell.vo.configManager.ConfigData;
import com.novell.vo.configManager.ConfigManager;
import com.novell.vo.configManager.ConfigSettings;
import com.novell.vo.configManager.GadgetAssignment;
import com.novell.vo.configManager.GadgetConfig;
import com.novell.vo.configManager.ObjectConfig;
import com.novell.vo.configManager.ObjectConfigRecord;
import com.novell.vo.configManager.PCO;
import com.novell.vo.configManager.PageConfig;
import com.novell.vo.configManager.Scheme;
import com.novell.vo.configManager.SettingValue;
import com.novell.vo.gadgetManager.XmlUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class DumpCommunity  {
	
	/**
	 * Suffix added to the zip name prefix for the record set; writeZip and the zip constructor
	 * must use the same value or the records will not be found on reading.
	 */
	private static final String RO_EXT = "-RO";
	private static final String FILE_EXT = ".community";
	
	/**
	 * Property keys of the summary entry; the zip constructor reads list-valued keys as this
	 * prefix followed by 0, 1, 2 and so on.
	 */
	private static final String PROP_GUIDLIST = "GUIDList";
	private static final String PROP_OWNER = "Owner";
	private static final String PROP_EXUSER = "ExUser";
	private static final String PROP_OBJECT = "Object";
	private static final String PROP_GUID = "GUID";
	private static final String PROP_NUMRECORDSRO = "NumRecordsRO";
	private static final String PROP_COMMUNITY = "Community";
		
	/**
	 * migrateContainer may rewrite this value after construction.
	 */
	private String m_sObject = null;  // FDN of community object
	/**
	 * Object config records; filled from the directory or from the dump, and checked for null
	 * before use in writeObject, cloneCommunity and writeReport.
	 */
	private ObjectConfig m_oc = null;
	private CommunityConfig m_cmConfig = null;
	
	/**
	 * Result of the directory search in the directory constructor; stays null when the instance is
	 * built from a zip, so getUsers returns null then.
	 */
	private Vector m_vUserNames = null;
	
	private final static String DT = "DumpCommunity";
	
	/**
	 * Cache shared by every instance: gadget title key mapped to a HashMap of language code to
	 * localized title, built once by setupTeamDisplayNames.
	 */
	private static HashMap hmDisplayNames = null;

	/**
	 * Stores data from a community object.
	 *
	 * @param  pc  PortalConnection
	 * @param  objectName  Name of community
	 * @param  sPortalGUID  GUID of the portal
	 */
	public DumpCommunity(PortalConnection pc, String objectName, String sPortalGUID) throws PortalDirectoryException {
		
		m_sObject = objectName;

		// read portal record
		m_cmConfig = new CommunityConfig(pc,m_sObject);
		
		// read info record
		m_oc = new ObjectConfig(sPortalGUID,objectName,"bhConfig");
		// Loads every record of the object now, so writeZip can later count them and write them
		// without a connection.
		m_oc.read(pc);  // read all the records in the object
		
		// Builds an OR filter matching any entry where one of five list attributes equals the
		// community GUID; for GUID G it reads
		// "(|(bhCmAssignList=G)(bhCmAcceptList=G)(bhCmApprovedList=G)(bhCmDeniedList=G)(bhCmInviteList=G))".
		StringBuffer sbFilter = new StringBuffer();
		sbFilter.append("(|");
		sbFilter.append("(");
		sbFilter.append("bhCmAssignList");
		sbFilter.append("=");
		sbFilter.append(m_cmConfig.getGUID());
		sbFilter.append(")");   
		sbFilter.append("(");
		sbFilter.append("bhCmAcceptList");
		sbFilter.append("=");
		sbFilter.append(m_cmConfig.getGUID());
		sbFilter.append(")");  
		sbFilter.append("(");
		sbFilter.append("bhCmApprovedList");
		sbFilter.append("=");
		sbFilter.append(m_cmConfig.getGUID());
		sbFilter.append(")"); 
		sbFilter.append("(");
		sbFilter.append("bhCmDeniedList");
		sbFilter.append("=");
		sbFilter.append(m_cmConfig.getGUID());
		sbFilter.append(")"); 
		sbFilter.append("(");
		sbFilter.append("bhCmInviteList");
		sbFilter.append("=");
		sbFilter.append(m_cmConfig.getGUID());
		sbFilter.append(")"); 
		sbFilter.append(")");
		//get list of users
		String sScope = "";
		int iScope = 2;
			
		// The empty base and the scope value are passed to searchDirectory as they stand; the
		// result is kept for getUsers.
		m_vUserNames = pc.searchDirectory(sScope,sbFilter.toString(),iScope);
	}
	
	
	/**
	 * Write dump file to zip.
	 *
	 * @param  os  OutputStream to write to
	 * @param  sName  prefix of zip file name
	 */
	public void writeZip(ZipOutputStream os, String sName) throws IOException {
		int numROEntries = 0;
		
		// write community config info record
		numROEntries = m_oc.getRecords().size();

		// The records go into their own entries before the summary entry is opened, because a
		// ZipOutputStream holds only one open entry at a time.
		DumpRecord.writeZip(os, sName + RO_EXT, m_oc);
				
		DumpLog.log(DT,"  Writing " + sName + FILE_EXT + " file for: [" + m_sObject + "]");
		// write overall summary
		os.putNextEntry(new ZipEntry(sName + FILE_EXT));

		// The summary is a plain Properties text; list values go in under indexed keys through
		// DumpUtil.outputPropList.
		Properties props = new Properties();
		
		props.setProperty(PROP_OBJECT,m_sObject);
		
		props.setProperty(PROP_GUID,m_cmConfig.getGUID());
			
		DumpUtil.outputPropList(PROP_GUIDLIST,m_cmConfig.getGUIDList(),props);
		
		DumpUtil.outputPropList(PROP_OWNER,m_cmConfig.getOwnerList(),props);
		
		DumpUtil.outputPropList(PROP_EXUSER,m_cmConfig.getExcludeList(),props);
		
		props.setProperty(PROP_NUMRECORDSRO,Integer.toString(numROEntries));

		// Properties.store flushes but leaves the stream open, so closeEntry can finish this entry
		// and the caller can keep adding entries to the same zip.
		props.store(os,null);

		os.closeEntry();
		
	}

	/**
	 * Reads zipped data.
	 *
	 * @param  zf  ZipFile to read from
	 * @param  sName  overall object name (*.community file name)
	 * @param  sPortalGUID  GUID of the portal
	 */
	public DumpCommunity (ZipFile zf, String sName, String sPortalGUID) throws IOException {
		Properties props = null;
		int numROEntries = 0;
		
		DumpLog.log(DT,"  Reading file: [" + sName + FILE_EXT + "]");

		// The dump must contain an entry named sName plus ".community", as written by writeZip
		// with the same prefix.
		ZipEntry zentry = zf.getEntry(sName + FILE_EXT);
		props = DumpPortal.loadProperties(zf.getInputStream(zentry));
		
		// No directory is involved here; the config holds only the FDN, GUID and lists stored in
		// the summary.
		m_cmConfig = new CommunityConfig();

		m_sObject = props.getProperty(PROP_OBJECT);
		m_cmConfig.setFDN(m_sObject);
		
		String sVal = props.getProperty(PROP_GUID);
		m_cmConfig.setGUID(sVal);
			
		String sProp = null;
		int i=0;
		
		Vector <String> vList = new Vector <String>();
		
		// Reads GUIDList0, GUIDList1 and so on until the first missing index, so a gap in the
		// numbering drops every later value.
		while ((sProp = props.getProperty(PROP_GUIDLIST + i)) != null) {	
			vList.addElement(sProp);
			i++;
		}

		// An empty list leaves the setter uncalled, so the config keeps whatever it holds for an
		// absent list.
		if (vList.size() > 0) {
			m_cmConfig.setGUIDList(vList);
		}
		
		// read owners
		vList = new Vector <String>();
		// The index must restart at zero for each key prefix, or reading would begin at the
		// previous list's length.
		i=0;
		
		while ((sProp = props.getProperty(PROP_OWNER + i)) != null) {
			vList.addElement(sProp);
			i++;
		}
		
		if (vList.size() > 0) {
			m_cmConfig.setOwnerList(vList);
		}
		
		//read excluded users
		vList = new Vector <String>();
		i=0;
		
		while ((sProp = props.getProperty(PROP_EXUSER + i)) != null) {
			vList.addElement(sProp);
			i++;
		}
		
		if (vList.size() > 0) {
			m_cmConfig.setExcludeList(vList);
		}
					
		// read # records.
		sVal = props.getProperty(PROP_NUMRECORDSRO);
		// A missing count leaves zero records to read; a non-numeric value throws
		// NumberFormatException.
		if (sVal != null) numROEntries = Integer.parseInt(sVal);
		
		// The records are attached to the FDN taken from the summary, not to sName.
		m_oc = DumpRecord.readZip(zf, m_sObject, sPortalGUID, sName + RO_EXT, numROEntries);
	}

	
	/**
	 * Writes community data to community object.
	 *
	 * @param  pc  PortalConnection
	 * @param  sBDN  new tree name
	 */
	public void writeObject(PortalConnection pc, String sBDN, int current, int max) throws PortalDirectoryException {
		
		boolean bExists = false;
		Vector vTempGUIDs = null;
		Vector vTempGUIDList = null;
		Vector vTempUserNames = null;
		
		// Each owner is checked with a cached type lookup; any PortalDirectoryException is taken
		// to mean the object does not exist in the target tree.
		Vector vOwners = m_cmConfig.getOwnerList();
		if (vOwners != null)
		{
			Vector vInvalidUsers = new Vector();
			for(int i = 0; i < vOwners.size(); i++)
			{
				String user = (String)vOwners.elementAt(i);
				try
				{
					DumpPortal.getCachedObjectType(pc, user);
				}
				catch(PortalDirectoryException pde)
				{
					DumpLog.log(DT,"Owner List in community: "+m_sObject);
					DumpLog.log(DT,"Object "+user +" may not exist.");
					DumpLog.log(DT,pde.getLocalizedMessage());
					vInvalidUsers.add(user);
				}
				
			}
			// Failed names are collected and removed after the loop so the index-based iteration
			// does not skip elements.
			if(vInvalidUsers.size()>0)
			{
				vOwners.removeAll(vInvalidUsers);
			}
			DumpLog.log(DT,"found # of community owners: "+vOwners.size());
		}
		
		// Same check as for owners: excluded users that cannot be looked up are dropped.
		Vector vExcludeList = m_cmConfig.getExcludeList();
		
		if (vExcludeList != null) 
		{
			Vector vInvalidUsers = new Vector();
			for(int i = 0; i < vExcludeList.size(); i++)
			{
				String user = (String)vExcludeList.elementAt(i);
				try
				{
					DumpPortal.getCachedObjectType(pc, user);
				}
				catch(PortalDirectoryException pde)
				{
					DumpLog.log(DT,"Exclude User List in community: "+m_sObject);
					DumpLog.log(DT,"Object "+user +" may not exist.");
					DumpLog.log(DT,pde.getLocalizedMessage());
					vInvalidUsers.add(user);
				}
			}
			if(vInvalidUsers.size()>0)
			{
				vExcludeList.removeAll(vInvalidUsers);
			}
			
			if(vExcludeList.size()>0)
			{
				DumpLog.log(DT,"found # of excluded users: "+vExcludeList.size());
			}
		}
		
		DumpLog.log(DT,"writing community info to " + m_sObject);
		
		// check to see if community object exists
		try{
			// A successful lookup means the community exists; any PortalDirectoryException is
			// treated as absent and leads to creation.
			DumpPortal.getCachedObjectType(pc, m_sObject);
			
			bExists = true;
		}
		catch(PortalDirectoryException pde)
		{
			bExists=false;
		}

		// write community data to community object
		// if the object exists, we need to update;
		// if the object does not exist, we need to create it
		if (bExists) {
			// The update path rewrites parameters, the GUID list and the stored GUID; the create
			// path passes sBDN to createObject.
			updateObject(pc, sBDN, current, max);
		} else {
			StringBuffer sbCreatingCommunity = new StringBuffer();
			sbCreatingCommunity.append("  Creating community object: [");
			sbCreatingCommunity.append(m_sObject);
			sbCreatingCommunity.append("]");
			sbCreatingCommunity.append(" (");
			sbCreatingCommunity.append(Integer.toString(current));
			sbCreatingCommunity.append("/");
			sbCreatingCommunity.append(Integer.toString(max));
			sbCreatingCommunity.append(")");
			DumpLog.log(DT,sbCreatingCommunity.toString());

			m_cmConfig.createObject(pc,m_sObject,sBDN);
		}
		
		// write info record
		if (m_oc != null) {
		// Records are written after the object has been updated or created, in both branches.
		m_oc.writePortalRecords(pc);
		}
	} // writeObject
	
	
	/**
	 * Clones community from the Tree
	 *
	 * @param  pc  PortalConnection
	 * @param  sBDN  new tree name
	 * @param spco portal config record
	 */
	public void cloneCommunity(PortalConnection pc, String sBDN, int current, int max, ConfigData spco) throws PortalDirectoryException {

		//set community container value
		if(ConfigManager.getCommunityContainer()==null){
			// The container is read from the portal config object only once; later calls find it
			// already set on ConfigManager.
			String communityContainer = pc.readStringAttribute(ConfigManager.getPCOFDN(),"bhCommunityContainer");
			ConfigManager.setCommunityContainer(communityContainer);
		}
		
		//create portal object
		CommunityConfig cmPortalConfig = new CommunityConfig();
		//set data in object
		cmPortalConfig.setOwnerList(m_cmConfig.getOwnerList());
		cmPortalConfig.setExcludeList(m_cmConfig.getExcludeList());
		cmPortalConfig.setGUID(m_cmConfig.getGUID());
			
		cmPortalConfig.setFDN(m_cmConfig.getFDN());
		cmPortalConfig.setGUIDList(m_cmConfig.getGUIDList());
		
		if (m_oc != null) {
			
			// When the first record set has a record, its settings replace those on m_cmConfig, so
			// the name, description and type below come from the dumped record.
			Vector vec = m_oc.getRecords(0);
	
			if (vec != null) {
				if (vec.size() > 0) {	
					ObjectConfigRecord oc = (ObjectConfigRecord)vec.elementAt(0);
					ConfigSettings cfg = new ConfigSettings(oc);
					cfg.readSettings();
					m_cmConfig.setSettings(cfg);
				}
			}
		}
		
		String sName = m_cmConfig.getName();
		String sDescription = m_cmConfig.getDescription();
		int iType = m_cmConfig.getType();
	
		// The new community's settings carry only CmName, CmType and, when present, CmDescription.
		ConfigSettings cSettings = new ConfigSettings();
		
		cSettings.setSetting("CmName", sName);
		
		if (sDescription != null) {
			cSettings.setSetting("CmDescription", sDescription);
		}
		
		cSettings.setIntSetting("CmType", iType);
			
		cmPortalConfig.setSettings(cSettings);
		
		//Tricky part - creating scheme - have add one scheme per community here
		Scheme scheme = new Scheme();
		scheme.setSchemeType(1);
		// Scheme ID is generated by ConfigManager rather than copied from the dump.
		int schemeID = (ConfigManager.getGUIDAsInt());
		scheme.setSchemeID(schemeID);
		
		scheme.setPortalID(ConfigManager.getPCOID());
	
		//set scheme name to community name
		ConfigSettings schemeSettings = new ConfigSettings();
		schemeSettings.setSetting("Name", sName);
		schemeSettings.setSetting("Path", "%*communitypagename%");
				
		schemeSettings.setSetting("Scheme Type", "2 Column");
		
		schemeSettings.setIntSetting("Scheme Priority", Integer.MAX_VALUE);
			
		
		scheme.setSettings(schemeSettings);
		
		//Add gadgets to scheme
		Vector ga = new Vector();
		
		ResourceBundle cmAccessRes=null;
		
		ResourceBundle cmAccessResSrc=null;
		//  use the English locale
			Locale locale = new Locale("en", "");
			String filename = null;
			
		// get the CM Access properties file
		try {
			// A missing bundle is logged and the literal English names below are used; if the
			// bundle loads but lacks a key, getString throws MissingResourceException, which is
			// not caught here.
			cmAccessResSrc = ResourceBundle.getBundle("com.novell.vo.gadgets.cmAccess.CmAccessRes",locale);
			
		} catch (MissingResourceException e) {
			cmAccessResSrc = null;
			DumpLog.log(DT,"warning: unable to load cmAccess properties file");
		}
		
		
		GadgetAssignment gMgr = new GadgetAssignment();
		// Only the manager assignment gets a generated ID; the others use fixed IDs 10, 20, 30,
		// 40, 50, 60 and 100.
		int manID = (ConfigManager.getGUIDAsInt());
		gMgr.setGadgetAssignmentID(manID);
		gMgr.setScheme(scheme);
		             
		if (cmAccessResSrc != null) {
			gMgr.setAssignmentName(cmAccessResSrc.getString("Gadget_Title_Manager"));
		}
		else {
			gMgr.setAssignmentName("Manager");
		}
		
		// The returned map is the cached instance itself, so the same map object is attached to
		// every community cloned while the cache lives.
		HashMap hmTemp = getAssignedDisplayNames("Gadget_Title_Manager");
		gMgr.setAssignmentDisplayNameMap(hmTemp);
	
		gMgr.setColumn("Column 1");
			
		gMgr.setLocation("Hidden");
		gMgr.setIntPriority(1);
		gMgr.setHasFrame(false);
		
		// If the gadget class is not registered, the assignment is still added but without a
		// gadget DN or ID; the same holds for each gadget below.
		GadgetConfig mgrGadget = ConfigManager.lookupGadget("com.novell.vo.gadgets.cmManager.CmManagerGadget");
		
		if (mgrGadget != null) {
			gMgr.setGadgetDN(mgrGadget.getFDN());
			gMgr.setGadgetID(mgrGadget.getGUID());
		}
		ga.add(gMgr);
		
		
		//news
		GadgetAssignment gNews = new GadgetAssignment();
		gNews.setGadgetAssignmentID(10);
		gNews.setScheme(scheme);
		
		if (cmAccessResSrc != null) {
			gNews.setAssignmentName(cmAccessResSrc.getString("Gadget_Title_News"));
		}
		else {
			gNews.setAssignmentName("News");
		}
		
		hmTemp = getAssignedDisplayNames("Gadget_Title_News");
		gNews.setAssignmentDisplayNameMap(hmTemp);
	
		gNews.setColumn("Column 2");
			
		gNews.setLocation("Body");
		gNews.setMinimized(false);
		gNews.setIntPriority(30);
		gNews.setHasFrame(true);
		gNews.setIsUserConfigurable(true);
		
		ConfigSettings assigncfg = new ConfigSettings();
		assigncfg.setSetting("Icon", "/stylesheets/skins/virtualOffice/images/note.gif");
		gNews.setCustomAssignmentConfig(assigncfg);
		
		GadgetConfig gc = ConfigManager.lookupGadget("com.novell.vo.gadgets.message.MessageGadget");
		
		if (gc != null) {
			gNews.setGadgetDN(gc.getFDN());
			gNews.setGadgetID(gc.getGUID());
		}
		
		ConfigSettings gcfg = new ConfigSettings();
		Vector vTemp = new Vector();
		// The news gadget's Message setting is seeded with the community description.
		vTemp.add(new SettingValue(sDescription));
		gcfg.addNewSetting("Message",vTemp,true,false);
		
		gNews.setGadgetConfig(gcfg);
		ga.add(gNews);
		
		// DISCUSSION
		GadgetAssignment gDiscussion = new GadgetAssignment();
		gDiscussion.setGadgetAssignmentID(30);
		gDiscussion.setScheme(scheme);
		
		if (cmAccessResSrc != null) {
			gDiscussion.setAssignmentName(cmAccessResSrc.getString("Gadget_Title_Discussion"));
		}
		else {
			gDiscussion.setAssignmentName("Discussion");
		}
		
		hmTemp = getAssignedDisplayNames("Gadget_Title_Discussion");
		gDiscussion.setAssignmentDisplayNameMap(hmTemp);
	
		gDiscussion.setColumn("Column 1");
			
		gDiscussion.setLocation("Body");
		gDiscussion.setMinimized(false);
		gDiscussion.setIntPriority(10);
		gDiscussion.setHasFrame(true);
		gDiscussion.setIsUserConfigurable(true);
		
		ConfigSettings assigncfg2 = new ConfigSettings();
		assigncfg2.setSetting("Icon", "/stylesheets/skins/virtualOffice/images/discussion16.gif");
		gDiscussion.setCustomAssignmentConfig(assigncfg2);
		
		GadgetConfig gc3 = ConfigManager.lookupGadget("com.novell.vo.gadgets.cmDiscussion.CmDiscussionGadget");
		
		if (gc3 != null) {
			gDiscussion.setGadgetDN(gc3.getFDN());
			gDiscussion.setGadgetID(gc3.getGUID());
		}
		ga.add(gDiscussion);
	
		// FILES
		GadgetAssignment gFiles = new GadgetAssignment();
		gFiles.setGadgetAssignmentID(50);
		gFiles.setScheme(scheme);
		
		if (cmAccessResSrc != null) {
			gFiles.setAssignmentName(cmAccessResSrc.getString("Gadget_Title_Files"));
		}
		else {
			gFiles.setAssignmentName("Files");
		}
		
		hmTemp = getAssignedDisplayNames("Gadget_Title_Files");
		gFiles.setAssignmentDisplayNameMap(hmTemp);
	
		gFiles.setColumn("Column 1");
			
		gFiles.setLocation("Body");
		gFiles.setMinimized(false);
		gFiles.setIntPriority(20);
		gFiles.setHasFrame(true);
		gFiles.setIsUserConfigurable(true);
		
		ConfigSettings assigncfg3 = new ConfigSettings();
		assigncfg3.setSetting("Icon", "/stylesheets/skins/virtualOffice/images/files16.gif");
		gFiles.setCustomAssignmentConfig(assigncfg3);
		
		GadgetConfig gc2 = ConfigManager.lookupGadget("com.novell.vo.gadgets.cmFileSharing.CmFileSharingGadget");
		
		if (gc2 != null) {
			gFiles.setGadgetDN(gc2.getFDN());
			gFiles.setGadgetID(gc2.getGUID());
		}
		ga.add(gFiles);
		
		//CALENDAR
		GadgetAssignment gCalendar = new GadgetAssignment();
		gCalendar.setGadgetAssignmentID(60);
		gCalendar.setScheme(scheme);
		
		if (cmAccessResSrc != null) {
			gCalendar.setAssignmentName(cmAccessResSrc.getString("Gadget_Title_Calendar"));
		}
		else {
			gCalendar.setAssignmentName("Calendar");
		}
		
		hmTemp = getAssignedDisplayNames("Gadget_Title_Calendar");
		gCalendar.setAssignmentDisplayNameMap(hmTemp);
	
		gCalendar.setColumn("Column 1");
			
		gCalendar.setLocation("Hidden");
		gCalendar.setMinimized(false);
		gCalendar.setIntPriority(30);
		gCalendar.setHasFrame(true);
		gCalendar.setIsUserConfigurable(true);
		
		ConfigSettings assigncfg5 = new ConfigSettings();
		assigncfg5.setSetting("Icon", "/stylesheets/skins/virtualOffice/images/calendar16.gif");
		gCalendar.setCustomAssignmentConfig(assigncfg5);
		
		GadgetConfig gc7 = ConfigManager.lookupGadget("com.novell.vo.gadgets.cmCalendar.CmCalendarGadget");
		
		if (gc7 != null) {
			gCalendar.setGadgetDN(gc7.getFDN());
			gCalendar.setGadgetID(gc7.getGUID());
		}
		ga.add(gCalendar);
		
		//CHAT
		GadgetAssignment gChat = new GadgetAssignment();
		gChat.setGadgetAssignmentID(40);

		gChat.setScheme(scheme);
		
		if (cmAccessResSrc != null) {
			gChat.setAssignmentName(cmAccessResSrc.getString("Gadget_Title_Chat"));
		}
		else {
			gChat.setAssignmentName("Chat");
		}
		
		hmTemp = getAssignedDisplayNames("Gadget_Title_Chat");
		gChat.setAssignmentDisplayNameMap(hmTemp);
	
		gChat.setColumn("Column 2");
			
		gChat.setLocation("Body");
		gChat.setMinimized(false);
		gChat.setIntPriority(10);
		gChat.setHasFrame(true);
		gChat.setIsUserConfigurable(true);
		
		ConfigSettings assigncfg4 = new ConfigSettings();
		assigncfg4.setSetting("Icon", "/stylesheets/skins/virtualOffice/images/chat_user.gif");
		gChat.setCustomAssignmentConfig(assigncfg4);
		
		GadgetConfig gc5 = ConfigManager.lookupGadget("com.novell.vo.gadgets.chat.ChatGadget");
		
		if (gc5 != null) {
			gChat.setGadgetDN(gc5.getFDN());
			gChat.setGadgetID(gc5.getGUID());
		}
		ga.add(gChat);
		
		//LINKS
		GadgetAssignment gLinks = new GadgetAssignment();

		gLinks.setGadgetAssignmentID(20);
		gLinks.setScheme(scheme);
		
		if (cmAccessResSrc != null) {
			gLinks.setAssignmentName(cmAccessResSrc.getString("Gadget_Title_Links"));
		}
		else {
			gLinks.setAssignmentName("Links");
		}
		
		hmTemp = getAssignedDisplayNames("Gadget_Title_Links");
		gLinks.setAssignmentDisplayNameMap(hmTemp);
	
		gLinks.setColumn("Column 2");
			
		gLinks.setLocation("Body");
		gLinks.setMinimized(false);
		gLinks.setIntPriority(20);
		gLinks.setHasFrame(true);
		gLinks.setIsUserConfigurable(false);
		
		ConfigSettings assigncfg6 = new ConfigSettings();
		assigncfg6.setSetting("Icon", "/stylesheets/skins/virtualOffice/images/Favorites16.gif");
		gLinks.setCustomAssignmentConfig(assigncfg6);
		
		GadgetConfig gcLinks = ConfigManager.lookupGadget("com.novell.vo.gadgets.bookmark.BookmarkGadget");
		
		if (gcLinks != null) {
			gLinks.setGadgetDN(gcLinks.getFDN());
			gLinks.setGadgetID(gcLinks.getGUID());
		}
		
		// Bookmarks are copied from the given portal config data only when it is supplied.
		if(spco != null) {
			DumpLog.log(DT, "bookmark ConfigData not null");
			ConfigSettings gcfgLinks = new ConfigSettings();
			Vector vTempLinks1 = new Vector();
			String sLinks[] = spco.getSetting("Bookmark");
			
			// Without Bookmark values the links gadget gets no gadget config, and Columns is not
			// copied either.
			if(sLinks != null){
				for(int irr=0;irr<sLinks.length;irr++){
					vTempLinks1.add(new SettingValue(sLinks[irr]));
					gcfgLinks.addNewSetting("Bookmark", vTempLinks1, false, true);
				}
				
				SettingValue linksCols = new SettingValue(spco.getSingleSetting("Columns"));
				Vector vTempLinks2= new Vector();
				vTempLinks2.add(linksCols);
				gcfgLinks.addNewSetting("Columns",vTempLinks2, false,true);
				
				gLinks.setGadgetConfig(gcfgLinks);
			}
		}
		ga.add(gLinks);
		
		// WEBPAGE
		GadgetAssignment gWebpage = new GadgetAssignment();
		gWebpage.setGadgetAssignmentID(100);
		gWebpage.setScheme(scheme);
		 
		if (cmAccessResSrc != null) {
			gWebpage.setAssignmentName(cmAccessResSrc.getString("Gadget_Title_WebPage"));
		}
		else {
			gWebpage.setAssignmentName("Web Page");
		}
		
		hmTemp = getAssignedDisplayNames("Gadget_Title_WebPage");
		gWebpage.setAssignmentDisplayNameMap(hmTemp);
	
		gWebpage.setColumn("Column 1");
			
		gWebpage.setLocation("Hidden");
		gWebpage.setMinimized(false);
		gWebpage.setIntPriority(80);
		gWebpage.setHasFrame(true);
		gWebpage.setIsUserConfigurable(false);
	
		ConfigSettings assigncfg7 = new ConfigSettings();
		assigncfg7.setSetting("Icon", "/stylesheets/skins/virtualOffice/images/Favorites16.gif");
		gWebpage.setCustomAssignmentConfig(assigncfg7);
	
		GadgetConfig gc8 = ConfigManager.lookupGadget("com.novell.vo.gadgets.webpage.WebpageGadget");
	
		if (gc8 != null) {
			gWebpage.setGadgetDN(gc8.getFDN());
			gWebpage.setGadgetID(gc8.getGUID());
		}
		ga.add(gWebpage);
	
		// All eight assignments belong to the one scheme, which the single page below also uses.
		scheme.setGadgetAssignments(ga);
		
		//create pages
		PageConfig page = new PageConfig();
		page.setScheme(scheme);
		
		cmPortalConfig.addNewPage(page);
		
		// ConfigManager writes the new community, its settings, scheme and page to the directory.
		ConfigManager.createCommunity(pc,cmPortalConfig);
		
		DumpLog.log(DT,"created community " + sName);
	} // cloneCommunity
	
	// ---------------------------------------
	// TEAMS support
	// ---------------------------------------

	/**
	 * Returns default display names for all languages
	 *
	 * @param gadgetTitleName
	 * @return	HashMap of default display names keyed by language code
	 */	
	private HashMap getAssignedDisplayNames(String gadgetTitleName)
	{
		// Builds the shared cache on first use; a key not in the cache gets a fresh empty map that
		// is not stored.
		if(hmDisplayNames == null)
			setupTeamDisplayNames();
		
		if(hmDisplayNames.containsKey(gadgetTitleName))
			return (HashMap)hmDisplayNames.get(gadgetTitleName);
		else
			return new HashMap();
	}
	
	private void setupTeamDisplayNames()
	{
		if(hmDisplayNames== null)
		{
			// Every key passed to getAssignedDisplayNames must appear here, or that gadget
			// receives an empty display-name map.
			String sGadgetNames[] = {
					"Gadget_Title_Manager",
					"Gadget_Title_Files",
					"Gadget_Title_Chat",
					"Gadget_Title_News",
					"Gadget_Title_Discussion",
					"Gadget_Title_Links",
					"Gadget_Title_WebPage",
					"Gadget_Title_Calendar"
			};
			
			// Languages come from the portal setting, falling back to the PCO default list when it
			// is absent or empty.
			String languages[] = ConfigManager.getSetting("LanguagesForTranslation");
			if(languages == null || languages.length==0)
				languages = PCO.LANGUAGES_FOR_TRANSLATION_DEFAULT;
			
			hmDisplayNames = new HashMap();
			
			// Empty maps are created first, so a language that fails below still leaves every
			// gadget key present.
			for(int gTemp = 0; gTemp < sGadgetNames.length; gTemp++)
			{
				HashMap hashTemp = new HashMap();
				hmDisplayNames.put(sGadgetNames[gTemp],hashTemp);
			}
			
			for(int lang = 0; lang < languages.length; lang++)
			{
				String language = languages[lang];
				try
				{
					
					// ResourceBundle falls back to the default locale and then the base bundle
					// when a language has no bundle, so such a language gets that fallback text.
					ResourceBundle cmResBundle = ResourceBundle.getBundle("com.novell.vo.gadgets.cmAccess.CmAccessRes", new Locale(language));
					for(int i = 0; i < sGadgetNames.length; i++)
					{
						((HashMap)hmDisplayNames.get(sGadgetNames[i])).put(languages[lang],getLocalizedString(cmResBundle,sGadgetNames[i]));
					}
				}
				catch(Exception pe)
				{
					// A failure for one language is logged and the loop moves on; that language is
					// then missing from the maps.
					DumpLog.log(DT, pe);
				}
			}
		}
	}
	
	/**
	 * Returns an empty string when the key is missing, so the language is still entered into the
	 * map, with an empty title.
	 */
	private String getLocalizedString(ResourceBundle bundle, String id)
	{
		String localeString = "";
	
		try {
			localeString = bundle.getString(id);
		}
		catch (Exception ex) {
			DumpLog.log(DT, ex);
		}
		
		return localeString;
	}
	
	private void updateObject(PortalConnection pc, String sBDN, int current, int max) throws PortalDirectoryException {

		StringBuffer sbUpdatingCommunity = new StringBuffer();
		sbUpdatingCommunity.append("  Updating community object: [");
		sbUpdatingCommunity.append(m_sObject);
		sbUpdatingCommunity.append("]");
		sbUpdatingCommunity.append(" (");
		sbUpdatingCommunity.append(Integer.toString(current));
		sbUpdatingCommunity.append("/");
		sbUpdatingCommunity.append(Integer.toString(max));
		sbUpdatingCommunity.append(")");
		DumpLog.log(DT,sbUpdatingCommunity.toString());

		// write community object parameters
		m_cmConfig.setPortalDN(sBDN);
		
		m_cmConfig.writeParameters(pc);
		
		m_cmConfig.writeGUIDList(pc);
		// store the community GUID on the community object
		pc.writeByteArrayAttribute(m_sObject,"bhObjectGUID",m_cmConfig.getGUID().getBytes()); 
		
	}

	/** 
     * Write the DumpCommunity content to the specified BufferedWriter output stream 
     * in simple XML format. 
     * 
     * @param w 
     *          output stream 
	 * @param sPortalGUID  GUID of the portal
	 * @param iOptions
	 * 			report options
	 * @param current
	 * 			current count
	 * @param max
	 * 			total count
	 * @param dp
	 * 			dumpportal
	 * 
     * 
     * @throws IOException 
     */ 
	public void writeReport(BufferedWriter w, String sPortalGUID, int iOptions, int current, int max, DumpPortal dp) throws IOException {
	
		Vector vec = null;
		
		StringBuffer sbUpdatingCommunity = new StringBuffer();
		sbUpdatingCommunity.append("  Reporting on community object: [");
		sbUpdatingCommunity.append(m_sObject);
		sbUpdatingCommunity.append("]");
		sbUpdatingCommunity.append(" (");
		sbUpdatingCommunity.append(Integer.toString(current));
		sbUpdatingCommunity.append("/");
		sbUpdatingCommunity.append(Integer.toString(max));
		sbUpdatingCommunity.append(")");
		DumpLog.log(DT,sbUpdatingCommunity.toString());
		
		// write community data to the report
		XmlUtil.writeStartTag(PROP_COMMUNITY, w); 
			
		XmlUtil.writeCDataTag("DN", m_sObject, w);
		
		vec = m_cmConfig.getGUIDList();
		
		if (vec != null) {
			for (int i=0; i< vec.size(); i++) {
				XmlUtil.writeCDataTag(PROP_GUIDLIST, (String)vec.elementAt(i), w);  
			}
		}
		
		// write owners
		vec = m_cmConfig.getOwnerList();
		
		if (vec != null) {
			for (int i=0; i< vec.size(); i++) {
				XmlUtil.writeCDataTag(PROP_OWNER, (String)vec.elementAt(i), w);  
			}
		}
		
		// write excluded users
		vec = m_cmConfig.getExcludeList();
		
		if (vec != null) {
			for (int i=0; i< vec.size(); i++) {
				XmlUtil.writeCDataTag(PROP_EXUSER, (String)vec.elementAt(i), w);  
			}
		}
		
		Vector vecSettings = null;	
		
		if (m_oc != null) {
		
			// Same settings refresh as in cloneCommunity; it changes the settings held by
			// m_cmConfig, so Name, Description and Type reflect the first record when one exists.
			vecSettings = m_oc.getRecords(0);
		
			if (vecSettings != null) {
				if (vecSettings.size() > 0) {	
					ObjectConfigRecord oc = (ObjectConfigRecord)vecSettings.elementAt(0);
					ConfigSettings cfg = new ConfigSettings(oc);
					cfg.readSettings();
					m_cmConfig.setSettings(cfg);
				}
			}
		}
			
		XmlUtil.writeCDataTag("Name",m_cmConfig.getName(),w);
		
		String sDesc = m_cmConfig.getDescription();
		
		if (sDesc != null) {
			XmlUtil.writeCDataTag("Description", sDesc, w);
		}
		
		String sGUID = m_cmConfig.getGUID();
		
		if (sGUID != null) {
			XmlUtil.writeCDataTag(PROP_GUID, sGUID, w);
		}
		
		XmlUtil.writeCDataTag("Type",Integer.toString(m_cmConfig.getType()),w);
			
		XmlUtil.writeEndTag(PROP_COMMUNITY, w); 
		
	} // writeReport
		
	/** 
	 * Gets the community GUID 
	 * 
	 */ 
	public String getGUID() {
		// Returns null only when no community config was set up.
		if (m_cmConfig != null) {
			return m_cmConfig.getGUID();
		} else {
			return null;
		}
	}
	/** 
	 * Gets the community GUIDList 
	 * 
	 */ 
	public Vector getGUIDList() {
		if (m_cmConfig != null) {
			return m_cmConfig.getGUIDList();
		} else {
			return null;
		}
	}
	/** 
	 * Gets the community user Vector 
	 * 
	 */ 
	public Vector getUsers() {
		return m_vUserNames;
	}
	
	public void migrateContainer(String oldContainer, String newContainer) {
		String communityFDN = m_sObject;
		// Everything from the first match of oldContainer to the end is replaced; for
		// "cn=T,ou=Old,o=Org" with old "ou=Old" and new "ou=New,o=Org" the result is
		// "cn=T,ou=New,o=Org". Only m_sObject changes; the FDN held in m_cmConfig is left as it
		// was.
		if(communityFDN.indexOf(oldContainer) != -1) {

			String newContainerFDN = communityFDN.substring(0, communityFDN.indexOf(oldContainer));
			newContainerFDN = newContainerFDN+newContainer;
			m_sObject = newContainerFDN;
		}
	}

} // DumpCommunity
