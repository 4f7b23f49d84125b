/*
 * Moves one portal module between a live portal directory, a zip dump and an XML report. The
 * directory constructor reads the module into a ModuleConfig and its "bhConfig" records into an
 * ObjectConfig. writeZip stores those records through DumpRecord under the "-RO" name and the
 * module's attributes as a Properties entry ending in ".module"; the zip constructor rebuilds both
 * objects from those two names. To restore, callers use writeObject, which creates or updates the
 * directory object and writes the records, and then linkObject, which writes the parameters.
 * writeReport emits an XML summary, and each step logs progress through DumpLog.
 */
package com.novell.vo.dump;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;
import com.novell.vo.configManager.ModuleConfig;
import com.novell.vo.configManager.ObjectConfig;
import com.novell.vo.gadgetManager.XmlUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class DumpModule {
    // Constants
    private static final String RO_EXT = "-RO";
    private static final String FILE_EXT = ".module";

    // Property names
    private static final String PROP_OBJECT = "Object";
    /**
     * These keys are shared by writeZip and the zip constructor, so a key changed on one side
     * leaves the other side reading null for it.
     */
    private static final String PROP_GUID = "GUID";
    private static final String PROP_LOCATION = "Location";
    private static final String PROP_VERSION = "Version";
    private static final String PROP_NUMRECORDSRO = "NumRecordsRO";
    /**
     * Used only as the enclosing XML element name in writeReport, never as a Properties key.
     */
    private static final String PROP_MODULE = "Module";
    private static final String PROP_GADGET = "Gadget";
    private static final String PROP_PAGE = "Page";
    private static final String PROP_THEME = "Theme";
    private static final String PROP_PAGE_SET = "PageSet";
    private static final String PROP_CHILD_MODULE = "ChildModule";
    private static final String PROP_PARENT_MODULE = "ParentModule";


    // Member variables
    private String m_sObject = null;
    /**
     * Holds the read-only "bhConfig" records; the directory constructor fills it from the portal
     * and the zip constructor gets it from DumpRecord.readZip.
     */
    private ObjectConfig m_oc = null;
    ModuleConfig m_mc = null;

    // Static variables
    private static final String DT = "DumpModule";

    /**
     * Both config objects are loaded eagerly, so a directory failure surfaces here as
     * PortalDirectoryException, before any zip entry is written.
     */
    public DumpModule(PortalConnection pc, String sModuleFDN, String sPortalGUID) throws PortalDirectoryException {
        m_sObject = sModuleFDN;

        // Cache the module so we can write certain things to disk.
        m_mc = new ModuleConfig(pc, m_sObject, sPortalGUID);

        // Cache off the configuration of the object so we can write
        // it back out to disk.
        m_oc = new ObjectConfig(sPortalGUID, sModuleFDN, "bhConfig");
        // writeZip counts and dumps these records, so they must be read here first.
        m_oc.read(pc);
    }

    /**
     * Returns the FDN of the module 
     * 
     * @return String
     */
    public String getFDN() {
        // For a module loaded from a zip this is the stored "Object" property, which is null if
        // that key was absent.
        return m_sObject;
    }

    /**
     * For a base name "mod3", the records go to DumpRecord under "mod3-RO" and the attributes
     * become the entry "mod3.module". NumRecordsRO is set to the size of the record list, which
     * the zip constructor later hands to DumpRecord.readZip.
     */
    public void writeZip(ZipOutputStream zos, String sFilename) throws IOException {
        int iNumRecordsWritten = 0;
        Vector vt = null;

        // Update the number of records written out.
        iNumRecordsWritten = m_oc.getRecords().size();

        // Write out the Read Only Portal Records.
        DumpRecord.writeZip(zos, sFilename + RO_EXT, m_oc);

        DumpLog.log(DT, "  Writing " + sFilename + FILE_EXT + " file for: [" + m_sObject + "]");

        zos.putNextEntry(new ZipEntry(sFilename + FILE_EXT));
        Properties p = new Properties();

        p.setProperty(PROP_OBJECT, m_sObject);
        p.setProperty(PROP_GUID, m_mc.getGUID());

        // Save the Gadgets used by the module
        vt = m_mc.getGadgetList();
        // Null or empty lists are skipped, so their keys are simply absent from the stored
        // properties.
        if (vt != null && vt.size() > 0) {
            DumpUtil.outputPropList(PROP_GADGET, vt, p);
        }

        // Save the Pages that use this module
        vt = m_mc.getPageList();
        if (vt != null && vt.size() > 0) {
            DumpUtil.outputPropList(PROP_PAGE, vt, p);
        }

        // Save the Themes that use the module
        vt = m_mc.getThemeList();
        if (vt != null && vt.size() > 0) {
            DumpUtil.outputPropList(PROP_THEME, vt, p);
        }

        // Save the Page Sets that use the module
        vt = m_mc.getPageSetList();
        if (vt != null && vt.size() > 0) {
            DumpUtil.outputPropList(PROP_PAGE_SET, vt, p);
        }

        // Save the child modules used by the module
        vt = m_mc.getChildModuleList();
        if (vt != null && vt.size() > 0) {
            DumpUtil.outputPropList(PROP_CHILD_MODULE, vt, p);
        }

        // Save the parent modules used by the module
        vt = m_mc.getParentModuleList();
        if (vt != null && vt.size() > 0) {
            DumpUtil.outputPropList(PROP_PARENT_MODULE, vt, p);
        }

        // Save some module attributes.
        p.setProperty(PROP_NUMRECORDSRO, Integer.toString(iNumRecordsWritten));

        String sVersion = null;
        sVersion = m_mc.getVersion();
        // A null or empty version is not stored; on reading, getProperty then returns null for it.
        if (sVersion != null && sVersion.length() > 0) {
            p.setProperty(PROP_VERSION, sVersion);
        }
        DumpUtil.outputPropList(PROP_LOCATION, m_mc.getLocation(), p);

        // Properties.store flushes but does not close the stream, so zos stays open for later
        // entries; closeEntry then ends this one.
        p.store(zos, null);
        zos.closeEntry();
    }

    public DumpModule(ZipFile zip, String sFilename, String sPortalGUID) throws IOException {
        // Variable declarations
        Properties p = null;
        int iNumRecords = 0;

        // Load up the generic config elements.
        DumpLog.log(DT, "  Reading file: [" + sFilename + FILE_EXT + "]");
        // The entry name must match what writeZip produced, that is the base name plus ".module".
        p = DumpPortal.loadProperties(zip.getInputStream(zip.getEntry(sFilename + FILE_EXT)));

        m_mc = new ModuleConfig();
        m_sObject = p.getProperty(PROP_OBJECT);
        m_mc.setFDN(m_sObject);

        m_mc.setGUID(p.getProperty(PROP_GUID));
        m_mc.setGadgetList(DumpUtil.readPropList(PROP_GADGET, p));
        m_mc.setPageList(DumpUtil.readPropList(PROP_PAGE, p));
        m_mc.setThemeList(DumpUtil.readPropList(PROP_THEME, p));
        m_mc.setPageSetList(DumpUtil.readPropList(PROP_PAGE_SET, p));
        m_mc.setChildModuleList(DumpUtil.readPropList(PROP_CHILD_MODULE, p));
        m_mc.setParentModuleList(DumpUtil.readPropList(PROP_PARENT_MODULE, p));

        // If the key is missing the count stays 0; a value like "12" makes DumpRecord read 12
        // records, and a non-numeric value throws NumberFormatException.
        String sVal = p.getProperty(PROP_NUMRECORDSRO);
        if (sVal != null) {
            iNumRecords = Integer.parseInt(sVal);
        }

        // Load up the Read Only Records
        m_oc = DumpRecord.readZip(zip, m_sObject, sPortalGUID, sFilename + RO_EXT, iNumRecords);

        // Version and location are restored last, after the records; getProperty gives null for a
        // version that writeZip left out.
        m_mc.setVersion(p.getProperty(PROP_VERSION));
        m_mc.setLocation(DumpUtil.readPropList(PROP_LOCATION, p));
    }

    /**
     * Both branches end by writing the read-only records, so these records are written whether the
     * module is new or already existed.
     */
    public void writeObject(PortalConnection pc, String sPortalDn, int iObjNum, int iTotalObj) throws PortalDirectoryException {
        boolean bObjectExists = false;

        // Check whether the object already exists.
        try {
            // The returned type is ignored; only whether the lookup throws matters, and any
            // PortalDirectoryException counts as the object not existing.
            DumpPortal.getCachedObjectType(pc, m_sObject);
            bObjectExists = true;
        } catch (PortalDirectoryException e) {
            bObjectExists = false;
        }

        if (bObjectExists) {
            updateObject(pc, sPortalDn, iObjNum, iTotalObj);
        } else {
            {
                StringBuffer sb = new StringBuffer();
                sb.append("  Creating module object: [");
                sb.append(m_sObject);
                sb.append("]");

                sb.append(" (");
                // With iObjNum 3 and iTotalObj 10 the logged line ends in " (3/10)".
                sb.append(Integer.toString(iObjNum));
                sb.append("/");
                sb.append(Integer.toString(iTotalObj));
                sb.append(")");

                DumpLog.log(DT, sb.toString());
            }

            m_mc.createObject(pc, m_sObject, sPortalDn);
        }

        // Write the read only portal directory records.
        if (m_oc != null) {
            // Records are written only after the object exists or has just been created.
            m_oc.writePortalRecords(pc);
        }
    }

    /**
     * Unlike creation, an update only rewrites the GUID attribute and re-links the module to the
     * portal DN; other attributes are left as they are.
     */
    private void updateObject(PortalConnection pc, String sPortalDn, int iObjNum, int iTotalObj) throws PortalDirectoryException {
        {
            StringBuffer sb = new StringBuffer();
            sb.append("  Updating module object: [");
            sb.append(m_sObject);
            sb.append("]");

            sb.append(" (");
            sb.append(Integer.toString(iObjNum));
            sb.append("/");
            sb.append(Integer.toString(iTotalObj));
            sb.append(")");

            DumpLog.log(DT, sb.toString());
        }

        // The GUID string is turned into bytes with String.getBytes, which uses the platform
        // default charset.
        pc.writeByteArrayAttribute(m_sObject, "bhObjectGUID", m_mc.getGUID().getBytes());

        // Update the Backwards Link
        pc.linkObjects(sPortalDn, "bhModuleList", m_sObject, "bhPortalDN", true);
    }

    /**
     * Links the module object by writing its parameters
     * 
     * @param pc
     * @param iObjNum
     * @param iTotalObj
     * @throws PortalDirectoryException
     */
    public void linkObject(PortalConnection pc, int iObjNum, int iTotalObj) throws PortalDirectoryException {
        // Logs progress in the same "(n/total)" form as writeObject.
        StringBuffer sb = new StringBuffer();
        sb.append("  Linking module object: [");
        sb.append(m_sObject);
        sb.append("]");

        sb.append(" (");
        sb.append(Integer.toString(iObjNum));
        sb.append("/");
        sb.append(Integer.toString(iTotalObj));
        sb.append(")");

        DumpLog.log(DT, sb.toString());

        // Only parameter writing happens here; creating the object and its records is handled by
        // writeObject.
        m_mc.writeParameters(pc);
    }

    /**
     * The XML holds a Module element with DN, GUID and an optional Version, then one tag per entry
     * for locations, gadgets, pages, themes, page sets, child modules and parent modules, in that
     * order.
     */
    public void writeReport(BufferedWriter bw, String sPortalGUID, int iOptions, int iReport, int iTotalReports, DumpPortal dp) throws IOException {
        Vector vt = null;

        StringBuffer sb = new StringBuffer();
        sb.append("  Reporting on module object: [");
        sb.append(m_sObject);
        sb.append("]");

        sb.append(" (");
        sb.append(Integer.toString(iReport));
        sb.append("/");
        sb.append(Integer.toString(iTotalReports));
        sb.append(")");

        DumpLog.log(DT, sb.toString());

        XmlUtil.writeStartTag(PROP_MODULE, bw);

        XmlUtil.writeCDataTag("DN", m_sObject, bw);

        XmlUtil.writeCDataTag(PROP_GUID, m_mc.getGUID(), bw);

        String sVersion = m_mc.getVersion();
        // Unlike writeZip, only null is checked here, so an empty version still produces an empty
        // Version tag.
        if (sVersion != null) {
            XmlUtil.writeCDataTag(PROP_VERSION, sVersion, bw);
        }

        vt = m_mc.getLocation();
        if (vt != null) {
            for (int i = 0; i < vt.size(); i++) {
                // Each list element is cast to String, so a non-String entry throws
                // ClassCastException.
                XmlUtil.writeCDataTag(PROP_LOCATION, (String) vt.elementAt(i), bw);
            }
        }

        // Output the gadgets used by the module
        vt = m_mc.getGadgetList();
        if (vt != null) {
            for (int i = 0; i < vt.size(); i++) {
                XmlUtil.writeCDataTag(PROP_GADGET, (String) vt.elementAt(i), bw);
            }
        }

        // Output the pages that use this module
        vt = m_mc.getPageList();
        if (vt != null) {
            for (int i = 0; i < vt.size(); i++) {
                XmlUtil.writeCDataTag(PROP_PAGE, (String) vt.elementAt(i), bw);
            }
        }

        // Output the themes that use this module
        vt = m_mc.getThemeList();
        if (vt != null) {
            for (int i = 0; i < vt.size(); i++) {
                XmlUtil.writeCDataTag(PROP_THEME, (String) vt.elementAt(i), bw);
            }
        }

        // Output the page sets that use this module
        vt = m_mc.getPageSetList();
        if (vt != null) {
            for (int i = 0; i < vt.size(); i++) {
                XmlUtil.writeCDataTag(PROP_PAGE_SET, (String) vt.elementAt(i), bw);
            }
        }

        // Output the child modules used by this module
        vt = m_mc.getChildModuleList();
        if (vt != null) {
            for (int i = 0; i < vt.size(); i++) {
                XmlUtil.writeCDataTag(PROP_CHILD_MODULE, (String) vt.elementAt(i), bw);
            }
        }

        // Output the Parent modules used by this module
        vt = m_mc.getParentModuleList();
        if (vt != null) {
            for (int i = 0; i < vt.size(); i++) {
                XmlUtil.writeCDataTag(PROP_PARENT_MODULE, (String) vt.elementAt(i), bw);
            }
        }

        XmlUtil.writeEndTag(PROP_MODULE, bw);
    }

    /**
     * Returns null instead of throwing when no ModuleConfig is held.
     */
    public String getGUID() {
        if (m_mc != null) {
            return m_mc.getGUID();
        }

        return null;
    }

}
