package com.novell.vo.dump;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;
import com.novell.vo.configManager.Inheritance;
import com.novell.vo.configManager.ObjectConfig;
import com.novell.vo.configManager.PageConfig;
import com.novell.vo.configManager.Scheme;
import com.novell.vo.gadgetManager.XmlUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * This class provides the functionality to dump and restore page configuration
 * information for portal pages.
 *
 */
public class DumpPage
{
	/** File directory extension for a read-only object configuration */
	private static final String RO_EXT = "-RO";
	/** File extension for a page configuration file */
	private static final String FILE_EXT = ".page";
	
	/**
	 * These keys are shared by writeZip and the zip constructor, so renaming one makes archives
	 * written earlier unreadable for that value. PROP_PAGE and PROP_ASSIGN are used only as report
	 * tag names.
	 */
	private static final String PROP_OWNER        = "Owner";
	private static final String PROP_ASSIGN       = "Assignment";
	private static final String PROP_OBJECT       = "Object";
	private static final String PROP_GUID         = "GUID";
	private static final String PROP_NUMRECORDSRO = "NumRecordsRO";
	private static final String PROP_PAGE         = "Page";
	private static final String PROP_PARENT_MODULE = "ParentModule";
	
	private String          m_sObject     = null;
	private ObjectConfig    m_oc          = null;
	private PageConfig      m_pgConfig    = null;
	private Vector          m_vUserNames  = null;
	private String          serviceName   = null;
	
	//==========================================================================
	// Static class variables
	//==========================================================================
	
	/** Diagnostic tag prefix for debug logging */
	private static final String DT = DumpPage.class.getSimpleName();

	//==========================================================================
	// Public methods
	//==========================================================================
	
	/**
	 * Instantiates a new page dump object with information pulled from the portal.
	 * 
	 * @param pc the portal connection.
	 * @param sObjectFDN the object FDN.
	 * @param sPortalGUID the portal object GUID.
	 */
	public DumpPage(PortalConnection pc, String sObjectFDN,
		String sPortalGUID) throws PortalDirectoryException
	{		
		m_sObject = sObjectFDN;
		
		m_pgConfig = new PageConfig(pc, m_sObject);

		m_pgConfig.setPortalGUID(sPortalGUID);
		m_oc = new ObjectConfig(sPortalGUID, m_sObject, "bhConfig");
		m_oc.read(pc);
		
		m_vUserNames = m_pgConfig.getAssignmentList(pc);
	}
	
	/**
	 * Writes the page to a zip file.
	 * 
	 * @param zip the output stream.
	 * @param sDirName the filename.
	 */
	public void writeZip(ZipOutputStream zip, String sDirName)
		throws IOException
	{
		// The count is taken before the records are written and stored as NumRecordsRO. The zip
		// constructor passes it back to DumpRecord.readZip as the number of records to read.
		int iRecordCount = m_oc.getRecords().size();
		// The records must go in before the .page entry is opened. putNextEntry closes any open
		// entry, so writing them afterwards would end the .page entry before its properties are
		// stored.
		DumpRecord.writeZip(zip, sDirName + RO_EXT, m_oc);	

		DumpLog.log(DT, "  Writing " + sDirName + FILE_EXT +
			" file for: [" + m_sObject + "]");
		ZipEntry e = new ZipEntry(sDirName + FILE_EXT);
		zip.putNextEntry(e);
		
		Properties pr = new Properties();
		pr.setProperty(PROP_OBJECT, m_sObject);
		// Properties rejects null values, so a page without a GUID fails here with a
		// NullPointerException.
		pr.setProperty(PROP_GUID,   m_pgConfig.getGUID());
		
		DumpUtil.outputPropList(PROP_OWNER, m_pgConfig.getOwnerList(), pr);	
		DumpUtil.outputPropList(PROP_PARENT_MODULE, m_pgConfig.getParentModuleList(), pr);

		// Set the records attribute
		pr.setProperty(PROP_NUMRECORDSRO, Integer.toString(iRecordCount));
		
		// store writes into the open entry without closing the zip stream, and closeEntry then
		// finishes only this entry.
		pr.store(zip, null);	
		zip.closeEntry();
	}
	
	/**
	 * Instantiates a new page configuration object with information
	 * read from a previously dumped file.
	 * 
	 * @param zip the zip file containing the dumped file.
	 * @param sDirName the basename for the dumped page file.
	 * @param sPortalGUID the portal object GUID.
	 */
	public DumpPage(ZipFile zip, String sDirName, String sPortalGUID)
		throws IOException
	{
		String val;
		Properties prop;
		ZipEntry entry;
		
		int iRecords  = 0;
		Vector vProp  = null;
		
		// Get the page properties
		DumpLog.log(DT, "  Reading file: [" + sDirName + FILE_EXT + "]");
		// The .page entry must exist, because getEntry returns null for a missing name and no
		// stream can be opened for it.
		entry = zip.getEntry(sDirName + FILE_EXT);
		prop  = DumpPortal.loadProperties(zip.getInputStream(entry));
		
		m_pgConfig = new PageConfig();
		m_pgConfig.setPortalGUID(sPortalGUID);
		
		// Set the object attribute
		m_sObject = prop.getProperty(PROP_OBJECT);
		m_pgConfig.setFDN(m_sObject);
		
		// Set the GUID attribute
		val = prop.getProperty(PROP_GUID);
		m_pgConfig.setGUID(val);
		
		// Set the owner list attribute 
		vProp = DumpUtil.readPropList(PROP_OWNER, prop);
		// An empty or missing owner list leaves the PageConfig default untouched. The parent
		// module list below is set even when null.
		if (vProp != null && vProp.size() > 0) {
			m_pgConfig.setOwnerList(vProp);
		}
		
		// Set the parent module list attribute 
		vProp = DumpUtil.readPropList(PROP_PARENT_MODULE, prop);
		m_pgConfig.setParentModuleList(vProp);
		
		// Set the records attribute
		val = prop.getProperty(PROP_NUMRECORDSRO);
		if (val != null) {
			// A missing count means no records are read. A non-numeric value throws
			// NumberFormatException.
			iRecords = Integer.parseInt(val);
		}
		
		// Read all-user read-only records and store them in a portal object
		m_oc = DumpRecord.readZip(zip, m_sObject, sPortalGUID, sDirName + RO_EXT, iRecords);
	}

	/**
	 * Creates or updates the portal object with the page configuration
	 * record(s). Note: DumpPortal needs to be initialized with the same portal GUID
	 * as the portal object before this method is called.
	 * 
	 * @param pc the portal connection.
	 * @param sDN the portal RDN.
	 */
	public void writeObject(PortalConnection pc, String sDN, int obj, int objTotal)
		throws PortalDirectoryException
	{
		boolean bObjectExists = false;
		// Any directory error from the lookup is taken to mean the object does not exist, so it is
		// created rather than updated.
		try {
			DumpPortal.getCachedObjectType(pc, m_sObject);
			bObjectExists = true;
		} catch (PortalDirectoryException e) { }
		
		// Create or update the portal object
		if (bObjectExists) {
			updateObject(pc, sDN, obj, objTotal);
		} else {
			StringBuffer sb = new StringBuffer();
			sb.append("  Creating page object: [");
			sb.append(m_sObject);
			sb.append("]");
			sb.append(" (");
			sb.append(Integer.toString(obj));
			sb.append("/");
			sb.append(Integer.toString(objTotal));
			sb.append(")");
			DumpLog.log(DT, sb.toString());
			m_pgConfig.createObject(pc, m_sObject, sDN);
		}
		
		// Add page owners
		Vector vUsers = m_pgConfig.getOwnerList();
		// Owners are added on both the create and update paths. Each failure is logged and the
		// remaining owners are still tried.
		if (vUsers != null) {
			String sUser = null;
			for (int i = 0; i < vUsers.size(); i++) {
				sUser = (String)vUsers.elementAt(i);
				try {
					m_pgConfig.addOwner(pc, sUser);
				} catch (PortalDirectoryException pde) {
					DumpLog.log(DT,
						"  Error adding page owner: " + sUser);
					DumpLog.log(DT, pde.getLocalizedMessage());
				}
			}
		}
		
		// Create or update the configuration records
		if (m_oc != null) {
			// Records are written last, once the object has been created or updated.
			m_oc.writePortalRecords(pc);
		}
	}

	/**
	 * Updates an existing object in place by setting its portal DN, rewriting its parameters and
	 * storing the GUID as a byte array attribute.
	 */
	private void updateObject(PortalConnection pc, String sDN, int obj, int objTotal)
		throws PortalDirectoryException
	{
		StringBuffer sb = new StringBuffer();
		sb.append("  Updating page object: [");
		sb.append(m_sObject);
		sb.append("]");
		sb.append(" (");
		sb.append(Integer.toString(obj));
		sb.append("/");
		sb.append(Integer.toString(objTotal));
		sb.append(")");
		DumpLog.log(DT, sb.toString());

		m_pgConfig.setPortalDN(sDN);
		m_pgConfig.writeParameters(pc);
		
		// getBytes uses the platform default charset, and a null GUID throws NullPointerException
		// here.
		pc.writeByteArrayAttribute(m_sObject,
			"bhObjectGUID", m_pgConfig.getGUID().getBytes()
		);
	}

	/**
	 * Create an XML report for this page.
	 * 
	 * @throws IOException
	 */
	public void writeReport(PortalConnection pc, BufferedWriter bw, String sPortalGUID,
		int iOptions, int obj, int objTotal, DumpPortal portal)
		throws IOException
	{
		StringBuffer sb = null;
		Inheritance i = null;

		// Walk the schemes pulling gadget IDs and creating the report
		Vector vSchemes = null;

		// Write the report attributes
		sb = new StringBuffer();
		sb.append("  Reporting on page object: [");
		sb.append(m_sObject);
		sb.append("]");
		sb.append(" (");
		sb.append(Integer.toString(obj));
		sb.append("/");
		sb.append(Integer.toString(objTotal));
		sb.append(")");
		DumpLog.log(DT, sb.toString());
		
		// Start of page object
		XmlUtil.writeStartTag(PROP_PAGE,	bw);
		
		// DN Property (object DN)
		XmlUtil.writeCDataTag("DN", m_sObject,  bw);
		// Page properties
		XmlUtil.writeCDataTag("Name",        m_pgConfig.getName(),     bw);
		String sProp = m_pgConfig.getDescription();
		if (sProp != null) {
			XmlUtil.writeCDataTag("Description", sProp, bw);
		}
		sProp = m_pgConfig.getGUID();
		if (sProp != null) {
			XmlUtil.writeCDataTag("GUID", sProp, bw);
		}
		// Owner properties
		Vector vProp = m_pgConfig.getOwnerList();
		if (vProp != null) {
			for (int x = 0; x < vProp.size(); x++) {
				XmlUtil.writeCDataTag(PROP_OWNER, (String) vProp.elementAt(x), bw);
			}
		}
		// Assignment properties
		vProp = null;
		// A directory failure only drops the Assignment tags; the rest of the report is still
		// written.
		try
		{
			vProp = m_pgConfig.getAssignmentList(pc);
		}
		catch (PortalDirectoryException pde) 
		{
			DumpLog.log(DT, pde);
		}
		if (vProp != null) {
			for (int x = 0; x < vProp.size(); x++) {
				XmlUtil.writeCDataTag(PROP_ASSIGN, (String) vProp.elementAt(x), bw);
			}
		}
		// Parent module properties
		vProp = m_pgConfig.getParentModuleList();
		if (vProp != null) {
			for (int x = 0; x < vProp.size(); x++) {
				XmlUtil.writeCDataTag(PROP_PARENT_MODULE, (String) vProp.elementAt(x), bw);
			}
		}
		
		// Schemes are reported only when the page has records. The inheritance built here replaces
		// any cached on the page config, and getServiceName and getGadgetAssignments reuse it.
		if (m_oc != null && m_oc.getRecordCount() > 0) {
			vSchemes = null;
			i = new Inheritance();
			i.readAll(sPortalGUID, m_pgConfig.getGUID(), m_oc, true, true, true);
			m_pgConfig.setInheritance(i);
			vSchemes = i.getObjectSchemes();
			if (vSchemes != null) {
				for (int j = 0; j < vSchemes.size(); j++) {
					Scheme s = (Scheme) vSchemes.elementAt(j);
					
					// Write the scheme attributes
					DumpPortal.writeSchemeReport(m_sObject, s, bw, portal);
				}
			}
		}
		
		// End of page object
		XmlUtil.writeEndTag(PROP_PAGE, bw);
	}
	
	/**
	 * Get the GUID for this page.
	 */
	public String getGUID()
	{
		if (m_pgConfig != null) {
			return m_pgConfig.getGUID();
		}
		return null;
	}
	
	public Vector getUsers()
	{
		// This is null for instances restored from a zip, since only the portal constructor fills
		// this list.
		return (m_vUserNames);
	}
	
	/**
	 * Get service name.
	 */
	public String getServiceName()
	{
		Vector vSchemes = null;
		Scheme s  = null;
		Inheritance i = null;
		
		// The result is cached once found. The loop keeps the service name of the last scheme, so
		// with schemes A then B the result is B's name. If that name is null, the lookup repeats
		// on the next call.
		if (serviceName == null && m_oc != null && m_oc.getRecordCount() > 0) {
			vSchemes = null;
			i = m_pgConfig.getInheritance();
			if (i == null) {
				i = new Inheritance();
				i.readAll(m_pgConfig.getPortalGUID(), m_pgConfig.getGUID(), m_oc, true, true, true);
				m_pgConfig.setInheritance(i);
			}
			vSchemes = i.getObjectSchemes();
			if (vSchemes != null) {
				for (int j = 0; j < vSchemes.size(); j++) {
					s = (Scheme) vSchemes.elementAt(j);
					serviceName = s.getServiceName();
				}
			}
		}
		return (serviceName);
	}
	
	/**
	 * Get gadget assignments for this page.
	 */
	public Vector getGadgetAssignments(String serviceName)
	{
		Vector vSchemes = null;
		Scheme s  = null;
		Inheritance i = null;
		
		// The parameter hides the field of the same name, so getServiceName() supplies the cached
		// value. A null argument returns the first scheme's assignments. Otherwise the argument
		// must equal the page's service name ignoring case, and the first scheme with a matching
		// name is used. Null is returned when nothing matches or there are no records.
		if (((serviceName == null) || (serviceName.equalsIgnoreCase(getServiceName()))) && 
				(m_oc != null && m_oc.getRecordCount() > 0)) {
			vSchemes = null;
			i = m_pgConfig.getInheritance();
			if (i == null) {
				i = new Inheritance();
				i.readAll(m_pgConfig.getPortalGUID(), m_pgConfig.getGUID(), m_oc, true, true, true);
				m_pgConfig.setInheritance(i);
			}
			vSchemes = i.getObjectSchemes();
			if (vSchemes != null) {
				for (int j = 0; j < vSchemes.size(); j++) {
					s = (Scheme) vSchemes.elementAt(j);
					String sname = s.getServiceName();
					if ((sname != null && sname.equalsIgnoreCase(serviceName)) || (serviceName == null)) {
						return s.getGadgetAssignments();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Get assignment list for this page.
	 */
	public Vector getAssignmentList(PortalConnection pc, String serviceName, String sPortalGUID)
	{
		Vector vSchemes = null;
		Scheme s  = null;
		Inheritance i = null;
		
		// The inheritance is rebuilt on every call and replaces the cached one. A null serviceName
		// never matches. When any scheme's service name matches ignoring case, the page's whole
		// assignment list is returned. A directory failure is logged and the search moves on to
		// the next scheme, and null is returned if nothing succeeds.
		if (m_oc != null && m_oc.getRecordCount() > 0) {
			vSchemes = null;
			i = new Inheritance();
			i.readAll(sPortalGUID, m_pgConfig.getGUID(), m_oc, true, true, true);
			m_pgConfig.setInheritance(i);
			vSchemes = i.getObjectSchemes();
			if (vSchemes != null) {
				for (int j = 0; j < vSchemes.size(); j++) {
					s = (Scheme) vSchemes.elementAt(j);
					String sname = s.getServiceName();
					if ((sname != null && sname.equalsIgnoreCase(serviceName)) ) {
						try
						{
							return m_pgConfig.getAssignmentList(pc);
						} 
						catch (PortalDirectoryException pde)
						{
							DumpLog.log(DT, pde);
						}
					}
				}
			}
		}
		return null;
	}
}
