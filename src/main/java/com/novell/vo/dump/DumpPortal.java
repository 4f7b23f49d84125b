/*
 * Copies a portal object and everything it owns between three forms: a live directory, a zip
 * archive and an XML report. The directory constructor reads the portal's configuration, gadgets,
 * groups, pages, themes, page sets, communities and modules. It gathers the DNs these report into
 * a set, then reads those DNs as users, groups or containers. writeZip stores each item as a
 * numbered entry and ends with a P0.portal properties file holding the counts, which the zip
 * constructor uses to rebuild every entry name. writeObject recreates the objects in a directory
 * in a fixed order, and writeReport emits XML, with the public lookup methods serving the child
 * dump objects.
 */
package com.novell.vo.dump;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;
import com.novell.vo.authentication.PortalObjectAttribute;
import com.novell.vo.configManager.ConfigData;
import com.novell.vo.configManager.ConfigManager;
import com.novell.vo.configManager.ConfigSettings;
import com.novell.vo.configManager.GadgetAssignment;
import com.novell.vo.configManager.GadgetConfig;
import com.novell.vo.configManager.ObjectConfig;
import com.novell.vo.configManager.ObjectConfigRecord;
import com.novell.vo.configManager.PCO;
import com.novell.vo.configManager.Scheme;
import com.novell.vo.configManager.SettingValue;
import com.novell.vo.gadgetManager.XmlUtil;
import com.novell.vo.gadgets.html.HTMLGadget;
import com.novell.vo.gadgets.html.SetupEntry;
import com.novell.vo.gadgets.html.SetupEntryWrapper;
import com.novell.vo.gadgets.shortcut.ShortcutGadget;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class DumpPortal
{
    /**
     * Written into the NPSDumpVersion property of P0.portal and into every report. The load
     * constructor does not read it back, so changing it affects only newly written archives and
     * reports.
     */
    public static final String DUMP_VERSION  = "VO 1.6.2 (20060815)";

    /**
     * Entry names are the prefix P0, one of these suffixes, then a zero-based index: the third
     * gadget is P0-G2, the first user P0-U0, and the summary P0.portal. The load constructor
     * rebuilds the same names from the stored counts, so suffixes and numbering must match on both
     * sides.
     */
    private static final String FILE_EXT         = ".portal";
    private static final String FILE_EXT_PG      = "-PG";
    private static final String FILE_EXT_DG      = "-DG";
    private static final String FILE_EXT_PAGE    = "-PAGE";
    private static final String FILE_EXT_THEME   = "-THEME";
    private static final String FILE_EXT_PAGE_SET = "-PAGESET";
    private static final String FILE_EXT_COMMUNITY = "-COMMUNITY";
    private static final String FILE_EXT_MODULE  = "-MODULE";
    private static final String FILE_EXT_GADGET  = "-G";
    private static final String FILE_EXT_USER    = "-U";
    
    /**
     * Keys of the P0.portal properties file; several also serve as element names in the XML
     * report, so renaming one changes both formats and stops existing archives from loading those
     * values.
     */
    private static final String PROP_CREATETIME  = "CreateTime";
    private static final String PROP_DIRECTORY   = "Directory";
    private static final String PROP_TREENAME    = "TreeName";
    private static final String PROP_VENDORVERSION = "VendorVersion";
    private static final String PROP_NPSDUMPVERSION = "NPSDumpVersion";
    private static final String PROP_OBJECT      = "Object";
    private static final String PROP_GUID        = "GUID";
    private static final String PROP_NUMPORTALGROUPS = "NumPortalGroups";
    private static final String PROP_NUMDYNAMICGROUPS = "NumDynamicGroups";
    private static final String PROP_NUMGADGETS  = "NumGadgets";
    private static final String PROP_NUMUSERS    = "NumUsers";
    private static final String PROP_NUMRECORDS  = "NumRecords";
    private static final String PROP_NUMPAGES    = "NumPages";
    private static final String PROP_NUMTHEMES   = "NumThemes";
    private static final String PROP_NUMPAGESETS  = "NumPageSets";
    private static final String PROP_NUMCOMMUNITIES  = "NumCommunities";
    private static final String PROP_NUMMODULES  = "NumModules";
    private static final String PROP_VERSION     = "Version";
    private static final String PROP_COMMUNITYCONTAINER = "CommunityContainer";
    private static final String PROP_COMMUNITYSTORE = "CommunityStore";
    private static final String PROP_COMMUNITYCREATION = "CommunityCreation";
    private static final String PROP_EMAILSMTPSERVER = "EmailSMTPServer";
    private static final String PROP_PUBLICUSER  = "PublicUser";
    private static final String PROP_LOCATION    = "Location";
    private static final String PROP_CONTAINER   = "Container";
    private static final String PROP_ADMIN       = "Admin";
    
    /**
     * Root element name of the report; writeReport opens it before all other output and closes it
     * last.
     */
    private static final String PROP_PORTALREPORT = "PortalReport";

    /**
     * Bit flags tested as (options & FLAG) == FLAG and combined with |; for example OPTION_RW |
     * OPTION_ZIP_USERS is 0x09. RW and SS widen the user search in the directory constructor, and
     * PORTAL_ONLY stops the zip constructor right after the records.
     */
    public static final int    OPTION_RW         = 0x01;
    public static final int    OPTION_SS         = 0x02;
    public static final int    OPTION_PORTAL_ONLY = 0x04;
    /**
     * writeZip also sets this bit itself when more than 1000 users are held, and the widened value
     * is then handed to every DumpUser.writeZip in that call.
     */
    public static final int    OPTION_ZIP_USERS  = 0x08;//split up Users dump into smaller zip entries

    /**
     * DN of the portal object: base for its configuration reads, parent passed to each child's
     * writeObject, and the Object value in P0.portal.
     */
    private String       m_sObject       = null;
    /**
     * Child lists keep the order in which items were read; a list position becomes the entry index
     * in the archive and the 1-based progress number passed to writeObject and writeReport.
     */
    private Vector       m_vGadgets      = null;
    private Vector       m_vUsers        = null;
    private Vector       m_vPGroups      = null;
    private Vector       m_vDGroups      = null;
    /**
     * Portal configuration records; writeZip counts and writes them, and writeObject replaces the
     * directory's bhConfig values with them, both only when this is non-null.
     */
    private ObjectConfig m_oc            = null;
    /**
     * DNs still to be read as users, groups or containers. Each DN is both key and value, so a DN
     * reported twice is read once, while DNs differing only in case count as two. Only the
     * directory constructor fills it.
     */
    private Hashtable    m_htUsers       = null;
    /**
     * GUID to page, theme, page set, community or module object, filled only by the directory
     * constructor for lookupGUID; it stays null after loading from a zip.
     */
    private Hashtable    m_htGUIDs       = null;
    private String       m_sTreeName     = null;
    private String       m_sVendorVersion = null;
    private String       m_sDirectory    = null;
    /**
     * Creation time, formatted at the end of the directory constructor or read back from
     * CreateTime on load; written only when non-null.
     */
    private String       m_sDate         = null;
    private Vector       m_vPages        = null;
    private Vector       m_vThemes       = null;
    private Vector       m_vPageSets     = null;
    private Vector       m_vCommunities  = null;

    /**
     * DNs of portal administrators: read from the directory, stored as the Admin list in
     * P0.portal, and granted again by writeObject.
     */
    private Vector       m_vAdmins       = null;
    private Vector       m_vModules      = null;
    
    /**
     * Holds the portal's own settings, GUID, containers and public user; its GUID is passed to
     * every child object on each path.
     */
    private PCO          m_pco           = null;
    
    /**
     * Object type per DN, static so that every instance and the static getCachedObjectType share
     * it; it is never cleared, so a type read once is reused for the rest of the run.
     */
    private static Hashtable m_htObjectTypes  = null;
    /**
     * Gadget class per gadget DN, built lazily by getCachedGadgetClass for this instance only.
     */
    private Hashtable    m_htGadgetClasses = null;
    /**
     * Static record counter: writeZip sets it to 0 at its start and logs it at its end, so the
     * logged total is the number of addRecord calls made while children and records were written.
     */
    private static int   m_iTotalRecords  = 0;

    /**
     * Tag passed as the first argument of every DumpLog call from this class.
     */
    private static final String DT               = "DumpPortal";

    
    /**
     * Directory-side constructor: reads everything into memory in a fixed order. Gadgets, pages,
     * themes, page sets and communities must be read before the user loop, because each adds the
     * DNs it reports to m_htUsers. Apart from the user search, a PortalDirectoryException from any
     * step ends construction.
     */
    public DumpPortal(PortalConnection conn, String sObject, int options)
    throws PortalDirectoryException
    {
        int             i, iC, iT;
        Vector          vGadgets;
        DumpGadget      dg;
        String          sTemp, sUserDN;
        StringBuffer    sbTemp  = null;
        String          sFilter = null;
        Vector          vSearch = null;
        Vector          vDGs    = null;
        DumpPortalGroup pg      = null;
        DumpDynamicGroup dGrp   = null;
        DumpUser        dUser   = null;
        DumpPage        dPage   = null;
        DumpTheme       dTheme  = null;
        DumpPageSet     dPageSet= null;
        DumpCommunity   dCommunity = null;

        DumpModule      dModule = null;
        
        // Created first because addPortalGUID writes into it without a null check during the page,
        // theme, page set, community and module loops.
        m_htGUIDs = new Hashtable();
        
        m_sObject = sObject;
        
        m_sDirectory = conn.getProperties().getProperty("Directory");
        
        // Both attributes are read with an empty DN rather than the portal DN; either may come
        // back null and is then left out of P0.portal and the report.
        m_sTreeName = conn.readStringAttribute("", "directoryTreeName");
        m_sVendorVersion = conn.readStringAttribute("", "vendorVersion");

        // The PCO must be built and its groups, schemes and modules read first: every DN list
        // walked below comes from it, and its GUID is passed to each child.
        m_pco = new PCO(conn, m_sObject);
        
        m_pco.readPortalGroups(conn);
        m_pco.readPortalSchemes(conn);//store 'portal' schemes
        m_pco.readModules(conn);
        //
        // get portal configuration
        //
        m_oc = new ObjectConfig(null, m_sObject, "bhConfig");
        // Reads the portal's own bhConfig records; these are the records DumpRecord.writeZip
        // stores and writeObject writes back to the directory.
        m_oc.read(conn);
        
        //read admin list
        m_vAdmins = PCO.getAdminList(conn, m_sObject);
        
        dGrp = null;
        
        // m_htUsers must exist before the gadget loop, because addPortalUsers writes to it
        // directly.
        m_vGadgets = new Vector();
        m_htUsers  = new Hashtable();
        
        vGadgets = null;
        vDGs     = null;
        vSearch  = null;
        
        // Each gadget is logged with its 1-based position and total, e.g. (1/12) for the first of
        // twelve; the DNs its DumpGadget reports are merged into m_htUsers.
        vGadgets = m_pco.getGadgetDNList();
        if (vGadgets != null)
        {
            iC = vGadgets.size();
            for (i=0; i<iC; i++)
            {
                sTemp = (String)vGadgets.elementAt(i);
                sbTemp = new StringBuffer();
                sbTemp.append("  Reading gadget information: [");
                sbTemp.append(sTemp);
                sbTemp.append("]");
                sbTemp.append(" (");
                sbTemp.append(Integer.toString(i+1));
                sbTemp.append("/");
                sbTemp.append(Integer.toString(iC));
                sbTemp.append(")");
                DumpLog.log(DT, sbTemp.toString());
                
                dg = new DumpGadget(conn, sTemp, m_pco.getGUID());
                m_vGadgets.addElement(dg);
                
                addPortalUsers(dg.getUsers());
            }
        }
        
        vSearch = null;
        // Builds an LDAP OR filter of presence tests. With options 0 it is (|(bhConfig=*)); with
        // OPTION_RW | OPTION_SS (3) it becomes
        // (|(bhConfig=*)(bhConfigRW=*)(bhConfigSecretStore=*)), so any entry holding one of the
        // attributes matches.
        sbTemp = new StringBuffer();
        sbTemp.append("(|");
        //always search for anyone who has portal configuration;
        //add the RW / SS configuration based on the options
        sbTemp.append("(");
        sbTemp.append("bhConfig");
        sbTemp.append("=*)");
        if ((options & OPTION_RW) == OPTION_RW || (options & OPTION_SS) == OPTION_SS)
        {
            if ((options & OPTION_RW) == OPTION_RW)
            {
                sbTemp.append("(");
                sbTemp.append("bhConfigRW");
                sbTemp.append("=*)");
            }
            if ((options & OPTION_SS) == OPTION_SS)
            {
                sbTemp.append("(");
                sbTemp.append("bhConfigSecretStore");
                sbTemp.append("=*)");
            }
            	
        }
        sbTemp.append(")");
        sFilter = sbTemp.toString();
        
        // If the search throws, the error is logged. The dump then continues with only the users
        // already gathered from gadgets, and later objects add theirs.
        try
        {
            DumpLog.log();
            DumpLog.log(DT, "  Searching for users with extended portal information");
            // The search starts at an empty base; the DNs it returns join m_htUsers next to those
            // from gadgets, and addPortalUsers drops those already present.
            vSearch = conn.searchDirectory("", sFilter, true);
            addPortalUsers(vSearch);
            DumpLog.log(DT, "  Finished searching");
            DumpLog.log();
        }
        catch (PortalDirectoryException e)
        {
            DumpLog.log(DT, "  Error searching for users with extended portal information");
            DumpLog.log(DT, e);
        }
        
        vDGs = null;
        sTemp = null;
        sbTemp = null;
        
        // Group DNs are sorted by their cached type, compared ignoring case: bhPortalGroup entries
        // become DumpPortalGroup, dynamicGroup entries DumpDynamicGroup, and a null or other type
        // is only logged. A lookup exception is not caught here and ends the constructor. No group
        // adds DNs to m_htUsers.
        vDGs = m_pco.getGroupDNList();
        m_vPGroups = new Vector();
        m_vDGroups = new Vector();
        if (vDGs != null)
        {
            iC = vDGs.size();
            for (i=0; i<iC; i++)
            {
                sUserDN = (String)vDGs.elementAt(i);
                sTemp = getCachedObjectType(conn, sUserDN);
                if (sTemp == null)
                	DumpLog.log(DT, "Unable to read object type: " + sUserDN);
                else if (sTemp.equalsIgnoreCase("bhPortalGroup"))
                {
                    //process portal group
                    sbTemp = new StringBuffer();
                    sbTemp.append("  Reading portal group information: [");
                    sbTemp.append(sUserDN);
                    sbTemp.append("]");
                    sbTemp.append(" (");
                    sbTemp.append(Integer.toString(i+1));
                    sbTemp.append("/");
                    sbTemp.append(Integer.toString(iC));
                    sbTemp.append(")");
                    DumpLog.log(DT, sbTemp.toString());
                    pg = new DumpPortalGroup(conn, sUserDN, m_pco.getGUID());
                    m_vPGroups.addElement(pg);
                }
                else if (sTemp.equalsIgnoreCase("dynamicGroup"))
                {
                    sbTemp = new StringBuffer();
                    sbTemp.append("  Reading dynamic group information: [");
                    sbTemp.append(sUserDN);
                    sbTemp.append("]");
                    sbTemp.append(" (");
                    sbTemp.append(Integer.toString(i+1));
                    sbTemp.append("/");
                    sbTemp.append(Integer.toString(iC));
                    sbTemp.append(")");
                    DumpLog.log(DT, sbTemp.toString());
                    //process dynamic group
                    dGrp = new DumpDynamicGroup(conn, sUserDN, m_pco.getGUID());
                    m_vDGroups.addElement(dGrp);
                }
                else
                {
                	DumpLog.log(DT, "Unknown object type: " + sUserDN + "[" + sTemp + "]");
                }
            }
        }
        
        dPage = null;
        sTemp = null;
        sbTemp = null;
        
        // Each page is cached by GUID so lookupGUID finds it during the report, and its DNs join
        // m_htUsers; addPortalGUID skips a null GUID.
        vDGs = m_pco.getPageDNList();
        m_vPages = new Vector();
        if (vDGs != null)
        {
            iC = vDGs.size();
            for (i=0; i<iC; i++)
            {
                sUserDN = (String)vDGs.elementAt(i);
                sbTemp = new StringBuffer();
                sbTemp.append("  Reading page information: [");
                sbTemp.append(sUserDN);
                sbTemp.append("]");
                sbTemp.append(" (");
                sbTemp.append(Integer.toString(i+1));
                sbTemp.append("/");
                sbTemp.append(Integer.toString(iC));
                sbTemp.append(")");
                DumpLog.log(DT, sbTemp.toString());
                dPage = new DumpPage(conn, sUserDN, m_pco.getGUID());
                m_vPages.addElement(dPage);
                
                //add page's GUID and object to cache for quick look up by report
                addPortalGUID(dPage.getGUID(), dPage);
                //add page's users
                addPortalUsers(dPage.getUsers());
            }
        }
        
        dUser = null;
        sTemp = null;
        sbTemp = null;
        
        vDGs = null;
        // Themes follow the page pattern: each is cached by GUID and the DNs it reports join the
        // user set.
        vDGs = m_pco.getThemeDNList();
        m_vThemes = new Vector();
        if (vDGs != null)
        {
            iC = vDGs.size();
            for (i=0; i<iC; i++)
            {
                sUserDN = (String)vDGs.elementAt(i);
                sbTemp = new StringBuffer();
                sbTemp.append("  Reading theme information: [");
                sbTemp.append(sUserDN);
                sbTemp.append("]");
                sbTemp.append(" (");
                sbTemp.append(Integer.toString(i+1));
                sbTemp.append("/");
                sbTemp.append(Integer.toString(iC));
                sbTemp.append(")");
                DumpLog.log(DT, sbTemp.toString());
                dTheme = new DumpTheme(conn, sUserDN, m_pco.getGUID());
                m_vThemes.addElement(dTheme);
                
                //add theme's GUID and object to cache for quick look up by report
                addPortalGUID(dTheme.getGUID(), dTheme);
                //add theme's users
                addPortalUsers(dTheme.getUsers());
            }
        }
        
        //pagesets
        dUser = null;
        sTemp = null;
        sbTemp = null;
        
        vDGs = null;
        // Page sets follow the same pattern, cached by GUID with their DNs added to the user set.
        vDGs = m_pco.getPageSetDNList();
        m_vPageSets = new Vector();
        if (vDGs != null)
        {
            iC = vDGs.size();
            for (i=0; i<iC; i++)
            {
                sUserDN = (String)vDGs.elementAt(i);
                sbTemp = new StringBuffer();
                sbTemp.append("  Reading page set information: [");
                sbTemp.append(sUserDN);
                sbTemp.append("]");
                sbTemp.append(" (");
                sbTemp.append(Integer.toString(i+1));
                sbTemp.append("/");
                sbTemp.append(Integer.toString(iC));
                sbTemp.append(")");
                DumpLog.log(DT, sbTemp.toString());
                dPageSet = new DumpPageSet(conn, sUserDN, m_pco.getGUID());
                m_vPageSets.addElement(dPageSet);
                
                //add page set's GUID and object to cache for quick look up by report
                addPortalGUID(dPageSet.getGUID(), dPageSet);
                //add page set's users
                addPortalUsers(dPageSet.getUsers());
            }
        }
        
        //communities
        vDGs = null;
        // Communities follow the same pattern, cached by GUID with their DNs added to the user
        // set.
        vDGs = m_pco.getCommunityDNList();
        m_vCommunities = new Vector();
        if (vDGs != null)
        {
            iC = vDGs.size();
            for (i=0; i<iC; i++)
            {
                sUserDN = (String)vDGs.elementAt(i);
                sbTemp = new StringBuffer();
                sbTemp.append("  Reading community information: [");
                sbTemp.append(sUserDN);
                sbTemp.append("]");
                sbTemp.append(" (");
                sbTemp.append(Integer.toString(i+1));
                sbTemp.append("/");
                sbTemp.append(Integer.toString(iC));
                sbTemp.append(")");
                DumpLog.log(DT, sbTemp.toString());
                dCommunity = new DumpCommunity(conn, sUserDN, m_pco.getGUID());
                m_vCommunities.addElement(dCommunity);
                
                //add community's GUID and object to cache for quick look up by report
                addPortalGUID(dCommunity.getGUID(), dCommunity);
                //add community's users
                addPortalUsers(dCommunity.getUsers());
            }
        }
        
        //modules
        vDGs = null;
        // Modules are cached by GUID but, unlike the other kinds, add no DNs to m_htUsers.
        vDGs = m_pco.getModuleDNList();
        m_vModules = new Vector();
        if (vDGs != null)
        {
            iC = vDGs.size();
            for (i=0; i<iC; i++)
            {
                sUserDN = (String)vDGs.elementAt(i);
                sbTemp = new StringBuffer();
                sbTemp.append("  Reading module information: [");
                sbTemp.append(sUserDN);
                sbTemp.append("]");
                sbTemp.append(" (");
                sbTemp.append(Integer.toString(i+1));
                sbTemp.append("/");
                sbTemp.append(Integer.toString(iC));
                sbTemp.append(")");
                DumpLog.log(DT, sbTemp.toString());
                dModule = new DumpModule(conn, sUserDN, m_pco.getGUID());
                m_vModules.addElement(dModule);
                
                //add module's GUID and object to cache for quick look up by report
                addPortalGUID(dModule.getGUID(), dModule);
            }
        }
        
        dUser = null;
        sTemp = null;
        sbTemp = null;
        
        DumpLog.log(DT, "begin read user info");

        m_vUsers = new Vector();
        // iC is the size of the DN set and iT counts every DN enumerated, skipped ones included,
        // so progress reads like (5/40) even when some are not read. Hashtable enumeration order
        // is unspecified, so users are read, and later numbered P0-U0, P0-U1 and so on, in no
        // fixed order.
        iC = m_htUsers.size();
        iT = 0;
        Enumeration en = m_htUsers.elements();
        while (en.hasMoreElements())
        {
        	iT++;
        	sUserDN = (String)en.nextElement();
        	// The type lookup can throw; that exception is not caught and aborts the whole dump.
        	// Unlike the group loop, the portal-type comparisons that follow are exact and
        	// case-sensitive.
        	sTemp = getCachedObjectType(conn, sUserDN);
        	// A null type is logged and skipped, as in the group loop.
        	if (sTemp == null)
        		DumpLog.log(DT, "Unable to read object type: " + sUserDN);
        	//skip portal-owned object types; only users, groups and containers are read here
        	else if (sTemp.equals("bhPortal") == false
        			&& sTemp.equals("bhGadget") == false
        			&& sTemp.equals("bhPortalGroup") == false
        			&& sTemp.equals("dynamicGroup") == false
        			&& sTemp.equals("bhPage") == false
        			&& sTemp.equals("bhTheme") == false
        			&& sTemp.equals("bhPageSet") == false
        			&& sTemp.equals("bhCommunity") == false
        			&& sTemp.equals("bhModule") == false
        			)
        		{
        			// The log line names the object's type, e.g. Reading inetOrgPerson
        			// information: [dn] (3/40).
        			sbTemp = new StringBuffer();
        			sbTemp.append("  Reading ");
        			sbTemp.append(sTemp);
        			sbTemp.append(" information: [");
        			sbTemp.append(sUserDN);
        			sbTemp.append("]");
        			sbTemp.append(" (");
        			sbTemp.append(Integer.toString(iT));
        			sbTemp.append("/");
        			sbTemp.append(Integer.toString(iC));
        			sbTemp.append(")");
        			DumpLog.log(DT, sbTemp.toString());
        			// Options pass through unchanged. validateGUIDLists receives this instance,
        			// and only users whose hasData is true are kept, so NumUsers can be smaller
        			// than the DN set.
        			dUser = new DumpUser(conn, sUserDN, sTemp, m_pco.getGUID(), options);

        			dUser.validateGUIDLists(this);

        			if (dUser.hasData()) {
        				m_vUsers.addElement(dUser);
        			}
        			
        		}
        }
        
        DumpLog.log(DT, "end read user info; dumpUser count: " + m_vUsers.size());
        
        sTemp = null;
        sbTemp = null;
        
        dg        = null;
        vGadgets  = null;
        vSearch   = null;
        vDGs      = null;
        pg        = null;
        dUser     = null;
        dGrp      = null;
        dPage     = null;
        dTheme    = null;
        dPageSet  = null;
        dCommunity = null;
        dModule   = null;
        
        // The timestamp is taken after all reading, so it marks the end of the directory pass; the
        // pattern gives year.month.day hours:minutes:seconds and the default time zone's short
        // name.
        SimpleDateFormat sdfDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss zzz");
        m_sDate = sdfDateFormat.format(new Date());
    }	


    //-------------------------------------------------------
    // writeZip()
    //
    // called during Dump process
    //
    public void writeZip(ZipOutputStream zosZip, int iOptions)
    throws IOException
    {
        // Every entry in this call uses prefix P0. The children are written first, and the
        // P0.portal summary follows with their counts, which the zip constructor needs to rebuild
        // each entry name.
        String           sPrefix      = "P0";
        String           sFile        = null;
        int              i;                      // loop counter
        int              iS           = 0;       // object index, used for file naming
        int              iGC          = 0;       // gadget count
        int              iUC          = 0;       // user count
        int              iPGC         = 0;       // portal group count
        int              iDGC         = 0;       // dynamic group count
        int              iRC          = 0;       // record count
        int              iPageCount   = 0;
        int              iThemeCount  = 0;
        int              iPageSetCount = 0;
        int              iCommunityCount = 0;
        int              iModuleCount = 0;
        
        Enumeration      en           = null;
        DumpGadget       dGadget      = null;
        DumpUser         dUser        = null;
        StringBuffer     sbTemp       = null;
        DumpPortalGroup  dPortalGroup = null;
        DumpDynamicGroup dDynamicGroup = null;
        DumpPage         dPage        = null;
        DumpTheme        dTheme       = null;
        DumpPageSet      dPageSet     = null;
        DumpCommunity    dCommunity   = null;
        DumpModule       dModule      = null;

        // Reset before any child writes, so the final log line counts only the addRecord calls
        // made during this call.
        m_iTotalRecords = 0;
        
        //
        // write portal groups first (i.e., before users)
        //
        sFile = null;
        sbTemp = null;
        i = 0;
        // Portal groups number with i and dynamic groups restart it at 0, giving P0-PG0... and
        // P0-DG0...; each child gets that base name and writes its own entries into the open
        // stream.
        en = m_vPGroups.elements();
        while (en.hasMoreElements())
        {
            dPortalGroup = (DumpPortalGroup)en.nextElement();
            // write out this group
            sbTemp = new StringBuffer(sPrefix);
            sbTemp.append(FILE_EXT_PG);
            sbTemp.append(Integer.toString(i++));
            dPortalGroup.writeZip(zosZip, sbTemp.toString());
        }
        iPGC = m_vPGroups.size();
        
        //dynamic groups
        sFile = null;
        sbTemp = null;
        i = 0;
        en = m_vDGroups.elements();
        while (en.hasMoreElements())
        {
            dDynamicGroup = (DumpDynamicGroup)en.nextElement();
            // write out this group
            sbTemp = new StringBuffer(sPrefix);
            sbTemp.append(FILE_EXT_DG);
            sbTemp.append(Integer.toString(i++));
            dDynamicGroup.writeZip(zosZip, sbTemp.toString());	
        }
        iDGC = m_vDGroups.size();
        
        //dump pages
        dPage = null;
        sbTemp = null;
        i = 0;
        // Pages number with iS, still 0 at this point; every later kind resets iS before its loop,
        // so each kind counts from 0 on its own, e.g. P0-PAGE0 and P0-THEME0 coexist.
        for (i=0; i<m_vPages.size(); i++)
        {
            dPage = (DumpPage)m_vPages.elementAt(i);
            // write out this page
            sbTemp = new StringBuffer(sPrefix);
            sbTemp.append(FILE_EXT_PAGE);
            sbTemp.append(Integer.toString(iS++));
            dPage.writeZip(zosZip, sbTemp.toString());
        }
        iPageCount = m_vPages.size();
        
        //dump themes
        dTheme = null;
        sbTemp = null;
        iS = 0;
        for (i=0; i<m_vThemes.size(); i++)
        {
            dTheme = (DumpTheme)m_vThemes.elementAt(i);
            // write out this theme
            sbTemp = new StringBuffer(sPrefix);
            sbTemp.append(FILE_EXT_THEME);
            sbTemp.append(Integer.toString(iS++));
            dTheme.writeZip(zosZip, sbTemp.toString());
        }
        iThemeCount = m_vThemes.size();
        
        //dump page sets
        dPageSet = null;
        sbTemp = null;
        iS = 0;
        for (i=0; i<m_vPageSets.size(); i++)
        {
            dPageSet = (DumpPageSet)m_vPageSets.elementAt(i);
            // write out this page set
            sbTemp = new StringBuffer(sPrefix);
            sbTemp.append(FILE_EXT_PAGE_SET);
            sbTemp.append(Integer.toString(iS++));
            dPageSet.writeZip(zosZip, sbTemp.toString());
        }
        iPageSetCount = m_vPageSets.size();
        
        //dump communities
        dCommunity = null;
        sbTemp = null;
        iS = 0;
        for (i=0; i<m_vCommunities.size(); i++)
        {
            dCommunity = (DumpCommunity)m_vCommunities.elementAt(i);
            // write out this community
            sbTemp = new StringBuffer(sPrefix);
            sbTemp.append(FILE_EXT_COMMUNITY);
            sbTemp.append(Integer.toString(iS++));
            dCommunity.writeZip(zosZip, sbTemp.toString());
        }
        iCommunityCount = m_vCommunities.size();
        
        // write out gadgets
        dGadget = null;
        sbTemp = null;
        iS = 0;
        en = m_vGadgets.elements();
        while (en.hasMoreElements())
        {
            dGadget = (DumpGadget)en.nextElement();
            // write out this gadget
            sbTemp = new StringBuffer(sPrefix);
            sbTemp.append(FILE_EXT_GADGET);
            sbTemp.append(Integer.toString(iS++));
            dGadget.writeZip(zosZip, sbTemp.toString());
        }
        iGC = m_vGadgets.size();
        
        //dump modules
        dModule = null;
        sbTemp = null;
        iS = 0;
        for (i=0; i<m_vModules.size(); i++)
        {
            dModule = (DumpModule)m_vModules.elementAt(i);
            // write out module
            sbTemp = new StringBuffer(sPrefix);
            sbTemp.append(FILE_EXT_MODULE);
            sbTemp.append(Integer.toString(iS++));
            dModule.writeZip(zosZip, sbTemp.toString());
        }
        iModuleCount = m_vModules.size();
        
        //auto-check if # users > 1K split up users dump
        if (m_vUsers.size() > 1000)
        	iOptions |= OPTION_ZIP_USERS;
        
        // users
        dUser = null;
        // iOptions may now carry OPTION_ZIP_USERS: with 1001 or more users a value of 0x01 becomes
        // 0x09. The change is local to this call and reaches each DumpUser.writeZip.
        sbTemp = null;
        iS = 0;
        en = m_vUsers.elements();
        while (en.hasMoreElements())
        {
            dUser = (DumpUser)en.nextElement();
            // write out this user
            sbTemp = new StringBuffer(sPrefix);
            sbTemp.append(FILE_EXT_USER);
            sbTemp.append(Integer.toString(iS++));
            dUser.writeZip(zosZip, sbTemp.toString(), iOptions);
        }
        iUC = m_vUsers.size();
        
        //
        // records
        //
        if (m_oc != null)
        {
            // NumRecords is the size of the record list that DumpRecord writes under the same
            // prefix; without a configuration it stays 0 and no records are written.
            iRC = m_oc.getRecords().size();
            DumpRecord.writeZip(zosZip, sPrefix, m_oc);
        }
        
        sbTemp = new StringBuffer();
        sbTemp.append("  Writing ");
        sbTemp.append(sPrefix);
        sbTemp.append(FILE_EXT);
        sbTemp.append(" file for: [");
        sbTemp.append(m_sObject);
        sbTemp.append("]");
        DumpLog.log(DT, sbTemp.toString());
        
        sFile = sPrefix + FILE_EXT;
        
        // The summary is a single entry named P0.portal. Properties.store writes escaped key=value
        // lines into it and leaves the stream open, and closeEntry ends the entry without closing
        // the zip stream, which stays with the caller.
        zosZip.putNextEntry(new ZipEntry(sFile));
        //
        // write out the 'portal' file
        //
        Properties props = new Properties();
        // Optional values are set only when non-null, because Properties rejects null; Object and
        // GUID are set unconditionally, so m_sObject and the PCO GUID must be non-null here.
        if (m_sDate != null)
            props.setProperty(PROP_CREATETIME, m_sDate);
        if (m_sDirectory != null)
            props.setProperty(PROP_DIRECTORY, m_sDirectory);
        if (m_sTreeName != null)
            props.setProperty(PROP_TREENAME, m_sTreeName);
        if (m_sVendorVersion != null)
            props.setProperty(PROP_VENDORVERSION, m_sVendorVersion);
            
        props.setProperty(PROP_NPSDUMPVERSION, DUMP_VERSION);
        
        props.setProperty(PROP_OBJECT, m_sObject);
        
        props.setProperty(PROP_GUID, m_pco.getGUID());
        
        // Counts are the list sizes, so each equals the number of entries its loop above produced
        // and the zip constructor opens exactly that many.
        props.setProperty(PROP_NUMPORTALGROUPS, Integer.toString(iPGC));
        props.setProperty(PROP_NUMDYNAMICGROUPS, Integer.toString(iDGC));
        
        props.setProperty(PROP_NUMGADGETS, Integer.toString(iGC));
        props.setProperty(PROP_NUMUSERS, Integer.toString(iUC));
        props.setProperty(PROP_NUMRECORDS, Integer.toString(iRC));
        
        props.setProperty(PROP_NUMPAGES, Integer.toString(iPageCount));
        props.setProperty(PROP_NUMTHEMES, Integer.toString(iThemeCount));
        props.setProperty(PROP_NUMPAGESETS, Integer.toString(iPageSetCount));
        props.setProperty(PROP_NUMCOMMUNITIES, Integer.toString(iCommunityCount));
        props.setProperty(PROP_NUMMODULES, Integer.toString(iModuleCount));
        
        String sProp = null;
        
        sProp = m_pco.getVersion();
        if (sProp != null)
            props.setProperty(PROP_VERSION, sProp);
            
        sProp = m_pco.getCommunityContainer();
        if (sProp != null)
            props.setProperty(PROP_COMMUNITYCONTAINER, sProp);
        
        // Only Community Store is stored here; the report also writes Community Creation and Email
        // SMTP Server from the same settings.
        sProp  = m_pco.getConfigSettings().getSingleSetting("Community Store");
        if (sProp != null)
            props.setProperty(PROP_COMMUNITYSTORE, sProp);
        
        // Multi-valued lists go through DumpUtil.outputPropList under a base key, and the zip
        // constructor reads them back with readPropList under the same key.
        DumpUtil.outputPropList(PROP_LOCATION, m_pco.getLocation(), props);
        
        DumpUtil.outputPropList(PROP_ADMIN, m_vAdmins, props);
        
        sProp = m_pco.getPublicUserName();
        if (sProp != null)
            props.setProperty(PROP_PUBLICUSER, sProp);
        
        DumpUtil.outputPropList(PROP_CONTAINER, m_pco.getPortalContainers(), props);
        
        // The properties are stored with no header comment.
        props.store(zosZip, null);
        zosZip.closeEntry();
        
        DumpLog.log();
        DumpLog.log(DT, "Total number of gadgets: " + iGC);
        DumpLog.log(DT, "Total number of users, groups, and containers: " + iUC);
        DumpLog.log(DT, "Total number of portal groups: " + iPGC);
        DumpLog.log(DT, "Total number of dynamic groups: " + iDGC);
        DumpLog.log(DT, "Total number of pages: " + iPageCount);
        DumpLog.log(DT, "Total number of themes: " + iThemeCount);
        DumpLog.log(DT, "Total number of page sets: " + iPageSetCount);
        DumpLog.log(DT, "Total number of communities: " + iCommunityCount);
        DumpLog.log(DT, "Total number of modules: " + iModuleCount);
        // Records are logged from the static counter, not from iRC, so this total can differ from
        // NumRecords.
        DumpLog.log(DT, "Total number of records: " + m_iTotalRecords);
        
        sFile = null;
        dGadget = null;
        dUser = null;
        sbTemp = null;
        en = null;
        props = null;
    }
    
    //-------------------------------------------------------
    // constructor DumpPortal()
    //
    // called during Load process
    //
    public DumpPortal(ZipFile zfZip, int iOptions)
    throws IOException
    {
        // Zip-side constructor: reads P0.portal first, because its counts say how many of each
        // numbered entry to open; a missing summary entry raises IOException naming the archive.
        String           sPrefix     = "P0";
        String           sPortalFile = null;
        String           sFile       = null;
        int              iGC         = 0;
        int              iUC         = 0;
        int              iPGC        = 0;
        int              iDGC        = 0;
        int              iRC         = 0;    // record count
        int              iPageCount  = 0;
        int              iThemeCount = 0;
        int              iPageSetCount = 0;
        int              iCommunityCount = 0;
        int              iModuleCount = 0;
        
        int              i;                  // loop counter
        
        ZipEntry         zePortal    = null;
        StringBuffer     sbTemp      = null;
        DumpPortalGroup  dPortalGroup = null;
        DumpDynamicGroup dDynamicGroup = null;
        DumpPage         dPage       = null;
        DumpTheme        dTheme      = null;
        DumpPageSet      dPageSet    = null;
        DumpCommunity    dCommunity  = null;
        DumpModule       dModule     = null;
        
        sPortalFile = null;
        dPortalGroup = null;
        dDynamicGroup = null;
        dPage = null;
        dTheme = null;
        dPageSet = null;
        dCommunity = null;
        dModule    = null;
        sbTemp = null;
        zePortal = null;
        
        //
        // read the '*.portal' file for this zip
        //
        sbTemp = new StringBuffer();
        sbTemp.append("  Reading file: [");
        sbTemp.append(sPrefix);
        sbTemp.append(FILE_EXT);
        sbTemp.append("]");
        DumpLog.log(DT, sbTemp.toString());
        
        sPortalFile = sPrefix + FILE_EXT;
        
        // getEntry returns null when no entry has this exact name, which the next check turns into
        // an IOException.
        zePortal = zfZip.getEntry(sPortalFile);
        
        if (zePortal == null)
        	throw new IOException("Unable to find file: [" + sPrefix + FILE_EXT + "] in " + zfZip.getName());
        
        // loadProperties reads the entry stream with Properties.load.
        Properties props = loadProperties(zfZip.getInputStream(zePortal));
        
        m_sDate = props.getProperty(PROP_CREATETIME);
        m_sDirectory = props.getProperty(PROP_DIRECTORY);
        m_sVendorVersion = props.getProperty(PROP_VENDORVERSION);
        m_sTreeName = props.getProperty(PROP_TREENAME);
        
        m_sObject = props.getProperty(PROP_OBJECT);
        // On this path the PCO is built from the DN alone and filled from the properties instead
        // of from a directory.
        m_pco = new PCO(m_sObject);
        
        String sProp = null;
        sProp = props.getProperty(PROP_GUID);
        m_pco.setGUID(sProp);
        
        // An absent count stays 0, so that kind is not read at all; a value that is not a decimal
        // integer makes Integer.parseInt throw NumberFormatException, which is not caught.
        sProp = props.getProperty(PROP_NUMRECORDS);
        if (sProp != null)
            iRC = Integer.parseInt(sProp);
        sProp = props.getProperty(PROP_NUMGADGETS);
        if (sProp != null)
            iGC = Integer.parseInt(sProp);
        sProp = props.getProperty(PROP_NUMUSERS);
        if (sProp != null)
            iUC = Integer.parseInt(sProp);
        sProp = props.getProperty(PROP_NUMPORTALGROUPS);
        if (sProp != null)
            iPGC = Integer.parseInt(sProp);
        sProp = props.getProperty(PROP_NUMDYNAMICGROUPS);
        if (sProp != null)
            iDGC = Integer.parseInt(sProp);
        
        sProp = props.getProperty(PROP_NUMPAGES);
        if (sProp != null)
            iPageCount = Integer.parseInt(sProp);
        sProp = props.getProperty(PROP_NUMTHEMES);
        if (sProp != null)
            iThemeCount = Integer.parseInt(sProp);
        sProp = props.getProperty(PROP_NUMPAGESETS);
        if (sProp != null)
            iPageSetCount = Integer.parseInt(sProp);
        sProp = props.getProperty(PROP_NUMCOMMUNITIES);
        if (sProp != null)
            iCommunityCount = Integer.parseInt(sProp);
        sProp = props.getProperty(PROP_NUMMODULES);
        if (sProp != null)
            iModuleCount = Integer.parseInt(sProp);
        
        // Missing keys reach the setters as null; m_htGUIDs and m_htUsers stay null on this path,
        // so lookupGUID finds nothing.
        m_pco.setVersion(props.getProperty(PROP_VERSION));
        m_pco.setCommunityContainer(props.getProperty(PROP_COMMUNITYCONTAINER));
        m_pco.setLocation(DumpUtil.readPropList(PROP_LOCATION, props));
        m_vAdmins = DumpUtil.readPropList(PROP_ADMIN, props);
        m_pco.setPublicUserName(props.getProperty(PROP_PUBLICUSER));
        m_pco.setPortalContainers(DumpUtil.readPropList(PROP_CONTAINER, props));
        
        props = null;
        sProp = null;
        sPortalFile = null;
        zePortal = null;
        
        //
        // read records
        //
        m_oc = DumpRecord.readZip(zfZip, m_sObject, m_pco.getGUID(), sPrefix, iRC);
        
        //
        // bail out now if only reading the 'portal' object
        //
        if ((iOptions & OPTION_PORTAL_ONLY) == OPTION_PORTAL_ONLY)
            return;
        
        //
        // read each gadget
        //
        m_vGadgets = new Vector();
        // Reached only without OPTION_PORTAL_ONLY. With that flag every child list stays null, so
        // writeObject, writeReport and the lookup methods that walk those lists must not be called
        // on such an instance.
        sFile = null;
        sbTemp = null;
        // Names are rebuilt exactly as writeZip built them: NumGadgets 3 opens P0-G0, P0-G1 and
        // P0-G2.
        for (i=0; i<iGC; i++)
        {
            // create the file name for this gadget
            sbTemp = new StringBuffer(sPrefix);
            sbTemp.append(FILE_EXT_GADGET);
            sbTemp.append(Integer.toString(i));
            sFile = sbTemp.toString();
            
            DumpGadget dg = new DumpGadget(zfZip, sFile, m_pco.getGUID());
            m_vGadgets.addElement(dg);
        }
        
        //
        // read each user
        //
        m_vUsers = new Vector();
        sFile = null;
        sbTemp = null;
        // Users are read before the groups here, the reverse of writeZip; the order only affects
        // list position, because each entry is opened by name.
        for (i=0; i<iUC; i++)
        {
            // create the file name for this user/group
            sbTemp = new StringBuffer(sPrefix);
            sbTemp.append(FILE_EXT_USER);
            sbTemp.append(Integer.toString(i));
            sFile = sbTemp.toString();
            
            DumpUser du = new DumpUser(zfZip, sFile, m_pco.getGUID(), iOptions);
            m_vUsers.addElement(du);
        }
        
        //
        // read portal groups
        //
        m_vPGroups = new Vector();
        sFile = null;
        sbTemp = null;
        for (i=0; i<iPGC; i++)
        {
            // create the file name for this group
            sbTemp = new StringBuffer(sPrefix);
            sbTemp.append(FILE_EXT_PG);
            sbTemp.append(Integer.toString(i));
            sFile = sbTemp.toString();
            
            dPortalGroup = new DumpPortalGroup(zfZip, sFile, m_pco.getGUID());
            m_vPGroups.addElement(dPortalGroup);
        }
        
        //
        // read dynamic groups
        //
        m_vDGroups = new Vector();
        sFile = null;
        sbTemp = null;
        for (i=0; i<iDGC; i++)
        {
            // create the file name for this group
            sbTemp = new StringBuffer(sPrefix);
            sbTemp.append(FILE_EXT_DG);
            sbTemp.append(Integer.toString(i));
            sFile = sbTemp.toString();
            
            dDynamicGroup = new DumpDynamicGroup(zfZip, sFile, m_pco.getGUID());
            m_vDGroups.addElement(dDynamicGroup);
        }
        
        //
        // read pages
        //
        m_vPages = new Vector();
        sFile = null;
        sbTemp = null;
        for (i=0; i<iPageCount; i++)
        {
            // create the file name for this page
            sbTemp = new StringBuffer(sPrefix);
            sbTemp.append(FILE_EXT_PAGE);
            sbTemp.append(Integer.toString(i));
            sFile = sbTemp.toString();
            
            dPage = new DumpPage(zfZip, sFile, m_pco.getGUID());
            m_vPages.addElement(dPage);
        }
        
        //
        // read themes
        //
        m_vThemes = new Vector();
        sFile = null;
        sbTemp = null;
        for (i=0; i<iThemeCount; i++)
        {
            // create the file name for this theme
            sbTemp = new StringBuffer(sPrefix);
            sbTemp.append(FILE_EXT_THEME);
            sbTemp.append(Integer.toString(i));
            sFile = sbTemp.toString();
            
            dTheme = new DumpTheme(zfZip, sFile, m_pco.getGUID());
            m_vThemes.addElement(dTheme);
        }
        
        //
        // read page sets
        //
        m_vPageSets = new Vector();
        sFile = null;
        sbTemp = null;
        for (i=0; i<iPageSetCount; i++)
        {
            // create the file name for this page set
            sbTemp = new StringBuffer(sPrefix);
            sbTemp.append(FILE_EXT_PAGE_SET);
            sbTemp.append(Integer.toString(i));
            sFile = sbTemp.toString();
            
            dPageSet = new DumpPageSet(zfZip, sFile, m_pco.getGUID());
            m_vPageSets.addElement(dPageSet);
        }
        
        //
        // read communities
        //
        m_vCommunities = new Vector();
        sFile = null;
        sbTemp = null;
        for (i=0; i<iCommunityCount; i++)
        {
            // create the file name for this community
            sbTemp = new StringBuffer(sPrefix);
            sbTemp.append(FILE_EXT_COMMUNITY);
            sbTemp.append(Integer.toString(i));
            sFile = sbTemp.toString();
            
            dCommunity = new DumpCommunity(zfZip, sFile, m_pco.getGUID());
            m_vCommunities.addElement(dCommunity);
        }
        
        //
        // read modules
        //
        m_vModules = new Vector();
        sFile = null;
        sbTemp = null;
        // Modules are read last, numbered P0-MODULE0 upward.
        for (i=0; i<iModuleCount; i++)
        {
            sbTemp = new StringBuffer(sPrefix);
            sbTemp.append(FILE_EXT_MODULE);
            sbTemp.append(Integer.toString(i));
            sFile = sbTemp.toString();
            
            dModule = new DumpModule(zfZip, sFile, m_pco.getGUID());
            m_vModules.addElement(dModule);
        }
        
        sPrefix = null;
        sFile = null;
        sbTemp = null;
        dPortalGroup = null;
        dDynamicGroup = null;
        dPage = null;
        dTheme = null;
        dPageSet = null;
        dCommunity = null;
        dModule = null;
    }	

    //-------------------------------------------------------
    // writeObject()
    //
    // create the portal object and include all detail in it
    //
    public void writeObject(PortalConnection conn, String sPassword, int iOptions)
    throws PortalDirectoryException
    {
        // Recreates the portal in the directory behind conn. Objects it depends on (public user,
        // community container, portal containers) are checked and created first, then the portal
        // object, its records and admins, then the children in a fixed order. Each child failure
        // is logged and the loop goes on, so one bad object does not stop the rest.
        int              i;
        boolean          bExists     = false;
        Vector           vAttrVals   = null;
        Vector           containers  = null;
        DumpUser         dUser       = null;
        DumpPortalGroup  dPortalGroup = null;
        DumpDynamicGroup dDynamicGroup = null;
        Vector           vSurname    = null;
        DumpGadget       dGadget     = null;
        DumpPage         dPage       = null;
        DumpTheme        dTheme      = null;
        DumpPageSet      dPageSet    = null;
        DumpCommunity    dCommunity  = null;
        DumpModule       dModule     = null;
        
        //load the portal's config settings from its first record
        if (m_oc != null)
        {
            // Config settings are rebuilt from the first record of record set 0; the public
            // password check below reads them, so this runs first. With no such record the PCO
            // keeps the settings it already had.
            Vector vSettings = m_oc.getRecords(0);
            if (vSettings != null && vSettings.size() > 0)
            {
                ObjectConfigRecord ocr = (ObjectConfigRecord)vSettings.elementAt(0);
                ConfigSettings cs = new ConfigSettings(ocr);
                cs.readSettings();
                m_pco.setConfigSettings(cs);
            }
        }
        
        String sPublicUser = m_pco.getPublicUserName();
        if (sPublicUser != null)
        {
            //does this user exist in the tree
            DumpLog.log(DT, "  Verifying public user: [" + sPublicUser + "]");
            try
            {
                // getCachedObjectType is used as an existence test: an exception means the DN is
                // missing, and the user is then created as an inetOrgPerson with a fixed surname.
                // A null type without an exception counts as existing.
                getCachedObjectType(conn, sPublicUser);
            }
            catch (PortalDirectoryException e)
            {
                vAttrVals = new Vector();
                vSurname = new Vector();
                vSurname.add("NPS Public User");
                vAttrVals.add(new PortalObjectAttribute("sn", 1, vSurname));
                try
                {
                    conn.createObject(sPublicUser, "inetOrgPerson", vAttrVals);
                    DumpLog.log(DT, "    Created public user.");
                }
                catch (PortalDirectoryException e2)
                {
                    DumpLog.log(DT, "  Error creating public user:");
                    DumpLog.log(DT, e2.getLocalizedMessage());
                }
            }
            
            // bPass records whether a PublicPassword setting exists at all, so the warning below
            // fires when settings are absent or hold no such value. When verification fails or
            // throws, the stored password is written with setPassword; errors here are logged,
            // never rethrown.
            boolean bPass = false;
            boolean bPasswordVerified = false;
            String  sPublicPassword = null;
            ConfigSettings cs = m_pco.getConfigSettings();
            if (cs != null)
            {
                bPasswordVerified = false;
                sPublicPassword = cs.getSingleSetting("PublicPassword");
                if (sPublicPassword != null)
                {
                    bPass = true;
                    try
                    {
                        bPasswordVerified = conn.verifyPassword(sPublicUser, sPublicPassword);
                    }
                    catch (PortalDirectoryException e)
                    {
                        DumpLog.log(DT, "  Error verifying public user password:");
                        DumpLog.log(DT, e.getLocalizedMessage());
                    }
                    if (bPasswordVerified == false)
                    {
                        try
                        {
                            conn.setPassword(sPublicUser, null, sPublicPassword);
                            DumpLog.log(DT, "    Public user password reset.");
                        }
                        catch (PortalDirectoryException e3)
                        {
                            DumpLog.log(DT, "  Error setting public user password:");
                            DumpLog.log(DT, e3.getLocalizedMessage());
                        }
                    }
                    else
                        DumpLog.log(DT, "    Public user password is verified.");
                }
            }
            if (bPass == false)
                DumpLog.log(DT, "    Warning: No public user password is set!");
            
        }
        else
            DumpLog.log(DT, "    Warning: No public user set!");
            
        String sContainer = m_pco.getCommunityContainer();
        if (sContainer != null)
        {
            // Same existence test; a missing community container is created as an
            // organizationalUnit with no extra attributes, and a failure is only logged.
            DumpLog.log(DT, "  Verifying community container: [" + sContainer + "]");
            try
            {
                getCachedObjectType(conn, sContainer);
                DumpLog.log(DT, "    Community container verified.");
            }
            catch (PortalDirectoryException e)
            {
                //doesn't exist, create it
                try
                {
                    conn.createObject(sContainer, "organizationalUnit", null);
                    DumpLog.log(DT, "    Created community container.");
                }
                catch (PortalDirectoryException e2)
                {
                    DumpLog.log(DT, "  Error creating community container:");
                    DumpLog.log(DT, e2.getLocalizedMessage());
                }
            }
        }
        
        //we may need to change the portal containers, depending on the existence of each container to which it points
        containers = m_pco.getPortalContainers();
        if (containers != null)
        {
            // Containers that fail the existence test are dropped. For [A, B, C] with B missing
            // the PCO gets [A, C]; when all exist the original list is kept, and when none exist
            // it becomes empty.
            Vector vNewList = new Vector();
            String sTemp = null;
            boolean bFix = false;
            for (i=0; i<containers.size(); i++)
            {
                sTemp = (String)containers.elementAt(i);
                try
                {
                    getCachedObjectType(conn, sTemp);
                    vNewList.add(sTemp);
                }
                catch (PortalDirectoryException e)
                {
                    bFix = true;//at least one container changed
                    DumpLog.log(DT, "    Portal container does not exist: " + sTemp);
                    DumpLog.log(DT, e.getLocalizedMessage());
                }
            }
            if (bFix == true)
                m_pco.setPortalContainers(vNewList);
        }
        
        //-------------------------------------------------------
        //   portal object
        //
        //does it exist already?
        try
        {
            // An existing portal is updated in place through updateObject, whose exceptions
            // propagate out of writeObject; a missing one is created through the PCO with the
            // archive's data.
            getCachedObjectType(conn, m_sObject);
            bExists = true;
        }
        catch (PortalDirectoryException e)
        {
            bExists = false;
        }
        if (bExists == true)
            updateObject(conn, sPassword, iOptions);
        else
        {
            DumpLog.log(DT, "  Creating portal object: [" + m_sObject + "]");
            m_pco.createObject(conn, m_sObject,  sPassword);
        }
        
        if (m_oc != null)
        {
            // All current bhConfig values are removed before the records are written, so values
            // absent from the archive do not survive; a failure in either step is logged and the
            // load goes on with the admins.
            try
            {
                //remove old entries
                conn.removeStringAttribute(m_sObject, "bhConfig", null);
                //write out new records
                m_oc.writePortalRecords(conn);
            }
            catch (PortalDirectoryException e)
            {
                DumpLog.log(DT, "Unable to write portal records:");
                DumpLog.log(DT, e);
            }
        }
        
        //-------------------------------------------------------
        //
        // create admin assignments
        //
        
        if (m_vAdmins != null)
        {
            vAttrVals = null;
            String sDN = null;
            for (i=0; i<m_vAdmins.size(); i++)
            {
                sDN = (String)m_vAdmins.elementAt(i);
                try
                {
                    // Each admin DN is checked with an uncached type lookup; if it does not exist,
                    // the exception skips addAdminAccess and only a log line is written.
                    conn.getObjectType(sDN);//verifies 'user' exists
                    PCO.addAdminAccess(conn, m_sObject, sDN);
                }
                catch (PortalDirectoryException e)
                {
                    DumpLog.log(DT, "  Unable to add portal administrator user [" + sDN + "]");
                }
            }
            sDN = null;
        }
        
        // Re-read after the filtering above, so group rights are granted only on containers that
        // passed the existence test.
        containers = null;
        //recompute containers, in case they changed
        containers = m_pco.getPortalContainers();
        
        //-------------------------------------------------------
        //
        // create Portal Groups
        //
        
        dPortalGroup = null;
        // Children get a 1-based position and total for progress, e.g. 2 and 5. Portal groups also
        // pass the portal DN when granting container rights; dynamic groups pass only the
        // containers.
        i = 0;
        int iG = 0;
        iG = m_vPGroups.size();
        for (i=0; i<iG; i++)
        {
            dPortalGroup = (DumpPortalGroup)m_vPGroups.elementAt(i);
            try
            {
                dPortalGroup.writeObject(conn, m_sObject, i + 1, iG);
                dPortalGroup.grantContainerRights(conn, m_sObject, containers);
            }
            catch (PortalDirectoryException e)
            {
                DumpLog.log(DT, "Unable to write portal group:");
                DumpLog.log(DT, e);
            }
        }
        
        //dynamic groups
        dDynamicGroup = null;
        i = 0;
        iG = m_vDGroups.size();
        for (i=0; i<iG; i++)
        {
            dDynamicGroup = (DumpDynamicGroup)m_vDGroups.elementAt(i);
            try
            {
                dDynamicGroup.writeObject(conn, m_sObject, i + 1, iG);
                dDynamicGroup.grantContainerRights(conn, containers);
            }
            catch (PortalDirectoryException e)
            {
                DumpLog.log(DT, "Unable to write dynamic group:");
                DumpLog.log(DT, e);
            }
        }
        
        //modules
        dModule = null;
        // Modules are written before pages and gadgets, but linked only in the final loop, after
        // the gadgets have been written.
        iG = m_vModules.size();
        for (i=0; i<iG; i++)
        {
            dModule = (DumpModule)m_vModules.elementAt(i);
            try
            {
                dModule.writeObject(conn, m_sObject, i + 1, iG);
            }
            catch (PortalDirectoryException e)
            {
                DumpLog.log(DT, "Unable to write module:");
                DumpLog.log(DT, e);
            }
        }
        
        //pages
        dPage = null;
        iG = m_vPages.size();
        for (i=0; i<iG; i++)
        {
            dPage = (DumpPage)m_vPages.elementAt(i);
            try
            {
                dPage.writeObject(conn, m_sObject, i + 1, iG);
            }
            catch (PortalDirectoryException e)
            {
                DumpLog.log(DT, "Unable to write page:");
                DumpLog.log(DT, e);
            }
        }
        
        //themes
        dTheme = null;
        iG = m_vThemes.size();
        for (i=0; i<iG; i++)
        {
            dTheme = (DumpTheme)m_vThemes.elementAt(i);
            try
            {
                dTheme.writeObject(conn, m_sObject, i + 1, iG);
            }
            catch (PortalDirectoryException e)
            {
                DumpLog.log(DT, "Unable to write theme:");
                DumpLog.log(DT, e);
            }
        }
        
        //page sets
        dPageSet = null;
        iG = m_vPageSets.size();
        for (i=0; i<iG; i++)
        {
            dPageSet = (DumpPageSet)m_vPageSets.elementAt(i);
            try
            {
                dPageSet.writeObject(conn, m_sObject, i + 1, iG);
            }
            catch (PortalDirectoryException e)
            {
                DumpLog.log(DT, "Unable to write page set:");
                DumpLog.log(DT, e);
            }
        }
        
        //communities
        dCommunity = null;
        iG = m_vCommunities.size();
        for (i=0; i<iG; i++)
        {
            dCommunity = (DumpCommunity)m_vCommunities.elementAt(i);
            try
            {
                dCommunity.writeObject(conn, m_sObject, i + 1, iG);
            }
            catch (PortalDirectoryException e)
            {
                DumpLog.log(DT, "Unable to write community:");
                DumpLog.log(DT, e);
            }
        }
        
        dUser            = null;
        //
        // create User/Group objects
        //
        i = 0;
        // Users, groups and containers follow the portal-owned objects and receive the caller's
        // options.
        iG = m_vUsers.size();
        for (i=0; i<iG; i++)
        {
            try
            {
                // get the user object
                dUser = (DumpUser)m_vUsers.elementAt(i);
                
                dUser.writeObject(conn, m_sObject, iOptions, i + 1, iG);
            }
            catch (PortalDirectoryException e)
            {
                DumpLog.log(DT, "Unable to write object:");
                DumpLog.log(DT, e);
                continue;
            }
        }
        dUser = null;
        
        //
        // create gadgets
        //
        dGadget = null;
        i = 0;
        // Gadgets are written after users, each with its 1-based position and total.
        iG = m_vGadgets.size();
        //write the gadget objects
        for (i=0; i<iG; i++)
        {
            try
            {
                dGadget = (DumpGadget)m_vGadgets.elementAt(i);
    
                dGadget.writeObject(conn, m_sObject, i+1, iG);
            }
            catch (PortalDirectoryException e)
            {
                DumpLog.log(DT, "Unable to write gadget:");
                DumpLog.log(DT, e);
            }
        }
        dGadget = null;
        
        //modules: now link gadgets associated with them
        dModule = null;
        // Second pass over modules: linkObject runs after every gadget write has been attempted,
        // so links can point to gadgets created above.
        iG = m_vModules.size();
        for (i=0; i<iG; i++)
        {
            dModule = (DumpModule)m_vModules.elementAt(i);
            try
            {
                dModule.linkObject(conn, i + 1, iG);
            }
            catch (PortalDirectoryException e)
            {
                DumpLog.log(DT, "Unable to link module:");
                DumpLog.log(DT, e);
            }
        }
        
        sContainer     = null;
        containers     = null;
    }	
    
    //-------------------------------------------------------
    // updateObject()
    //
    // helper for updating object
    //
    private void updateObject(PortalConnection  conn,
                              String            sPassword,
                              int               iOptions)
    throws PortalDirectoryException
    {
        // Used only when the portal object already exists: rewrites bhObjectGUID with the GUID
        // string's bytes in the platform default charset, sets the password tied to that GUID,
        // then writes the PCO parameters. Any failure propagates, since writeObject does not catch
        // it.
        DumpLog.log(DT, "  Updating portal object: [" + m_sObject + "]");
        
        // set the GUID
        conn.writeByteArrayAttribute(m_sObject, "bhObjectGUID", m_pco.getGUID().getBytes());
        
        //
        // set password info
        //
        conn.setPassword(m_sObject, null, sPassword, m_pco.getGUID());
        
        //
        // set parameters
        //
        m_pco.writeParameters(conn);
    }
    
    //---------------------------------------------
    // writeReport()
    //
    public void writeReport(PortalConnection conn, BufferedWriter bwReport, int iOptions)
    throws PortalDirectoryException, IOException
    {
        // Writes one XML document: portal fields, then a gadget-config table handed to
        // ConfigManager, then reports for gadgets, portal groups, dynamic groups, pages, themes,
        // page sets, communities, modules and users, each receiving this instance. The caller owns
        // bwReport and must flush or close it.
        GadgetConfig     gc          = null;
        DumpUser         dUser       = null;
        DumpPortalGroup  dPG         = null;
        DumpDynamicGroup dDG         = null;
        DumpPage         dPage       = null;
        DumpTheme        dTheme      = null;
        DumpPageSet      dPageSet    = null;
        DumpCommunity    dCommunity  = null;
        DumpModule       dModule     = null;
        DumpGadget       dGadget     = null;
        ShortcutGadget   shortcutGadget = null;
        HTMLGadget       htmlGadget  = null;
        
        dPageSet = null;
        dModule = null;
        dGadget = null;
        shortcutGadget = null;
        htmlGadget = null;
        
        int              i;
        
        htmlGadget   = new HTMLGadget();
        shortcutGadget = new ShortcutGadget();
        
        //write XML header
        bwReport.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        XmlUtil.writeStartTag(PROP_PORTALREPORT, bwReport);
        //write dump info
        if (m_sDate != null)
            XmlUtil.writeCDataTag(PROP_CREATETIME, m_sDate, bwReport);
        if (m_sDirectory != null)
            XmlUtil.writeCDataTag(PROP_DIRECTORY, m_sDirectory, bwReport);
        if (m_sVendorVersion != null)
            XmlUtil.writeCDataTag(PROP_VENDORVERSION, m_sVendorVersion, bwReport);
        if (m_sTreeName != null)
            XmlUtil.writeCDataTag(PROP_TREENAME, m_sTreeName, bwReport);
        // The dump version and portal DN are always written; the other dump fields only when
        // present.
        XmlUtil.writeCDataTag(PROP_NPSDUMPVERSION, DUMP_VERSION, bwReport);

        XmlUtil.writeCDataTag("DN", m_sObject, bwReport);
        
        String sTemp = null;
        sTemp = m_pco.getVersion();
        if (sTemp != null)
            XmlUtil.writeCDataTag(PROP_VERSION, sTemp, bwReport);
        sTemp = m_pco.getGUID();
        if (sTemp != null)
            XmlUtil.writeCDataTag(PROP_GUID, sTemp, bwReport);
        sTemp = m_pco.getCommunityContainer();
        if (sTemp != null)
            XmlUtil.writeCDataTag(PROP_COMMUNITYCONTAINER, sTemp, bwReport);
        // getConfigSettings is used without a null check, so the PCO must hold settings by now;
        // three of its single settings become optional elements.
        ConfigSettings cs = m_pco.getConfigSettings();
        sTemp  = cs.getSingleSetting("Community Store");
        if (sTemp != null)
            XmlUtil.writeCDataTag(PROP_COMMUNITYSTORE, sTemp, bwReport);
        sTemp  = cs.getSingleSetting("Community Creation");
        if (sTemp != null)
            XmlUtil.writeCDataTag(PROP_COMMUNITYCREATION, sTemp, bwReport);
        sTemp  = cs.getSingleSetting("Email SMTP Server");
        if (sTemp != null)
            XmlUtil.writeCDataTag(PROP_EMAILSMTPSERVER, sTemp, bwReport);
            
        sTemp = m_pco.getPublicUserName();
        if (sTemp != null)
            XmlUtil.writeCDataTag(PROP_PUBLICUSER, sTemp, bwReport);
        
        // Multi-valued fields give one element per value, e.g. two locations produce two Location
        // elements.
        Vector vValues = m_pco.getLocation();
        if (vValues != null)
        {
            for (i=0; i<vValues.size(); i++)
            {
                XmlUtil.writeCDataTag(PROP_LOCATION, (String)vValues.elementAt(i), bwReport);
            }
        }
        
        if (m_vAdmins != null)
        {
            for (i=0; i<m_vAdmins.size(); i++)
            {
                XmlUtil.writeCDataTag(PROP_ADMIN, (String)m_vAdmins.elementAt(i), bwReport);
            }
        }
        
        vValues = m_pco.getPortalContainers();
        if (vValues != null)
        {
            for (i=0; i<vValues.size(); i++)
            {
                XmlUtil.writeCDataTag(PROP_CONTAINER, (String)vValues.elementAt(i), bwReport);
            }
        }
        
        
        //cache product gadget settings' configdata in preparation for report writing
        Hashtable htConfigs = new Hashtable();
        // Gadget configs are keyed by lowercased FDN; a later gadget with the same FDN replaces an
        // earlier one. The table is set on the PCO before ConfigManager.init receives it, and
        // before any gadget report runs.
        gc = null;
        dGadget = null;
        vValues = null;
        int iG = m_vGadgets.size();
        for (i=0; i<iG; i++)
        {
            dGadget = (DumpGadget)m_vGadgets.elementAt(i);
            gc = dGadget.getConfig();
            if (gc != null)
            {
                htConfigs.put(gc.getFDN().toLowerCase(), gc);
            }
        }
        m_pco.setGadgetConfigList(htConfigs);
        ConfigManager.init(m_pco);
        
        //write product gadget info
        dGadget = null;
        i = 0;
        iG = m_vGadgets.size();
        for (i=0; i<iG; i++)
        {
            dGadget = (DumpGadget)m_vGadgets.elementAt(i);
            // Each report call gets the portal GUID, the options, a 1-based position, the total
            // and this instance; pages also get the connection.
            dGadget.writeReport(bwReport, m_pco.getGUID(), iOptions, i+1, iG, this);
        }
        dGadget = null;
        
        //write portal groups
        dPG = null;
        i = 0;
        iG = m_vPGroups.size();
        for (i=0; i<iG; i++)
        {
            dPG = (DumpPortalGroup)m_vPGroups.elementAt(i);
            dPG.writeReport(bwReport, m_pco.getGUID(), iOptions, i+1, iG, this);
        }
        dPG = null;
        
        //write dynamic groups
        dDG = null;
        i = 0;
        iG = m_vDGroups.size();
        for (i=0; i<iG; i++)
        {
            dDG = (DumpDynamicGroup)m_vDGroups.elementAt(i);
            dDG.writeReport(bwReport, m_pco.getGUID(), iOptions, i+1, iG, this);
        }
        dDG = null;
        
        //write pages
        dPage = null;
        iG = m_vPages.size();
        for (i=0; i<iG; i++)
        {
            dPage = (DumpPage)m_vPages.elementAt(i);
            dPage.writeReport(conn, bwReport, m_pco.getGUID(), iOptions, i+1, iG, this);
        }
        dPage = null;
        
        //write themes
        dTheme = null;
        iG = m_vThemes.size();
        for (i=0; i<iG; i++)
        {
            dTheme = (DumpTheme)m_vThemes.elementAt(i);
            dTheme.writeReport(bwReport, m_pco.getGUID(), iOptions, i+1, iG, this);
        }
        dTheme = null;
        
        //write page sets
        dPageSet = null;
        iG = m_vPageSets.size();
        for (i=0; i<iG; i++)
        {
            dPageSet = (DumpPageSet)m_vPageSets.elementAt(i);
            dPageSet.writeReport(bwReport, m_pco.getGUID(), iOptions, i+1, iG, this);
        }
        dPageSet = null;
        
        //write communities
        dCommunity = null;
        iG = m_vCommunities.size();
        for (i=0; i<iG; i++)
        {
            dCommunity = (DumpCommunity)m_vCommunities.elementAt(i);
            dCommunity.writeReport(bwReport, m_pco.getGUID(), iOptions, i+1, iG, this);
        }
        dCommunity = null;
        
        //write modules
        dModule = null;
        iG = m_vModules.size();
        for (i=0; i<iG; i++)
        {
            dModule = (DumpModule)m_vModules.elementAt(i);
            dModule.writeReport(bwReport, m_pco.getGUID(), iOptions, i+1, iG, this);
        }
        dModule = null;
        
        //write user info
        i = 0;
        iG = m_vUsers.size();
        // Users are reported last, after every portal-owned object.
        DumpLog.log(DT, "writing report for users; # of users: " + iG);
        for (i=0; i<iG; i++)
        {
        	dUser = (DumpUser)m_vUsers.elementAt(i);
        	dUser.writeReport(bwReport, m_pco.getGUID(), iOptions, i+1, iG, this);
        }
        dUser = null;
        
        XmlUtil.writeEndTag(PROP_PORTALREPORT, bwReport);
        
        dUser = null;
        gc = null;
        sTemp = null;
        vValues = null;
        htConfigs = null;
        htmlGadget = null;
        shortcutGadget = null;
    }

    //-------------------------------------------------------
    // lookupSpecialSetting()
    //
    public Vector lookupSpecialSetting(ConfigData cd, String sSetting, String sDN)
    {
        // Turns settings that hold structured objects into lists of Properties for the report; any
        // other setting returns null, which tells writeGadgetSettingReport to print raw values.
        // The gadget class decides which names are special, and a DN with no known class returns
        // null at once.
        String sClass = null;
        Vector vReturn = null;
        sClass  = getCachedGadgetClass(sDN);//we need to know what kind of special settings to look for
        if (sClass == null)
            return vReturn;
            
        // SECTIONS on an HTMLGadget: each Integer becomes one Properties keyed index.Value, so a
        // vector [3, 7] gives {0.Value=3} and {1.Value=7}. A null setting returns null.
        if  (sSetting.equalsIgnoreCase("SECTIONS") && sClass.equals("com.novell.vo.gadgets.html.HTMLGadget"))
        {
            //returns a vector of Integer
            Vector v = null;
            v = (Vector)cd.getSingleObjectSetting(sSetting);
            Integer i = null;
            Properties p = null;
            if (v != null)
            {
                vReturn = new Vector();
                for (int iSection=0; iSection<v.size(); iSection++)
                {
                    i = (Integer)v.elementAt(iSection);
                    p = new Properties();
                    String sIndex = null;
                    sIndex = Integer.toString(iSection);
                    String sKey = null;
                    sKey = sIndex + ".Value";
                    String sValue = null;
                    sValue = i.toString();
                    p.setProperty(sKey, sValue);
                    vReturn.add(p);
                    sIndex = null;
                    sKey = null;
                    sValue = null;
                }
                p = null;
                i = null;
            }
            v = null;
        }
        else if (sSetting.equalsIgnoreCase("URLLIST") && sClass.equals("com.novell.vo.gadgets.html.HTMLGadget"))
        {
            //returns a vector of setupentry objects
            Vector v = null;
            // URLLIST on an HTMLGadget: each SetupEntry is wrapped and yields optional keys i.URL,
            // i.PARAMS (the Properties toString form) and i.DOPOST. A missing part has no key, so
            // an entry may yield an empty Properties that still takes its place in the list.
            v = (Vector)cd.getSingleObjectSetting(sSetting);
            if (v != null)
            {
                SetupEntry se = null;
                vReturn = new Vector();
                SetupEntryWrapper sew = null;
                Properties p = null;
                int i = 0;
                for (int ii=0; ii<v.size(); ii++)
                {
                    i = ii;
                    se = (SetupEntry)v.elementAt(ii);
                    sew = new SetupEntryWrapper(se);
                    p = new Properties();
                    String sTemp = null;
                    String sKey = null;
                    sTemp = sew.getURL();
                    if (sTemp != null)
                    {
                        sKey = Integer.toString(i) + ".URL";
                        p.setProperty(sKey, sTemp);
                        sKey = null;
                    }
                    Properties params = null;
                    params = sew.getParams();
                    if (params != null)
                    {
                        sKey = Integer.toString(i) + ".PARAMS";
                        p.setProperty(sKey, params.toString());
                        sKey = null;
                    }
                    Boolean bPost = null;
                    bPost = sew.getDoPost();
                    if (bPost != null)
                    {
                        sKey = Integer.toString(i) + ".DOPOST";
                        p.setProperty(sKey, bPost.toString());
                        sKey = null;
                    }
                    vReturn.add(p);
                    sTemp = null;
                    params = null;
                    bPost = null;
                    p = null;
                }
                sew = null;
                se = null;
            }
            v = null;
        }
        else if (sSetting.equalsIgnoreCase("LINK") && (sClass.equals("com.novell.vo.gadgets.shortcut.ShortcutGadget") || sClass.equals("com.novell.vo.gadgets.html.HTMLGadget")))
        {
            //shortcut link returns an array of hashtables; the GADGETHASH entry is itself a hashtable
            Object[] o = null;
            // LINK on either gadget class: each array element is a Hashtable of one link, and each
            // link yields one Properties. Plain keys become index.key; the GADGETHASH entry is a
            // nested table whose entries are numbered in enumeration order.
            o = cd.getObjectSetting(sSetting);
            if (o != null)
            {
                Hashtable hLink = null;
                vReturn = new Vector();
                Properties p = null;
                String sIndex = null;
                String sKey = null;
                Object oVal = null;
                int iP = 0;//link index to string index
                for (int g=0; g<o.length; g++)
                {
                    p = new Properties();
                    iP = g;
                    hLink = (Hashtable)o[g];
                    Enumeration en = hLink.keys();
                    while (en.hasMoreElements())
                    {
                        sKey = (String)en.nextElement();
                        if (sKey.equalsIgnoreCase("GADGETHASH"))
                        {
                            //get the gadget hash and format it
                            Hashtable hm = (Hashtable)hLink.get(sKey);
                            if (hm != null)
                            {
                                String sSetKey = null;
                                int iGadget = 0;
                                Enumeration enGadgets = hm.keys();
                                while (enGadgets.hasMoreElements())
                                {
                                    sSetKey = (String)enGadgets.nextElement();
                                    oVal = hm.get(sSetKey);
                                    sIndex = null;
                                    // Nested keys read linkIndex.GADGETHASH.entryIndex.key: link 0
                                    // whose GADGETHASH holds id=5 yields 0.GADGETHASH.0.id=5.
                                    sIndex = Integer.toString(iP) + "." + sKey + "." + Integer.toString(iGadget++) + "." + sSetKey;
                                    p.setProperty(sIndex, oVal.toString());
                                    sIndex = null;
                                    sSetKey = null;
                                    oVal = null;
                                }
                            } // if hm is not null
                            hm = null;
                        }// if is gadgethash
                        else
                        {
                            oVal = hLink.get(sKey);
                            if (oVal != null)
                            {
                                sIndex = Integer.toString(iP) + "." + sKey;
                                p.setProperty(sIndex, oVal.toString());
                            }
                        }
                        sIndex=null;sKey=null;oVal=null;
                    }//while loop
                    vReturn.add(p);
                    hLink = null;
                    p = null;
                    sIndex = null;
                    sKey = null;
                    oVal = null;
                }//to object array
            }
        }
        
        return vReturn;
    }

    //-------------------------------------------------------
    // getCachedObjectType()
    //
    public static String getCachedObjectType(PortalConnection  conn, String sObjDN)
    throws PortalDirectoryException
    {
        // Returns the cached type or asks the connection. Only non-null types are cached, so a
        // null answer is asked again next time. Exceptions from getObjectType propagate, which
        // writeObject uses as its does-not-exist signal.
        if (m_htObjectTypes == null)
        	m_htObjectTypes = new Hashtable();
            
        //look up the object type, caching it by DN
        String sType = null;
        sType = (String)m_htObjectTypes.get(sObjDN);
        if (sType == null)
        {
            sType = conn.getObjectType(sObjDN);
            if (sType != null)
                m_htObjectTypes.put(sObjDN, sType);
        }
        return sType;
    }

    //-------------------------------------------------------
    // getCachedGadgetClass()
    //
    public String getCachedGadgetClass(String sDN)
    {
        // Linear search of m_vGadgets by case-insensitive FDN, remembering the first match's
        // class. Cache keys are the exact DN passed in, so two spellings of one gadget are
        // searched separately; no match returns null and is not cached.
        if (m_htGadgetClasses == null)
            m_htGadgetClasses = new Hashtable();
            
        String sClass     = null;
        
        sClass = (String)m_htGadgetClasses.get(sDN);
        if (sClass == null)
        {
            DumpGadget dg = null;
            int iC = m_vGadgets.size();
            for (int i=0; i<iC; i++)
            {
                dg = (DumpGadget)m_vGadgets.elementAt(i);
                if (sDN.equalsIgnoreCase(dg.getFDN()) == true)
                {
                    sClass = dg.getGadgetInstanceClass();
                    break;
                }
            }
            if (sClass != null)
                m_htGadgetClasses.put(sDN, sClass);
            dg = null;
            
            return sClass;
        }
        else
            return sClass;
    }

    //-------------------------------------------------------
    // loadProperties()
    //
    public static Properties loadProperties(InputStream is)
    throws IOException
    {
        // Properties.load reads ISO 8859-1 text with escapes and leaves the stream open for the
        // caller.
        Properties p = new Properties();
        p.load(is);
        return p;
    }
    
    //-------------------------------------------------------
    // writeSchemeReport()
    //
    public static void writeSchemeReport(String sName, Scheme sScheme, BufferedWriter bwReport, DumpPortal dp)
    throws IOException
    {
        // Writes one Scheme element: its name, DN and settings, then each gadget assignment with
        // that assignment's settings through writeGadgetSettingReport; dp supplies the
        // special-setting lookup.
        String sSchemeName = null;
        int iSchemeType    = 0;
        
        String sSchemeSetting = "SchemeSetting";
        
        Vector  vAssignments  = null;
        
        GadgetAssignment ga   = null;
        ConfigData cdScheme   = null;
        
        
        cdScheme   = sScheme.getSettings();
        iSchemeType = sScheme.getSchemeType();
        // Type 1 takes its name from the Name setting, type 2 has a fixed label, and any other
        // type is labelled with its number, e.g. type 5 becomes Unknown Scheme Type 5.
        if (iSchemeType == 1)
            sSchemeName = cdScheme.getSingleSetting("Name");
        else if (iSchemeType == 2)
            sSchemeName = "Branding Scheme";
        else
            sSchemeName = "Unknown Scheme Type " + iSchemeType;
            
        XmlUtil.writeStartTag("Scheme", bwReport);
        
        XmlUtil.writeCDataTag("Name", sSchemeName, bwReport);
        XmlUtil.writeCDataTag("DN", sName, bwReport);
        
        String sSettingName = null;
        String[] sSettings = null;
        sSettings = cdScheme.getSettingNames();
        for (int i=0; i<sSettings.length; i++)
        {
            sSettingName = sSettings[i];
            String[] sValues = null;
            sValues = cdScheme.getSetting(sSettingName);
            // Every value of a setting gets its own SchemeSetting element; a setting whose values
            // are null still gets one element with an empty Value.
            if (sValues != null)
            {
                for (int ii=0; ii<sValues.length; ii++)
                {
                    XmlUtil.writeStartTag(sSchemeSetting, bwReport);
                    XmlUtil.writeCDataTag("Name", sSettingName, bwReport);
                    XmlUtil.writeCDataTag("Value", sValues[ii], bwReport);
                    XmlUtil.writeEndTag(sSchemeSetting, bwReport);
                }
            }
            else
            {
                XmlUtil.writeStartTag(sSchemeSetting, bwReport);
                XmlUtil.writeCDataTag("Name", sSettings[i], bwReport);
                XmlUtil.writeCDataTag("Value", "", bwReport);
                XmlUtil.writeEndTag(sSchemeSetting, bwReport);
            }
            sValues = null;
        }
        
        //write assignments
        vAssignments = sScheme.getGadgetAssignments();
        ga = null;
        // getGadgetAssignments must not return null here, since its size is read without a check.
        for (int i=0; i<vAssignments.size(); i++)
        {
            ga =(GadgetAssignment)vAssignments.elementAt(i);
            XmlUtil.writeStartTag("GadgetAssignment", bwReport);
            XmlUtil.writeCDataTag("Name", ga.getAssignmentName(), bwReport);
            XmlUtil.writeCDataTag("ID", ga.getGadgetID(), bwReport);
            XmlUtil.writeCDataTag("UniqueID", ga.getUniqueID(), bwReport);
            XmlUtil.writeCDataTag("DN", ga.getGadgetDN(), bwReport);
            XmlUtil.writeCDataTag("GadgetClass", ga.getGadgetClass(), bwReport);
            XmlUtil.writeCDataTag("ServiceName", ga.getServiceName(), bwReport);
            XmlUtil.writeCDataTag("Location", ga.getLocation(), bwReport);
            XmlUtil.writeCDataTag("Column", ga.getColumn(), bwReport);
            XmlUtil.writeCDataTag("UniqueID", ga.getUniqueID(), bwReport);
            //write this assignment's setting details
            writeGadgetSettingReport("GadgetSetting", ga.getGadgetConfig(), ga.getGadgetDN(), bwReport, dp);
            XmlUtil.writeEndTag("GadgetAssignment", bwReport);
        }
        
        XmlUtil.writeEndTag("Scheme", bwReport);
        
        vAssignments = null;
    }

    //-------------------------------------------------------
    // writeGadgetSettingReport()
    //
    public static void writeGadgetSettingReport(String sRootTagName, ConfigData cdGadget, String sDN, BufferedWriter bwReport, DumpPortal dp)
    throws IOException
    {
        // For each setting name, a special setting expands to one element per Properties key,
        // named setting.key (e.g. SECTIONS.0.Value); any other setting gets one element listing
        // every value and its display values.
        String[] sSettings = null;
        String sSetting  = null;
        String sValue = null;
        
        Vector vSpecial = null;
        Properties pNext = null;
        Enumeration enPropertyKeys = null;
        String sPK = null;
        
        sSettings = cdGadget.getSettingNames();
        for (int i=0; i<sSettings.length; i++)
        {
            sSetting = sSettings[i];
            vSpecial = dp.lookupSpecialSetting(cdGadget, sSetting, sDN);
            if (vSpecial != null)
            {
                for (int iU=0; iU<vSpecial.size(); iU++)
                {
                    pNext = (Properties)vSpecial.elementAt(iU);
                    enPropertyKeys = pNext.propertyNames();
                    while (enPropertyKeys.hasMoreElements())
                    {
                        sPK = (String)enPropertyKeys.nextElement();
                        XmlUtil.writeStartTag(sRootTagName, bwReport);
                        XmlUtil.writeCDataTag("Name", sSetting + "." + sPK, bwReport);
                        XmlUtil.writeCDataTag("Value", pNext.getProperty(sPK), bwReport);
                        XmlUtil.writeEndTag(sRootTagName, bwReport);
                    }
                }
            }
            else
            {
                //write each value of the setting
                XmlUtil.writeStartTag(sRootTagName, bwReport);
                XmlUtil.writeCDataTag("Name", sSetting, bwReport);
                // getSingleSettingObject is used directly, so every name from getSettingNames must
                // resolve to a setting object.
                Vector vValues = cdGadget.getSingleSettingObject(sSetting).getValues();
                if (vValues != null && vValues.size() > 0)
                {
                    for (int iV=0; iV<vValues.size(); iV++)
                    {
                        SettingValue sv = (SettingValue)vValues.get(iV);
                        XmlUtil.writeCDataTag("Value", sv.getValue(), bwReport);
                        
                        // LINK values longer than 200 characters are also decoded as a serialized
                        // Hashtable and written as a Link element after the raw value; shorter
                        // values stay raw only.
                        if ((sSetting.equalsIgnoreCase("LINK")) &&
                                sv.getValue().length() > 200)
                        {
                            shortcutLinkToString(sv.getValue(), bwReport);
                        }
                        
                        // Display values are written as key :: value, one element each, in HashMap
                        // iteration order.
                        HashMap hmDisplay = sv.getDisplayValueMap();
                        if (hmDisplay != null)
                        {
                            Set ss = hmDisplay.keySet();
                            Iterator it = ss.iterator();
                            while (it.hasNext())
                            {
                                sPK = (String)it.next();
                                sValue = (String)hmDisplay.get(sPK);
                                XmlUtil.writeCDataTag("DisplayValue", sPK + " :: " + sValue, bwReport);
                            }
                        }
                        sPK = null;
                        sValue = null;
                        hmDisplay = null;
                    }
                }
                else
                    XmlUtil.writeCDataTag("Value", "", bwReport);
                
                XmlUtil.writeEndTag(sRootTagName, bwReport);
            }
        }
        sSetting = null;
        sValue = null;
        vSpecial = null;
        pNext = null;
        enPropertyKeys = null;
        sPK = null;
    }

    //-------------------------------------------------------
    // addPortalGUID()
    //
    private void addPortalGUID(String sGUID, Object o)
    {
        // A null GUID is ignored; a repeated GUID replaces the object stored earlier.
        if (sGUID == null)
            return;
        else
            m_htGUIDs.put(sGUID, o);
    }

    //-------------------------------------------------------
    // addPortalUsers()
    //
    private void addPortalUsers(Vector vUsers)
    {
        // A null list is ignored; the get-then-put keeps the first copy of each DN.
        if (vUsers == null)
            return;
        String sUser = null;
        Enumeration en = vUsers.elements();
        while (en.hasMoreElements())
        {
            sUser = (String)en.nextElement();
            if (m_htUsers.get(sUser) == null)
                m_htUsers.put(sUser, sUser);
        }
        sUser = null;
    }

    //-------------------------------------------------------
    // lookupGUID()
    //
    public Object lookupGUID(String sGUID)
    {
        // Returns null when the table was never built, as after loading from a zip, or when the
        // GUID is unknown.
        Object o = null;
        if (m_htGUIDs != null)
            o = m_htGUIDs.get(sGUID);
        return o;
    }

    //-------------------------------------------------------
    // getConfigDataForPageGadgetAssignment()
    //
    public ConfigData getConfigDataForPageGadgetAssignment(String sPageGUID, String sGADN)
    {
        // Finds the first page whose GUID equals sPageGUID ignoring case, then its first
        // assignment whose gadget DN contains sGADN anywhere: cn=Bookmark, matches
        // cn=Bookmark,ou=x. The search ends at the first GUID match even if that page has no
        // matching assignment.
        for (int i=0; i<m_vPages.size(); i++)
        {
            DumpPage dp = null;
            dp = (DumpPage)m_vPages.elementAt(i);
            if (dp.getGUID().equalsIgnoreCase(sPageGUID) == true)
            {
                //found guid
                Vector v = null;
                v = dp.getGadgetAssignments(null);
                if (v != null)
                {
                    DumpLog.log(DT, "found guid match, # GA " + v.size());
                    GadgetAssignment ga = null;
                    for (int i2=0; i2<v.size(); i2++)
                    {
                        ga = (GadgetAssignment)v.elementAt(i2);
                        DumpLog.log(DT, "comparing to " + ga.getGadgetDN());
                        // Substring test, not equality, so sGADN may be a leading RDN with its
                        // comma.
                        if (ga.getGadgetDN().indexOf(sGADN) > -1)
                        {
                            return ga.getGadgetConfig();
                        }
                    }
                }
                return null;
            }
        }
        return null;
    }

    //-------------------------------------------------------
    // addRecord()
    //
    public static void addRecord()
    {
        // Increments the static counter that writeZip resets and logs.
        m_iTotalRecords++;
    }

    //-------------------------------------------------------
    // getGadgetSettingsbyClassName()
    //
    //returns the settings of the first gadget of the given class that has a config
    public ConfigData getGadgetSettingsbyClassName(String sFQCN)
    {
        // Class names compare ignoring case, and gadgets without a config are passed over, so the
        // first configured gadget of that class wins.
        DumpGadget dg = null;
        dg = null;
        int iG = m_vGadgets.size();
        for (int i=0; i<iG; i++)
        {
            dg = (DumpGadget)m_vGadgets.elementAt(i);
            if (dg.getGadgetInstanceClass().equalsIgnoreCase(sFQCN) == true && dg.getConfig() != null)
            {
                return dg.getGadgetSettings();
            }
        }
        dg = null;
        return null;
    }

    //-------------------------------------------------------
    // getPCOConfigSettings()
    //
    public ConfigSettings getPCOConfigSettings()
    {
        return m_pco.getConfigSettings();
    }

    //-------------------------------------------------------
    // migrateCommunities()
    //
    public void migrateCommunities(PortalConnection pcon, String sPortalFDN, String sFromContainer, String sToContainer)
    {
        // For each community: move its container from sFromContainer to sToContainer, look for
        // bookmark settings on its pages, then clone it under sPortalFDN with a zero-based index
        // and the total. A directory failure for one community is logged and the next is tried.
        DumpCommunity dc = null;
        int iComs = m_vCommunities.size();
        for (int i=0; i<iComs; i++)
        {
            dc = (DumpCommunity)m_vCommunities.elementAt(i);
            dc.migrateContainer(sFromContainer, sToContainer);
            try
            {
                //get bookmark gadget settings
                //get a list of page guid's to find the GA config
                String sGA_DN = "cn=Bookmark,";
                ConfigData cd = null;
                Vector v = null;
                // cd stays null when the community lists no page GUIDs or none of those pages
                // carries a bookmark assignment, and null is then passed to cloneCommunity.
                v = dc.getGUIDList();
                if (v != null)
                {
                    for (int iGuid = 0; iGuid<v.size(); iGuid++)
                    {
                        // The first page in the list with a bookmark assignment gives the settings
                        // passed to cloneCommunity.
                        cd = getConfigDataForPageGadgetAssignment((String)v.elementAt(iGuid), sGA_DN);
                        if (cd != null)
                        {
                            DumpLog.log(DT, "bookmark CD not null");
                            break;
                        }
                    }
                }

                dc.cloneCommunity(pcon, sPortalFDN, i, iComs, cd);
            }
            catch (PortalDirectoryException e)
            {
                DumpLog.log(DT, "  Error writing community");
                DumpLog.log(DT, e.getLocalizedMessage());
            }
        }
        dc = null;
    }

    //-------------------------------------------------------
    // getGadgetSettingsFromGAonPage()
    //
    public Vector getGadgetSettingsFromGAonPage(String sPageFDN,
            String sGA_Component_ID,
            String sSettingName)
    {
        // Looks at pages whose service name equals sPageFDN ignoring case and, for each
        // assignment, gathers every value of sSettingName plus its display values as key::value.
        // The list is returned for the first assignment whose componentID equals sGA_Component_ID;
        // vSV is recreated per assignment, so other assignments' values are dropped. Returns null
        // when nothing matches.
        Vector vGA      = null;
        ConfigData cd = null;
        Vector vG     = null;
        SettingValue sv = null;
        
        String[] sSettingNames = null;
        Vector vSV = null;
        HashMap hmDisplayValue = null;
        Iterator it = null;
        String sKey = null;
        String sDisplayValue = null;
        boolean bGA_Found = false;
        DumpPage dPage = null;
        
        for (int i=0; i<m_vPages.size(); i++)
        {
            dPage = (DumpPage)m_vPages.elementAt(i);
            if (dPage.getServiceName().equalsIgnoreCase(sPageFDN))
            {
                vGA = dPage.getGadgetAssignments(sPageFDN);
                bGA_Found = false;
                for (int iGA =0; iGA<vGA.size(); iGA++)
                {
                    vSV = new Vector(1);
                    cd = ((GadgetAssignment)vGA.elementAt(iGA)).getGadgetConfig();
                    sSettingNames = cd.getSettingNames();
                    for (int s=0; s<sSettingNames.length; s++)
                    {
                        vG = cd.getSingleSettingObject(sSettingNames[s]).getValues();
                        if (vG != null && vG.size() > 0)
                        {
                            for (int g=0; g<vG.size(); g++)
                            {
                                sv = (SettingValue)vG.get(g);
                                // The componentID test and the value collection run in the same
                                // pass, so setting order does not matter: an assignment with
                                // componentID c1 and Title News, displayed as en=News, returns
                                // [News, en::News] for c1 and Title.
                                if (sSettingNames[s].equalsIgnoreCase("com.novell.nps.configManager.LayoutSettings.componentID") &&
                                        sv.getValue().equalsIgnoreCase(sGA_Component_ID))
                                    bGA_Found = true;
                                if (sSettingNames[s].equalsIgnoreCase(sSettingName))
                                {
                                    vSV.add(sv.getValue());
                                    hmDisplayValue = null;
                                    hmDisplayValue = sv.getDisplayValueMap();
                                    if (hmDisplayValue != null)
                                    {
                                        Set ks = hmDisplayValue.keySet();
                                        it = ks.iterator();
                                        sKey=null;sDisplayValue=null;
                                        while (it.hasNext())
                                        {
                                            sKey = (String)it.next();
                                            sDisplayValue = (String)hmDisplayValue.get(sKey);
                                            vSV.add(sKey+"::"+sDisplayValue);
                                        }
                                        ks = null; sKey=null;sDisplayValue=null;
                                    }
                                    hmDisplayValue = null;
                                }
                            }
                        }
                    }
                    if (bGA_Found == true)
                    {
                        //already found setting
                        return vSV;
                    }
                }
            }
        }
        
        cd = null;
        vG = null;
        sSettingNames = null;
        vSV    = null;
        hmDisplayValue = null;
        it     = null;
        sKey = null;
        dPage = null;
        sDisplayValue = null;
        return null;
    }

    //-------------------------------------------------------
    // getGadgetSettingsFromGAonTheme()
    //
    public Vector getGadgetSettingsFromGAonTheme(String sGA_Component_ID,
            String sSettingName)
    {
        // Same search as the page version, but over every theme's assignments fetched with the
        // portal GUID, with display values joined as key :: value; themes returning null
        // assignments are skipped.
        Vector vGA      = null;
        ConfigData cd = null;
        Vector vG     = null;
        SettingValue sv = null;
        
        String[] sSettingNames = null;
        Vector vSV = null;
        HashMap hmDisplayValue = null;
        Iterator it = null;
        String sKey = null;
        String sDisplayValue = null;
        boolean bGA_Found = false;
        DumpTheme dTheme = null;
        
        vGA = null;
        
        for (int i=0; i<m_vThemes.size(); i++)
        {
            dTheme = (DumpTheme)m_vThemes.elementAt(i);
            //get this theme's GA's; search for one that contains the GA with the component ID
            vGA = null;
            // Assignments are requested with the portal GUID, not a theme name, so every theme is
            // searched.
            vGA = dTheme.getGadgetAssignments(m_pco.getGUID());
            if (vGA != null)
            {
                bGA_Found = false;
                for (int iGA =0; iGA<vGA.size(); iGA++)
                {
                    vSV = new Vector(1);
                    cd = ((GadgetAssignment)vGA.elementAt(iGA)).getGadgetConfig();
                    sSettingNames = cd.getSettingNames();
                    for (int s=0; s<sSettingNames.length; s++)
                    {
                        vG = cd.getSingleSettingObject(sSettingNames[s]).getValues();
                        if (vG != null && vG.size() > 0)
                        {
                            for (int g=0; g<vG.size(); g++)
                            {
                                sv = (SettingValue)vG.get(g);
                                if (sSettingNames[s].equalsIgnoreCase("com.novell.nps.configManager.LayoutSettings.componentID") &&
                                        sv.getValue().equalsIgnoreCase(sGA_Component_ID))
                                    bGA_Found = true;
                                if (sSettingNames[s].equalsIgnoreCase(sSettingName))
                                {
                                    vSV.add(sv.getValue());
                                    hmDisplayValue = null;
                                    hmDisplayValue = sv.getDisplayValueMap();
                                    if (hmDisplayValue != null)
                                    {
                                        Set ks = hmDisplayValue.keySet();
                                        it = ks.iterator();
                                        sKey=null;sDisplayValue=null;
                                        while (it.hasNext())
                                        {
                                            sKey = (String)it.next();
                                            sDisplayValue = (String)hmDisplayValue.get(sKey);
                                            vSV.add(sKey + " :: " + sDisplayValue);
                                        }
                                        ks = null; sKey=null;sDisplayValue=null;
                                    }
                                    hmDisplayValue = null;
                                }
                            }
                        }
                    }
                    if (bGA_Found == true)
                    {
                        //already found setting
                        return vSV;
                    }
                }
            }
        }
        
        cd = null;
        vG = null;
        sSettingNames = null;
        vSV    = null;
        hmDisplayValue = null;
        it     = null;
        sKey = null;
        dTheme = null;
        sDisplayValue = null;
        
        return null;
    }

    //-------------------------------------------------------
    // isGAonPage()
    //
    public boolean isGAonPage(String sPageFDN, String sGA_Component_ID)
    {
        // Returns true as soon as any assignment on a page whose service name matches sPageFDN has
        // a componentID value equal to sGA_Component_ID, ignoring case; otherwise false.
        boolean bReturn = false;
        
        Vector vGA      = null;
        ConfigData cd = null;
        Vector vG     = null;
        SettingValue sv = null;
        String sSettingName = null;
        DumpPage dPage = null;
        
        for (int i=0; i<m_vPages.size(); i++)
        {
            dPage = (DumpPage)m_vPages.elementAt(i);

            if (dPage.getServiceName().equalsIgnoreCase(sPageFDN))
            {
                vGA = dPage.getGadgetAssignments(sPageFDN);
                for (int iGA =0; iGA<vGA.size(); iGA++)
                {
                    cd = ((GadgetAssignment)vGA.get(iGA)).getGadgetConfig();
                    String[] sSettings = cd.getSettingNames();
                    for (int s=0; s<sSettings.length; s++)
                    {
                        vG = cd.getSingleSettingObject(sSettings[s]).getValues();
                        if (vG != null && vG.size() > 0)
                        {
                            for (int g=0; g<vG.size(); g++)
                            {
                                sv = (SettingValue)vG.get(g);
                                sSettingName = sSettings[s];
                                if (sSettingName.equalsIgnoreCase("com.novell.nps.configManager.LayoutSettings.componentID"))
                                {
                                    if (sv.getValue().equalsIgnoreCase(sGA_Component_ID))
                                    {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        vGA = null;
        cd = null;
        vG = null;
        dPage = null;
        sSettingName = null;
        return bReturn;
    }

    //-------------------------------------------------------
    // getPageAssignments()
    //
    public Vector getPageAssignments(PortalConnection pconn, String sCommunityDN)
    {
        // Asks each page in turn for its assignments tied to sCommunityDN and returns the first
        // non-null list; pages after a hit are not asked.
        Vector vAssignments = null;
        DumpPage dPage      = null;
        
        int     iP          = 0;
        
        for (iP=0; iP<m_vPages.size(); iP++)
        {
            dPage = (DumpPage)m_vPages.elementAt(iP);
            vAssignments = dPage.getAssignmentList(pconn, sCommunityDN, m_pco.getGUID());
            if (vAssignments != null)
            {
                //return first hit
                return vAssignments;
            }
        }
        return null;
    }

    //-------------------------------------------------------
    // getPortalContainers()
    //
    public Vector getPortalContainers()
    {
        return m_pco.getPortalContainers();
    }

    //-------------------------------------------------------
    // getPublicUser()
    //
    public String getPublicUser()
    {
        return m_pco.getPublicUserName();
    }

    //decodes the hex-encoded, serialized Hashtable link of the shortcut gadget for the report
    private static byte charToByte(char c)
        {
            byte b;

            // Maps one hex digit to its value 0 to 15; only 0-9 and uppercase A-F are recognised,
            // and any other character, lowercase letters included, becomes 0.
            switch(c) {
                case '0':
                    b = 0;
                    break;
                case '1':
                    b = 1;
                    break;
                case '2':
                    b = 2;
                    break;
                case '3':
                    b = 3;
                    break;
                case '4':
                    b = 4;
                    break;
                case '5':
                    b = 5;
                    break;
                case '6':
                    b = 6;
                    break;
                case '7':
                    b = 7;
                    break;
                case '8':
                    b = 8;
                    break;
                case '9':
                    b = 9;
                    break;
                case 'A':
                    b = 10;
                    break;
                case 'B':
                    b = 11;
                    break;
                case 'C':
                    b = 12;
                    break;
                case 'D':
                    b = 13;
                    break;
                case 'E':
                    b = 14;
                    break;
                case 'F':
                    b = 15;
                    break;
                default:
                    b = 0;
            }

            return(b);
    }

    //-------------------------------------------------------
    // hexStringAsByte()
    //
    private static byte[] hexStringAsByte(String sInput)
    {
        // Takes two characters per byte, high digit first: 3F gives 16*3+15 = 63, and FF gives
        // 255, which the cast stores as -1. The result holds length/2 bytes.
        byte b[] = new byte[sInput.length() / 2];

        // i advances once in the loop header and once through ++i in the body, so each pass reads
        // one pair while j moves by one.
        for (int i = 0, j = 0; i < sInput.length(); i++, j++) {
            b[j] = (byte)((16 * charToByte(sInput.charAt(i))) + charToByte(sInput.charAt(++i)));
        }

        return(b);
    }

    //-------------------------------------------------------
    // decodeShortcutLink()
    //
    private static Hashtable decodeShortcutLink(String sHexLink)
    {
        // Turns the hex text into bytes and deserializes one object, expected to be a Hashtable.
        // Null input, input that yields no bytes, and read or class errors all give null, the
        // errors after being logged.
        Hashtable hShortcutLink = null;
        
        if (sHexLink != null)
        {
            byte[] bSC = null;
            bSC = hexStringAsByte(sHexLink);
            if (bSC != null && bSC.length > 0)
            {
                ObjectInputStream ois = null;
                ByteArrayInputStream bais = null;
                bais = new ByteArrayInputStream(bSC);
                try
                {
                    // The anonymous stream checks each class descriptor against
                    // isShortcutLinkClass and refuses every proxy class; a refusal is an
                    // InvalidClassException, caught below as an IOException.
                    ois = new ObjectInputStream(bais)
                    {
                        protected Class resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException
                        {
                            if (!isShortcutLinkClass(desc.getName()))
                                throw new InvalidClassException(desc.getName(), "Unexpected class in shortcut link");
                            return super.resolveClass(desc);
                        }

                        protected Class resolveProxyClass(String[] interfaces)
                        throws IOException, ClassNotFoundException
                        {
                            throw new InvalidClassException("Unexpected proxy class in shortcut link");
                        }
                    };
                    hShortcutLink = (Hashtable)ois.readObject();
                    ois.close();
                }
                catch (IOException e)
                {
                    DumpLog.log(DT, e);
                }
                catch (ClassNotFoundException e2)
                {
                    DumpLog.log(DT, e2);
                }
            }
        }
        return hShortcutLink;
    }

    //-------------------------------------------------------
    // isShortcutLinkClass()
    //
    private static boolean isShortcutLinkClass(String sName)
    {
        // Exact, case-sensitive names. Number is listed because reading an Integer or Long also
        // resolves its serializable superclass descriptor, which is Number.
        return "java.util.Hashtable".equals(sName)
            || "java.lang.String".equals(sName)
            || "java.lang.Number".equals(sName)
            || "java.lang.Integer".equals(sName)
            || "java.lang.Long".equals(sName)
            || "java.lang.Boolean".equals(sName);
    }

    //-------------------------------------------------------
    // shortcutLinkToString()
    //
    private static void shortcutLinkToString(String sHexLink, BufferedWriter bw)
    {
        // Writes each decoded key as its own element name, with String.valueOf of its value; an
        // undecodable link writes nothing, and a write error is logged instead of thrown, so the
        // report goes on.
        Hashtable hShortcutLink = null;
        
        hShortcutLink = decodeShortcutLink(sHexLink);
        if (hShortcutLink == null)
            return;
        
        try
        {
            XmlUtil.writeStartTag("Link", bw);
            
            String sKey = null;
            String sValue = null;
            Enumeration en = hShortcutLink.keys();
            while (en.hasMoreElements())
            {
                sKey = (String)en.nextElement();
                sValue = String.valueOf(hShortcutLink.get(sKey));
                XmlUtil.writeCDataTag(sKey, sValue, bw);
            }
            
            XmlUtil.writeEndTag("Link", bw);
            
            sKey = null;
            sValue = null;
        }
        catch (IOException e)
        {
            DumpLog.log(DT, e);
        }
        
    }

    //-------------------------------------------------------
    // getPageSetGUID()
    //
    public String getPageSetGUID(String sFDN)
    {
        // Returns the GUID of the first page set whose FDN contains sFDN as a substring, e.g.
        // cn=Main matching cn=Main,ou=Sets; null if none matches.
        DumpPageSet dPageSet = null;
        for (int i=0; i<m_vPageSets.size(); i++)
        {
            dPageSet = (DumpPageSet)m_vPageSets.elementAt(i);
            if (dPageSet.getFDN().indexOf(sFDN) > -1)
                return dPageSet.getGUID();
        }
        return null;
    }

    //-------------------------------------------------------
    // getThemeGUID()
    //
    public String getThemeGUID(String sFDN)
    {
        // Same substring search over the themes, returning the first match's GUID or null.
        DumpTheme dTheme = null;
        for (int i=0; i<m_vThemes.size(); i++)
        {
            dTheme = (DumpTheme)m_vThemes.elementAt(i);
            if (dTheme.getFDN().indexOf(sFDN) > -1)
                return dTheme.getGUID();
        }
        return null;
    }

}   // end: public class DumpPortal
