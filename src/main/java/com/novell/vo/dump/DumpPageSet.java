package com.novell.vo.dump;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;
import com.novell.vo.configManager.ConfigSettings;
import com.novell.vo.configManager.ObjectConfig;
import com.novell.vo.configManager.ObjectConfigRecord;
import com.novell.vo.configManager.PageSetConfig;
import com.novell.vo.gadgetManager.XmlUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * This class provides the functionality to dump and restore page set configuration
 * information for portal page sets.
 *
 */
public class DumpPageSet
{
	/** File directory extension for a read-only object configuration */
	private static final String RO_EXT = "-RO";
	/** File extension for a page set configuration file */
	private static final String FILE_EXT = ".pageset";
	
	/**
	 * GUID list entries are stored under indexed keys starting at zero; for example, three GUIDs
	 * become GUIDList0, GUIDList1 and GUIDList2. The other keys are shared by writeZip and the zip
	 * constructor, so renaming them makes earlier archives unreadable.
	 */
	private static final String PROP_GUIDLIST       = "GUIDList";
	private static final String PROP_OBJECT         = "Object";
	private static final String PROP_GUID           = "GUID";
	private static final String PROP_NUMRECORDSRO   = "NumRecordsRO";
	private static final String PROP_PAGESET        = "PageSet";
	private static final String PROP_PARENT_MODULE  = "ParentModule";
	
	private String          m_sObject     = null;
	private ObjectConfig    m_oc          = null;
	private PageSetConfig   m_psConfig    = null;
	private Vector          m_vUserNames  = null;
	
	//==========================================================================
	// Static class variables
	//==========================================================================
	
	/** Diagnostic tag prefix for debug logging */
	private static final String DT = DumpPageSet.class.getSimpleName();

	//==========================================================================
	// Public methods
	//==========================================================================
	
	/**
	 * Instantiates a new page set configuration object with information pulled
	 * from the portal.
	 * 
	 * @param pc the portal connection.
	 * @param sObjectFDN the object FDN.
	 * @param sPortalGUID the portal object GUID.
	 */
	public DumpPageSet(PortalConnection pc, String sObjectFDN,
		String sPortalGUID) throws PortalDirectoryException
	{		
		m_sObject = sObjectFDN;
		
		m_psConfig = new PageSetConfig(pc, m_sObject);

		m_oc = new ObjectConfig(sPortalGUID, m_sObject, "bhConfig");
		m_oc.read(pc);
		
		m_vUserNames = m_psConfig.getAssignmentList(pc);
	}
	
	/**
	 * Writes the page set to a zip file.
	 * 
	 * @param zip the output stream.
	 * @param sDirName the filename.
	 */
	public void writeZip(ZipOutputStream zip, String sDirName)
		throws IOException
	{
		Properties pr;
		ZipEntry   e;
		
		Vector vGUIDs;
		int iRecords = 0;
		
		// The count is taken before the records are written, and the zip constructor passes it
		// back to DumpRecord.readZip.
		int iRecordCount = m_oc.getRecords().size();
		
		// This must precede putNextEntry below, which would otherwise close the .pageset entry
		// before its properties are stored.
		DumpRecord.writeZip(zip, sDirName + RO_EXT, m_oc);	

		DumpLog.log(DT, "  Writing " + sDirName + FILE_EXT +
			" file for: [" + m_sObject + "]");
		e = new ZipEntry(sDirName + FILE_EXT);
		zip.putNextEntry(e);
		
		pr = new Properties();
		pr.setProperty(PROP_OBJECT, m_sObject);
		// Properties rejects null values, so a missing GUID or a null entry in the GUID list
		// throws NullPointerException.
		pr.setProperty(PROP_GUID,   m_psConfig.getGUID());
		
		vGUIDs = m_psConfig.getGUIDList();
		if (vGUIDs != null) {
			String sGUID = null;
			for (int i = 0; i < vGUIDs.size(); i++) {
				sGUID = (String)vGUIDs.elementAt(i);
				StringBuffer sb = new StringBuffer();
				sb.append(PROP_GUIDLIST);
				sb.append(Integer.toString(i));
				// Using the loop index keeps the keys contiguous, which the reader relies on to
				// find the end of the list.
				pr.setProperty(sb.toString(), sGUID);
			}
		}

		DumpUtil.outputPropList(PROP_PARENT_MODULE, m_psConfig.getParentModuleList(), pr);

		// Set the records attribute
		pr.setProperty(PROP_NUMRECORDSRO, Integer.toString(iRecordCount));
		
		pr.store(zip, null);	
		zip.closeEntry();
	}
	
	/**
	 * Instantiates a new page set configuration object with information
	 * read from a previously dumped file.
	 * 
	 * @param zip the zip file containing the dumped file.
	 * @param sDirName the basename for the dumped page set file.
	 * @param sPortalGUID the portal object GUID.
	 */
	public DumpPageSet(ZipFile zip, String sDirName, String sPortalGUID)
		throws IOException
	{
		String val;
		Properties prop;
		ZipEntry entry;
		
		int iRecords  = 0;
		Vector vProp  = null;
		Vector vGUIDs = null;
		
		// Get the page set properties
		DumpLog.log(DT, "  Reading file: [" + sDirName + FILE_EXT + "]");
		// The .pageset entry must exist in the archive, or no stream can be opened for it.
		entry = zip.getEntry(sDirName + FILE_EXT);
		prop  = DumpPortal.loadProperties(zip.getInputStream(entry));
		
		m_psConfig = new PageSetConfig();
				
		// Set the object attribute
		m_sObject = prop.getProperty(PROP_OBJECT);
		m_psConfig.setFDN(m_sObject);
		
		// Set the GUID attribute
		val = prop.getProperty(PROP_GUID);
		m_psConfig.setGUID(val);
		
		// Set the GUID list attribute
		vGUIDs = new Vector();
		int i  = 0;
		// Reading stops at the first missing index, so a gap drops every later GUID. With
		// GUIDList0, GUIDList1 and GUIDList3, only two GUIDs are restored.
		while (true) {
			StringBuffer sb = new StringBuffer();
			sb.append(PROP_GUIDLIST);
			sb.append(Integer.toString(i));
			val = prop.getProperty(sb.toString());
			if (val == null) {
				break;
			}
			vGUIDs.addElement(val);
			i++;
		}
		// An empty list leaves the PageSetConfig default in place. The parent module list below is
		// set even when null.
		if (vGUIDs.size() > 0) {
			m_psConfig.setGUIDList(vGUIDs);
		}
		
		// Set the parent module list attribute 
		vProp = DumpUtil.readPropList(PROP_PARENT_MODULE, prop);
		m_psConfig.setParentModuleList(vProp);
		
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
	 * Creates or updates the portal object with the page set configuration
	 * record(s). Note: DumpPortal needs to be initialized with the same portal GUID
	 * as the portal object before this method is called.
	 * 
	 * @param pc the portal connection.
	 * @param sDN the portal RDN.
	 */
	public void writeObject(PortalConnection pc, String sDN, int psSet, int psTotal)
		throws PortalDirectoryException
	{
		boolean bObjectExists = false;
		// Any directory error from the lookup counts as a missing object and leads to creation.
		try {
			DumpPortal.getCachedObjectType(pc, m_sObject);
			bObjectExists = true;
		} catch (PortalDirectoryException e) { }
		
		// Create or update the portal object
		if (bObjectExists) {
			updateObject(pc, sDN, psSet, psTotal);
		}
		else {
			StringBuffer sb = new StringBuffer();
			sb.append("  Creating page set object: [");
			sb.append(m_sObject);
			sb.append("]");
			sb.append(" (");
			sb.append(Integer.toString(psSet));
			sb.append("/");
			sb.append(Integer.toString(psTotal));
			sb.append(")");
			DumpLog.log(DT, sb.toString());
			m_psConfig.createObject(pc, m_sObject, sDN);
		}
				
		// Create or update the configuration records
		if (m_oc != null) {			
			// Records are written after the object has been created or updated.
			m_oc.writePortalRecords(pc);
		}
	}

	private void updateObject(PortalConnection pc, String sDN, int psSet, int psTotal)
		throws PortalDirectoryException
	{
		StringBuffer sb = new StringBuffer();
		sb.append("  Updating page set object: [");
		sb.append(m_sObject);
		sb.append("]");
		sb.append(" (");
		sb.append(Integer.toString(psSet));
		sb.append("/");
		sb.append(Integer.toString(psTotal));
		sb.append(")");
		DumpLog.log(DT, sb.toString());

		m_psConfig.setPortalDN(sDN);
		m_psConfig.writeParameters(pc);
		// On the update path the GUID list is written separately from the other parameters.
		m_psConfig.writeGUIDList(pc);
		
		// getBytes uses the platform default charset, and a null GUID throws NullPointerException.
		pc.writeByteArrayAttribute(m_sObject,
			"bhObjectGUID", m_psConfig.getGUID().getBytes()
		);
	}

	/**
	 * Create an XML report for this page set.
	 * 
	 * @throws IOException
	 */
	public void writeReport(BufferedWriter bw, String sPortalGUID,
		int iOptions, int psSet, int psSetTotal, DumpPortal portal)
		throws IOException
	{
		String sProp  = null;
		Vector vProp  = null;
		StringBuffer sb = null;
		
		// Write the report attributes
		sb = new StringBuffer();
		sb.append("  Reporting on page set object: [");
		sb.append(m_sObject);
		sb.append("]");
		sb.append(" (");
		sb.append(Integer.toString(psSet));
		sb.append("/");
		sb.append(Integer.toString(psSetTotal));
		sb.append(")");
		DumpLog.log(DT, sb.toString());
		
		// Start of page set object
		XmlUtil.writeStartTag(PROP_PAGESET,	bw);
		
		// DN property
		XmlUtil.writeCDataTag("DN", m_sObject, bw);		
		// GUID list properties
		vProp = m_psConfig.getGUIDList();
		if (vProp != null) {
			for (int x = 0; x < vProp.size(); x++) {
				XmlUtil.writeCDataTag(PROP_GUIDLIST, (String)vProp.elementAt(x), bw);
			}
		}
		// Parent module properties
		vProp = m_psConfig.getParentModuleList();
		if (vProp != null) {
			for (int x = 0; x < vProp.size(); x++) {
				XmlUtil.writeCDataTag(PROP_PARENT_MODULE, (String)vProp.elementAt(x), bw);
			}
		}
		
		// Read configuration settings from configuration records
		// NOTE: Only the settings of the first record are used
		if (m_oc != null) {
			// This is placed ahead of the Name and Description tags so the settings are set on the
			// page set config before those values are read.
			vProp = m_oc.getRecords(0);
			if (vProp != null && vProp.size() > 0) {
				ObjectConfigRecord ocr = (ObjectConfigRecord) vProp.elementAt(0);
				ConfigSettings cfg = new ConfigSettings(ocr);
				cfg.readSettings();
				m_psConfig.setConfigSettings(cfg);
			}
		}
		
		// Page set properties
		XmlUtil.writeCDataTag("Name",        m_psConfig.getName(),           bw);
		sProp = m_psConfig.getDescription();
		// The Description and GUID tags are left out when null, while Name is always written.
		if (sProp != null) {
			XmlUtil.writeCDataTag("Description", sProp, bw);
		}
		sProp = m_psConfig.getGUID();
		if (sProp != null) {
			XmlUtil.writeCDataTag("GUID", sProp, bw);
		}
		
		// End of page set object
		XmlUtil.writeEndTag(PROP_PAGESET, bw);
	}
	
	/**
	 * Get the GUID for this page set.
	 */
	public String getGUID()
	{
		if (m_psConfig == null) return null;
		return m_psConfig.getGUID();
	}
	
	public String getFDN()
	{
		if (m_psConfig == null) return null;
		return m_psConfig.getFDN();
	}
	
	public Vector getUsers()
	{
		// This is null for instances restored from a zip, since only the portal constructor fills
		// it.
		return (m_vUserNames);
	}

}
