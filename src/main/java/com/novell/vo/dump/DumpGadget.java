/*
 * Moves one gadget object between a portal directory and a zip dump, and writes an XML report on
 * it. The directory constructor loads the gadget configuration, the DNs of its users and its
 * bhConfig records. The zip constructor rebuilds those three from a .gadget properties entry and a
 * -RO records entry. writeZip saves them, and writeObject creates or updates the directory object,
 * writes its records and links each user to it. writeReport writes a Gadget element that ends with
 * the gadget settings, while getGadgetSettings and the getters hand the loaded state to callers.
 */
package com.novell.vo.dump;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;
import com.novell.vo.configManager.ConfigData;
import com.novell.vo.configManager.ConfigSettings;
import com.novell.vo.configManager.GadgetConfig;
import com.novell.vo.configManager.ObjectConfig;
import com.novell.vo.configManager.ObjectConfigRecord;
import com.novell.vo.gadgetManager.XmlUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class DumpGadget
{
    /**
     * With base name g1 the records are handed to DumpRecord under g1-RO and the properties go in
     * entry g1.gadget.
     */
    private static final String RO_EXT = "-RO";
    private static final String FILE_EXT = ".gadget";
    
    /**
     * Keys of the .gadget properties entry, most of which writeReport reuses as XML element names;
     * PROP_GAGDGET names only the report element.
     */
    private static final String PROP_OBJECT = "Object";
    private static final String PROP_GUID = "GUID";
    private static final String PROP_CLASSNAME = "ClassName";
    private static final String PROP_ARGUMENT = "Argument";
    private static final String PROP_INSTANCECLASSNAME = "InstanceClassName";
    private static final String PROP_INSTANCEARGUMENT = "InstanceArgument";
    private static final String PROP_USER = "User";
    private static final String PROP_LOCATION = "Location";
    private static final String PROP_VERSION = "Version";
    private static final String PROP_PACKAGENAME = "PackageName";
    private static final String PROP_NUMRECORDSRO = "NumRecordsRO";
	private static final String PROP_GAGDGET = "Gadget";
	private static final String PROP_PARENT_MODULE = "ParentModule";

    
    private String m_sObject = null;
    /**
     * DNs of the users linked to this gadget; writeObject links each one back after writing the
     * object.
     */
    private Vector<String> m_vUserNames = null;
    private ObjectConfig m_oc = null;
    GadgetConfig m_gc = null;
    
    private final static String DT = "DumpGadget";
    
    /**
     * Reads the configuration, then asks it for the user DN list and reads the bhConfig records,
     * all over the same connection; any directory failure propagates.
     */
    public DumpGadget(PortalConnection connection, String sGadgetDN, String sPortalGUID) throws PortalDirectoryException
    {
        m_sObject = sGadgetDN;
        m_gc = new GadgetConfig(connection, m_sObject, sPortalGUID);
        m_vUserNames = m_gc.getUserDNList(connection);
        m_oc = new ObjectConfig(sPortalGUID, sGadgetDN, "bhConfig");
        m_oc.read(connection);
    }
    
    public String getFDN()
    {
        return m_sObject;
    }
    
    public String getGadgetInstanceClass()
    {
        if (m_gc != null) return m_gc.getGadgetInstanceClass();
        else return null;
    }
    
    public Vector<String> getUsers()
    {
        return m_vUserNames;
    }
    
    /**
     * Writes the records entry through DumpRecord, then one .gadget properties entry. Class names,
     * version and package name are written only when non-empty, and argument arrays and the parent
     * list only when they have elements, so an empty value and a null read back the same way.
     */
    public void writeZip(ZipOutputStream zos, String sBaseName) throws IOException
    {
        Vector<String> vArgs = null;
        String[] sArray = null;
        
        int iRecordPos = 0;
        int iRecordCount = m_oc.getRecords().size();
        
        DumpRecord.writeZip(zos, sBaseName+RO_EXT, m_oc);
        
        DumpLog.log(DT, "  Writing " + sBaseName + FILE_EXT + " file for: [" + m_sObject + "]");
        
        ZipEntry newEntry = new ZipEntry(sBaseName+FILE_EXT);
        zos.putNextEntry(newEntry);
        
        Properties prop = new Properties();
           
        prop.setProperty(PROP_OBJECT, m_sObject);
        
        // Written without a check, so the GUID must be non-null here: Properties rejects null
        // values with NullPointerException.
        prop.setProperty(PROP_GUID, m_gc.getGUID());
        
        String sClass = m_gc.getGadgetClass();
        if (sClass != null && sClass.length() > 0) prop.setProperty(PROP_CLASSNAME, sClass);
        
        sArray = m_gc.getGadgetArgs();
        // The array is copied into a Vector because outputPropList takes one; with args {a, b} two
        // Argument values are stored.
        if (sArray != null && sArray.length > 0)
        {
            vArgs = new Vector<String>();
            vArgs.addAll(Arrays.asList(sArray));
            DumpUtil.outputPropList(PROP_ARGUMENT, vArgs, prop);
        }
        
        sClass = m_gc.getGadgetInstanceClass();
        if (sClass != null && sClass.length() > 0) prop.setProperty(PROP_INSTANCECLASSNAME, sClass);
        
        sArray = m_gc.getGadgetInstanceArgs();
        if (sArray != null && sArray.length > 0)
        {
            vArgs = new Vector<String>();
            vArgs.addAll(Arrays.asList(sArray));
            DumpUtil.outputPropList(PROP_INSTANCEARGUMENT, vArgs, prop);
        }
        
        Vector<String>vParents = m_gc.getParentModuleList();
        if (vParents != null && vParents.size() > 0) 
        	DumpUtil.outputPropList(PROP_PARENT_MODULE, vParents, prop);
        
        prop.setProperty(PROP_NUMRECORDSRO, Integer.toString(iRecordCount));
        
        // Users and locations are passed on even when null or empty; how that is stored is left to
        // DumpUtil.
        DumpUtil.outputPropList(PROP_USER, m_vUserNames, prop);
        
        String sPropValue = m_gc.getVersion();
        if (sPropValue != null && sPropValue.length() > 0) prop.setProperty(PROP_VERSION, sPropValue);
        
        sPropValue = m_gc.getPackageName();
        if (sPropValue != null && sPropValue.length() > 0) prop.setProperty(PROP_PACKAGENAME, sPropValue);
        
        DumpUtil.outputPropList(PROP_LOCATION, m_gc.getLocation(), prop);
        
        prop.store(zos, null);
        zos.closeEntry();
    }
    
    /**
     * Rebuilds the gadget from entries written by writeZip. Absent keys reach the setters as null,
     * except the two argument arrays, whose setters are not called when the read list is empty.
     */
    public DumpGadget(ZipFile zipFile, String sBaseName, String sPortalGUID) throws IOException
    {
        Vector<String> vArgs = null;
        String[] sArray = null;
        int iRecordCount = 0;
        
        DumpLog.log(DT, "  Reading file: [" + sBaseName + FILE_EXT + "]");
        
        // getEntry returns null when the entry is absent and getInputStream then throws, so the
        // base name must match the one used by writeZip.
        ZipEntry entry = zipFile.getEntry(sBaseName+FILE_EXT);
        Properties prop = DumpPortal.loadProperties(zipFile.getInputStream(entry));
        m_gc = new GadgetConfig();
        
        m_sObject = prop.getProperty(PROP_OBJECT);
        m_gc.setFDN(m_sObject);
        
        m_gc.setGUID(prop.getProperty(PROP_GUID));
        
        m_gc.setGadgetClass(prop.getProperty(PROP_CLASSNAME));
        
        vArgs = DumpUtil.readPropList(PROP_ARGUMENT, prop);
        if (vArgs != null && vArgs.size() > 0)
        {
            sArray = new String[vArgs.size()];
            vArgs.toArray(sArray);
            m_gc.setGadgetArgs(sArray);
        }
        
        m_gc.setGadgetInstanceClass(prop.getProperty(PROP_INSTANCECLASSNAME));
        
        vArgs = DumpUtil.readPropList(PROP_INSTANCEARGUMENT, prop);
        if (vArgs != null && vArgs.size() > 0)
        {
            sArray = new String[vArgs.size()];
            vArgs.toArray(sArray);
            m_gc.setGadgetInstanceArgs(sArray);
        }
        
        m_gc.setParentModuleList(DumpUtil.readPropList(PROP_PARENT_MODULE, prop));
        
        String sNumRecordsRO = prop.getProperty(PROP_NUMRECORDSRO);
        // A missing count reads zero records; a non-numeric value throws NumberFormatException.
        if (sNumRecordsRO != null) iRecordCount = Integer.parseInt(sNumRecordsRO);
        
        m_vUserNames = DumpUtil.readPropList(PROP_USER, prop);
        
        // Needs m_sObject, which is why it follows the read of the Object key.
        m_oc = DumpRecord.readZip(zipFile, m_sObject, sPortalGUID, sBaseName+RO_EXT, iRecordCount);
        
        m_gc.setVersion(prop.getProperty(PROP_VERSION));
        
        m_gc.setPackageName(prop.getProperty(PROP_PACKAGENAME));
        
        m_gc.setLocation(DumpUtil.readPropList(PROP_LOCATION, prop));
    }
    
    /**
     * Creates the object when the type lookup throws, and otherwise updates it, then writes the
     * records and links every stored user DN to the gadget. Errors from create, update or the
     * record write propagate. A failed link is logged and the loop goes on, so one bad user DN
     * does not stop the others.
     */
    public void writeObject(PortalConnection connection, String sOrgFDN, int iObjectNum, int iRecordCount) throws PortalDirectoryException
    {
        boolean bObjectExists = false; 
        
        try
        {
            DumpPortal.getCachedObjectType(connection, m_sObject);
            bObjectExists = true;
        }
        catch (PortalDirectoryException pde)
        {
            bObjectExists = false;
        }
        
        if (bObjectExists)
        {
            updateObject(connection, sOrgFDN, iObjectNum, iRecordCount);
        }
        else
        {
            StringBuffer s = new StringBuffer();
            s.append("  Creating gadget object: [");
            s.append(m_sObject);
            s.append("]");
            s.append(" (");
            s.append(Integer.toString(iObjectNum));
            s.append("/");
            s.append(Integer.toString(iRecordCount));
            s.append(")");
            DumpLog.log(DT, s.toString());
            
            m_gc.createObject(connection, m_sObject, sOrgFDN);
        }
        
        // Runs after either branch, so records go to an object that exists.
        if (m_oc != null) m_oc.writePortalRecords(connection);
        
        Enumeration vPath = null;
        String sPathFDN = null;
        
        // A null user list skips linking; an empty one links nothing.
        if (m_vUserNames != null)
        {
            vPath  = m_vUserNames.elements();
            while (vPath.hasMoreElements())
            {
                sPathFDN = (String)vPath.nextElement();
                try
                {
                    connection.linkObjects(sPathFDN, m_sObject);
                }
                catch (PortalDirectoryException e)
                {
                    DumpLog.log(DT, "Error while linking: " + sPathFDN + " to " + m_sObject);
                    DumpLog.log(DT, e.getLocalizedMessage());
                }
            }
        }
    }
    
    /**
     * Rewrites the gadget parameters, the GUID and the parent module list of the existing object,
     * and links it to sOrgFDN. Unlike the link loop in writeObject, a failure here propagates to
     * the caller.
     */
    private void updateObject(PortalConnection connection, String sOrgFDN, int iObjectNum, int iRecordCount) throws PortalDirectoryException
    {   
        StringBuffer s = new StringBuffer();
        s.append("  Updating gadget object: [");
        s.append(m_sObject);
        s.append("]");
        s.append(" (");
        s.append(Integer.toString(iObjectNum));
        s.append("/");
        s.append(Integer.toString(iRecordCount));
        s.append(")");
        DumpLog.log(DT, s.toString());
        
        m_gc.writeGadgetParameters(connection);
        
        // Needs a non-null GUID; getBytes uses the platform default charset.
        connection.writeByteArrayAttribute(m_sObject, "bhObjectGUID", m_gc.getGUID().getBytes());
        
        connection.linkObjects(sOrgFDN, m_sObject);
        
        // The parent list is rewritten only when one was loaded; a null list leaves the directory
        // value as it is.
        if (m_gc.getParentModuleList() != null)
        {
        	Vector<String> vParents = m_gc.getParentModuleList();
        	String[] sParents = new String[vParents.size()];
        	vParents.toArray(sParents);
        	connection.writeMultiStringAttribute(m_sObject, "bhParentModuleList", sParents, true);
        }
    }
    
    /**
     * Writes one Gadget element: DN, class, arguments, instance class, GUID, instance arguments,
     * version, package name, locations, parent modules, users and finally the gadget settings.
     * Each value is skipped only when null, so an empty string still produces an element, unlike
     * in writeZip.
     */
    public void writeReport(BufferedWriter reportFile, String sPortalGUID, int iReportLevel, int iObjectNum, int iRecordCount, DumpPortal dumpPortal) throws IOException
    {
        Vector<String> vArgs = null;
        Vector<ObjectConfigRecord> vObjectConfigRecords = null;
        
        StringBuffer s = new StringBuffer();
        s.append("  Reporting on gadget object: [");
        s.append(m_sObject);
        s.append("]");
        s.append(" (");
        s.append(Integer.toString(iObjectNum));
        s.append("/");
        s.append(Integer.toString(iRecordCount));
        s.append(")");
        DumpLog.log(DT, s.toString());
        
        XmlUtil.writeStartTag(PROP_GAGDGET, reportFile);
        XmlUtil.writeCDataTag("DN", m_sObject, reportFile);
        
        String sPropValue = m_gc.getGadgetClass();
        if (sPropValue != null)XmlUtil.writeCDataTag(PROP_CLASSNAME, sPropValue, reportFile);
        
        String[] arrArgs = m_gc.getGadgetArgs();
        if (arrArgs != null)
        {
            for (int i=0; i<arrArgs.length; i++)
            {
                XmlUtil.writeCDataTag(PROP_ARGUMENT, arrArgs[i], reportFile);
            }
            arrArgs = null;
        }
        
        sPropValue = m_gc.getGadgetInstanceClass();
        if (sPropValue != null)XmlUtil.writeCDataTag(PROP_INSTANCECLASSNAME, sPropValue, reportFile);
        
        sPropValue = m_gc.getGUID();
        if (sPropValue != null)XmlUtil.writeCDataTag(PROP_GUID, sPropValue, reportFile);
        
        arrArgs = m_gc.getGadgetInstanceArgs();
        if (arrArgs != null)
        {
            for (int i=0; i<arrArgs.length; i++)
            {
                XmlUtil.writeCDataTag(PROP_INSTANCEARGUMENT, arrArgs[i], reportFile);
            }
            arrArgs = null;
        }
        
        sPropValue = m_gc.getVersion();
        if (sPropValue != null) 
            XmlUtil.writeCDataTag(PROP_VERSION, sPropValue, reportFile);
        
        sPropValue = m_gc.getPackageName();
        if (sPropValue != null) 
            XmlUtil.writeCDataTag(PROP_PACKAGENAME, sPropValue, reportFile);
        
        vArgs = m_gc.getLocation();
        if (vArgs != null)
        {
            for (int i=0; i<vArgs.size(); i++)
                XmlUtil.writeCDataTag(PROP_LOCATION, vArgs.elementAt(i), reportFile);
        }
        
        vArgs = m_gc.getParentModuleList();
        if (vArgs != null)
        {
        	for (int i=0; i<vArgs.size(); i++)
        		XmlUtil.writeCDataTag(PROP_PARENT_MODULE, vArgs.elementAt(i),reportFile);
        }
        
        if (m_vUserNames != null)
        {
            for (int i=0; i<m_vUserNames.size(); i++)
            {
                String sDN = m_vUserNames.elementAt(i);
                XmlUtil.writeCDataTag(PROP_USER, sDN, reportFile);
            }
        }
        
        if (m_oc != null && (m_oc.getRecordCount() > 0))
        {
            ConfigSettings cs = null;

            vObjectConfigRecords = m_oc.getRecords();
            // cs is reassigned on every type-3 record, so the last one wins: with records of types
            // 1, 3, 3 the settings come from the third record.
            for (int j=0; j<vObjectConfigRecords.size(); j++)
            {
                ObjectConfigRecord ocr = vObjectConfigRecords.elementAt(j);
                // record type 3 holds the gadget settings
                if (ocr.getType() == 3) 
                {
                    cs = new ConfigSettings(ocr);
                    cs.readSettings();
                }
            }    
            
            // No settings element is written when no type-3 record exists.
            if (cs != null)
            {
                DumpPortal.writeGadgetSettingReport("GadgetSetting", cs, m_sObject, reportFile, dumpPortal);
            }
        } 

        XmlUtil.writeEndTag(PROP_GAGDGET, reportFile);
    }
    
    /**
     * Scans the records like writeReport and returns the settings of the last type-3 record, or
     * null when there are no records or none of type 3.
     */
    protected ConfigData getGadgetSettings()
    {
        if (m_oc != null && (m_oc.getRecordCount() > 0))
        {
            Vector<ObjectConfigRecord> vObjectConfigRecords = null;
            ConfigSettings cs = null;

            vObjectConfigRecords = m_oc.getRecords();
            for (int j=0; j<vObjectConfigRecords.size(); j++)
            {
                ObjectConfigRecord ocr = vObjectConfigRecords.elementAt(j);
                // record type 3 holds the gadget settings
                if (ocr.getType() == 3) 
                {
                    cs = new ConfigSettings(ocr);
                    cs.readSettings();
                }
            }    
            
            if (cs != null)
            {
                return cs;
            }
            else return null;
        }
        else return null;
    }
    
    /**
     * Returns the configuration object itself, so a caller's changes show up in later writeZip,
     * writeObject and writeReport calls.
     */
    public GadgetConfig getConfig() {
		return m_gc;
    }
}
