/*
 * Moves one dynamic group between a live portal directory and a zip dump, and writes an XML report
 * on it. The directory constructor reads the group's configuration and its bhConfig object
 * records. The zip constructor rebuilds the same state from a properties entry and a records
 * entry. writeZip saves that state, writeObject creates or updates the directory object and then
 * writes its records, and writeReport emits a DynamicGroup element. Both constructors set
 * m_sObject, m_dgc and m_oc, the state the other methods read.
 */
package com.novell.vo.dump;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;
import com.novell.vo.configManager.DynamicGroupConfig;
import com.novell.vo.configManager.Inheritance;
import com.novell.vo.configManager.ObjectConfig;
import com.novell.vo.configManager.Scheme;
import com.novell.vo.gadgetManager.XmlUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class DumpDynamicGroup
{
    /**
     * Suffixes added to the caller's base name. With base name g1 the records are handed to
     * DumpRecord under g1-RO and the properties go in entry g1.dgroup, so writing and reading must
     * use the same base name.
     */
    private static final String RO_EXT = "-RO";
    private static final String FILE_EXT = ".dgroup";
    
    /**
     * Keys of the .dgroup properties entry, which writeZip and the zip constructor must agree on;
     * PROP_DYNAMICGROUP names only the report element.
     */
    private static final String PROP_GUIDLIST = "GUIDList";
    private static final String PROP_QUERY = "Query";
    private static final String PROP_OBJECT = "Object";
    private static final String PROP_GUID = "GUID";
    private static final String PROP_DYNAMICGROUP = "DynamicGroup";
    private static final String PROP_NUMRECORDSRO = "NumRecordsRO";
    
    private String m_sObject = null;
    private ObjectConfig m_oc = null;
    DynamicGroupConfig m_dgc = null;
    
    private final static String DT = "DumpDynamicGroup";
    
    /**
     * Reads the group configuration and its bhConfig records over the connection; a failure in
     * either propagates and no object is built.
     */
    public DumpDynamicGroup(PortalConnection connection, String sGroupFDN, String sPortalGUID) throws PortalDirectoryException
    {
        m_sObject = sGroupFDN;
        m_dgc = new DynamicGroupConfig(connection, m_sObject, sPortalGUID);
        m_oc = new ObjectConfig(sPortalGUID, sGroupFDN, "bhConfig");
        m_oc.read(connection);
    }
    
    /**
     * Writes the records entry first through DumpRecord, then opens the .dgroup entry and stores
     * the properties into it.
     */
    public void writeZip (ZipOutputStream zos, String sBaseName) throws IOException
    {
        int iRecordPos = 0;
        // Stored as NumRecordsRO so the zip constructor knows how many records to ask
        // DumpRecord.readZip for.
        int iRecordCount = m_oc.getRecords().size();
        
        DumpRecord.writeZip(zos, sBaseName+RO_EXT, m_oc);
        
        DumpLog.log(DT, "  Writing " + sBaseName + FILE_EXT + " file for: [" + m_sObject + "]");
        
        ZipEntry newEntry = new ZipEntry(sBaseName+FILE_EXT);
        zos.putNextEntry(newEntry);
        
        Properties prop = new Properties();
           
        prop.setProperty(PROP_OBJECT, m_sObject);
        
        // The GUID key is written only when present, because Properties rejects null values; the
        // zip constructor checks for it the same way.
        if (m_dgc.getGUID() != null) prop.setProperty(PROP_GUID, m_dgc.getGUID());
        
        // Each list is stored by DumpUtil under its prefix key and read back by readPropList with
        // the same prefix.
        DumpUtil.outputPropList(PROP_QUERY, m_dgc.getQueryStringList(), prop);
        DumpUtil.outputPropList(PROP_GUIDLIST, m_dgc.getGUIDList(), prop);
        
        prop.setProperty(PROP_NUMRECORDSRO, Integer.toString(iRecordCount));
        
        // store writes straight into the current entry without closing zos, so closeEntry leaves
        // the stream open for the entries of the next object.
        prop.store(zos, null);
        zos.closeEntry();
    }
    
    /**
     * Rebuilds the group from entries written by writeZip. getEntry returns null when the .dgroup
     * entry is absent, and ZipFile.getInputStream then throws, so the base name must match.
     */
    public DumpDynamicGroup(ZipFile zipFile, String sBaseName, String sPortalGUID) throws IOException
    {
        int iRecordCount = 0;
        
        DumpLog.log(DT, "  Reading file: [" + sBaseName + FILE_EXT + "]");
        
        ZipEntry entry = zipFile.getEntry(sBaseName+FILE_EXT);
        Properties prop = DumpPortal.loadProperties(zipFile.getInputStream(entry));
        m_dgc = new DynamicGroupConfig();
        
        m_sObject = prop.getProperty(PROP_OBJECT);
        m_dgc.setFDN(m_sObject);
        if (prop.getProperty(PROP_GUID) != null) m_dgc.setGUID(prop.getProperty(PROP_GUID));
        
        Vector<String> vQueryStrings = DumpUtil.readPropList(PROP_QUERY, prop);
        m_dgc.setQueryStringList(vQueryStrings);
        
        Vector<String> vGUIDList = DumpUtil.readPropList(PROP_GUIDLIST, prop);
        m_dgc.setGUIDList(vGUIDList);
        
        String sNumRecordsRO = prop.getProperty(PROP_NUMRECORDSRO);
        // A missing count means zero records are read; a non-numeric value throws
        // NumberFormatException.
        if (sNumRecordsRO != null) iRecordCount = Integer.parseInt(sNumRecordsRO);
        
        // Read last because the records are tied to the object name taken from the properties.
        m_oc = DumpRecord.readZip(zipFile, m_sObject, sPortalGUID, sBaseName+RO_EXT, iRecordCount);
    }
    
    /**
     * Sets the group's portal DN list to just sOrgFDN, then creates or updates the object. Any
     * PortalDirectoryException from the type lookup is taken to mean the object does not exist
     * yet. iObjectNum and iRecordCount feed only the progress log.
     */
    public void writeObject(PortalConnection connection, String sOrgFDN, int iObjectNum, int iRecordCount) throws PortalDirectoryException
    {
        boolean bObjectExists = false;
        Vector<String> vPortalDNs = new Vector<String>();
        
        vPortalDNs.add(sOrgFDN);
        m_dgc.setPortalDNs(vPortalDNs);
        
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
            s.append("  Creating dynamic group object: [");
            s.append(m_sObject);
            s.append("]");
            s.append(" (");
            s.append(Integer.toString(iObjectNum));
            s.append("/");
            s.append(Integer.toString(iRecordCount));
            s.append(")");
            DumpLog.log(DT, s.toString());
            
            m_dgc.createObject(connection, m_sObject, sOrgFDN);
        }
        
        // Runs after either branch, so records are written only once the directory object exists.
        if (m_oc != null) m_oc.writePortalRecords(connection);
    }
    
    private void updateObject(PortalConnection connection, String sOrgFDN, int iObjectNum, int iRecordCount) throws PortalDirectoryException
    {   
        StringBuffer s = new StringBuffer();
        s.append("  Updating dynamic group object: [");
        s.append(m_sObject);
        s.append("]");
        s.append(" (");
        s.append(Integer.toString(iObjectNum));
        s.append("/");
        s.append(Integer.toString(iRecordCount));
        s.append(")");
        DumpLog.log(DT, s.toString());
                
        // Overwrites the stored parameters, then the GUID list.
        m_dgc.writeParameters(connection);
        m_dgc.writeGUIDList(connection);
        // A dump without a GUID leaves the object's own. The bytes come from the platform default
        // charset.
        if (m_dgc.getGUID() != null) connection.writeByteArrayAttribute(m_sObject,"bhObjectGUID",m_dgc.getGUID().getBytes());
    }
    
    /**
     * Writes one DynamicGroup element: the DN, then for each query string the raw query with its
     * parsed filter and container, then one scheme report per scheme. Schemes are looked up
     * through Inheritance from the group GUID and its records, and only when there is at least one
     * record.
     */
    public void writeReport(BufferedWriter reportFile, String sPortalGUID, int iReportLevel, int iObjectNum, int iRecordCount, DumpPortal dumpPortal) throws IOException
    {
        Vector<String> vQueryStrings = null;
        
        StringBuffer s = new StringBuffer();
        s.append("  Reporting on dynamic group object: [");
        s.append(m_sObject);
        s.append("]");
        s.append(" (");
        s.append(Integer.toString(iObjectNum));
        s.append("/");
        s.append(Integer.toString(iRecordCount));
        s.append(")");
        DumpLog.log(DT, s.toString());
        
        XmlUtil.writeStartTag(PROP_DYNAMICGROUP, reportFile);
        XmlUtil.writeCDataTag("DN", m_sObject, reportFile);

        vQueryStrings = m_dgc.getQueryStringList();
        if (vQueryStrings != null)
        {
            for (int i=0; i<vQueryStrings.size(); i++)
            {
                String sQuery = vQueryStrings.elementAt(i);
                XmlUtil.writeCDataTag(PROP_QUERY, sQuery, reportFile);

                XmlUtil.writeCDataTag("FilterString",
                        DynamicGroupConfig.parseQueryStringFilter(sQuery), reportFile);
                XmlUtil.writeCDataTag("Container",
                        DynamicGroupConfig.parseQueryStringContainer(sQuery), reportFile);
            }
        }
        
        if (m_oc != null && m_oc.getRecordCount() > 0)
        {
            Inheritance inh;
            Vector<Scheme> vSchemes = null;

            inh = new Inheritance();
            inh.readAll(sPortalGUID, m_dgc.getGUID(), m_oc, true, true, true);
            vSchemes = inh.getObjectSchemes();

            if (vSchemes != null)
            {
                for (int i=0; i<vSchemes.size(); i++)
                {
                    Scheme sch = vSchemes.elementAt(i);
                    DumpPortal.writeSchemeReport(m_sObject, sch, reportFile, dumpPortal);
                }
            }
        }
        
        XmlUtil.writeEndTag(PROP_DYNAMICGROUP, reportFile);
    }
    
    /**
     * Passes the trustees to the group configuration for rights on its filter strings; does
     * nothing when no configuration is loaded.
     */
    public void grantContainerRights(PortalConnection connection, Vector<String> vTrustees) throws PortalDirectoryException
    {
        if (m_dgc != null)
        {
            m_dgc.grantFilterStringRights(connection, vTrustees);
        }
    }
}
