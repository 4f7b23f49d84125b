/*
 * Moves one directory object's configuration between the portal directory, a zip dump and a text
 * report. The first constructor reads the object's attributes over a PortalConnection. writeZip
 * stores them as record entries plus one properties entry, and the zip constructor reads them back
 * in the same naming scheme. writeObject pushes the data to the portal, and writeReport writes
 * scheme reports from it. The DumpPortal flag bits in nMode decide, at every step, whether the RW
 * and secret-store configuration sets take part and whether the entries are nested in an inner
 * zip.
 */
package com.novell.vo.dump;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;
import com.novell.vo.authentication.PortalObjectAttribute;
import com.novell.vo.configManager.Inheritance;
import com.novell.vo.configManager.ObjectConfig;
import com.novell.vo.configManager.Scheme;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Holds one object's name, class, GUID, up to three ObjectConfig record sets and six GUID lists,
 * filled by either constructor and then consumed by writeZip, writeObject, writeReport, hasData or
 * validateGUIDLists.
 */
public class DumpUser
{
    /**
     * Entry-name suffixes appended to the caller's base name; for base name "user5" the entries
     * are "user5-RO", "user5-RW", "user5-SS" and "user5.user".
     */
    private static final String FILE_EXT = ".user";
    private static final String RO_EXT = "-RO";
    private static final String RW_EXT = "-RW";
    private static final String SS_EXT = "-SS";

    /**
     * Keys in the ".user" properties entry; list keys get an index appended by
     * DumpUtil.outputPropList, so a two-element GUID list becomes "GUIDList0" and "GUIDList1".
     */
    private static final String PROP_GUIDLIST      = "GUIDList";
    private static final String PROP_ACCEPTLIST    = "AcceptList";
    private static final String PROP_ASSIGNLIST    = "AssignList";
    private static final String PROP_INVITELIST    = "InviteList";
    private static final String PROP_APPROVEDLIST  = "ApprovedList";
    private static final String PROP_DENIEDLIST    = "DeniedList";
    private static final String PROP_OBJECT        = "Object";
    private static final String PROP_GUID          = "GUID";
    private static final String PROP_CLASS         = "Class";
    private static final String PROP_NUMRECORDSRO  = "NumRecordsRO";
    private static final String PROP_NUMRECORDSRW  = "NumRecordsRW";
    private static final String PROP_NUMRECORDSSS  = "NumRecordsSS";

    /**
     * Directory name of the object, used as the target of every portal read and write and as the
     * "Object" property.
     */
    private String         m_sObject         = null;
    private String         m_sGUID           = null;
    /**
     * The first constructor always creates m_ocRO, while m_ocRW and m_ocSS stay null unless the
     * matching mode flag was set.
     */
    private ObjectConfig   m_ocRO            = null;
    private ObjectConfig   m_ocRW            = null;
    private ObjectConfig   m_ocSS            = null;
    private String         m_sClass          = null;
    /**
     * List fields stay null when the attribute had no data or when the properties entry has no
     * "<key>0" value; every reader of them tests for null.
     */
    private Vector         m_vGUIDList       = null;
    private Vector         m_vAcceptList     = null;
    private Vector         m_vAssignList     = null;
    private Vector         m_vInviteList     = null;
    private Vector         m_vApprovedList   = null;
    private Vector         m_vDeniedList     = null;

    /**
     * Tag passed to DumpLog.log for every message from this class.
     */
    private static final String DT           = "DumpUser";

    /**
     *  Constructor.  This constructor reads the object's attributes from the
     *  portal connection.
     *
     *  @param  connection  PortalConnection
     *  @param  sObject String
     *  @param  sClass String
     *  @param  sPortalGUID String
     *  @param  nMode Integer
     *  @exception  PortalDirectoryException
     */
    public DumpUser( PortalConnection connection, String sObject, String sClass, String sPortalGUID, int nMode )
            throws PortalDirectoryException
    {
        // Name and class are stored as given; writeZip later puts both into Properties, which
        // rejects null values with a NullPointerException.
        m_sObject = sObject;
        m_sClass = sClass;

        Vector vValue = null;
        // Each PortalObjectAttribute holds an attribute name, a numeric type code and a data slot
        // that readAttributes fills; the same vector is scanned afterwards for results.
        Vector vAttributes = new Vector( );

        // Build list of attributes to read...

        vAttributes.add( new PortalObjectAttribute( "bhObjectGUID",
                3, null ) );

        vAttributes.add( new PortalObjectAttribute( "bhConfig",
                4, null ) );

        vAttributes.add( new PortalObjectAttribute( "bhGUIDList",
                2, null ) );

        vAttributes.add( new PortalObjectAttribute( "bhCmAcceptList",
                2, null ) );

        vAttributes.add( new PortalObjectAttribute( "bhCmAssignList",
                2, null ) );

        vAttributes.add( new PortalObjectAttribute( "bhCmInviteList",
                2, null ) );

        vAttributes.add( new PortalObjectAttribute( "bhCmApprovedList",
                2, null ) );

        vAttributes.add( new PortalObjectAttribute( "bhCmDeniedList",
                2, null ) );

        // The RW and secret-store configuration attributes are only requested when their flag bit
        // is set, so without the flag their data is never read.
        if ( ( nMode & DumpPortal.OPTION_RW ) != 0 )
        {
            vAttributes.add( new PortalObjectAttribute( "bhConfigRW",
                4, null ) );
        }

        if ( ( nMode & DumpPortal.OPTION_SS ) != 0 )
        {
            vAttributes.add( new PortalObjectAttribute( "bhConfigSecretStore",
                4, null ) );
        }

        // A single directory call reads all requested attributes; a PortalDirectoryException from
        // it propagates out of the constructor.
        connection.readAttributes( sObject, vAttributes );

        // Now process the attributes...

        int nAttr;
        PortalObjectAttribute poa;
        Vector vConfigRO = null;
        Vector vConfigRW = null;
        Vector vConfigSS = null;
        String sAttrName = null;
        for ( nAttr = 0; nAttr < vAttributes.size(); nAttr++ )
        {
            poa = (PortalObjectAttribute) vAttributes.elementAt( nAttr );
            vValue = poa.getData();
            // Attributes with no data are skipped, leaving the matching local or field at null.
            if ( vValue == null )
            {
                continue;
            }
            sAttrName = poa.getName();
            // Names are matched without regard to case, so the directory may return them in any
            // case.
            if ( sAttrName.equalsIgnoreCase( "bhConfig" ) )
            {
                vConfigRO = vValue;
            }
            else if ( sAttrName.equalsIgnoreCase( "bhConfigRW" ) )
            {
                vConfigRW = vValue;
            }
            else if ( sAttrName.equalsIgnoreCase( "bhConfigSecretStore" ) )
            {
                vConfigSS = vValue;
            }
            else if ( sAttrName.equalsIgnoreCase( "bhObjectGUID" ) )
            {
                if ( vValue.size() > 0 )
                {
                    // Only the first value is used, and its bytes are decoded with the platform
                    // default charset; writeObject encodes with getBytes() in the same default, so
                    // the two round-trip on one platform.
                    m_sGUID = new String( (byte[]) vValue.elementAt( 0 ) );
                }
            }
            else if ( sAttrName.equalsIgnoreCase( "bhGUIDList" ) )
            {
                m_vGUIDList = vValue;
            }
            else if ( sAttrName.equalsIgnoreCase( "bhCmAcceptList" ) )
            {
                m_vAcceptList = vValue;
            }
            else if ( sAttrName.equalsIgnoreCase( "bhCmAssignList" ) )
            {
                m_vAssignList = vValue;
            }
            else if ( sAttrName.equalsIgnoreCase( "bhCmInviteList" ) )
            {
                m_vInviteList = vValue;
            }
            else if ( sAttrName.equalsIgnoreCase( "bhCmApprovedList" ) )
            {
                m_vApprovedList = vValue;
            }
            else if ( sAttrName.equalsIgnoreCase( "bhCmDeniedList" ) )
            {
                m_vDeniedList = vValue;
            }
        }

        // The RO configuration is built even when the attribute was empty, so writeZip can call
        // m_ocRO.getRecords() without a null check.
        m_ocRO = new ObjectConfig( sPortalGUID, sObject, "bhConfig" );
        if ( vConfigRO != null )
        {
            m_ocRO.read( vConfigRO );
        }

        if ( ( nMode & DumpPortal.OPTION_RW ) != 0 )
        {
            // Under the RW flag an ObjectConfig exists even if the attribute held nothing, which
            // still gives writeObject a non-null m_ocRW to write records from.
            m_ocRW = new ObjectConfig( sPortalGUID, sObject, "bhConfigRW" );
            if ( vConfigRW != null )
            {
                m_ocRW.read( vConfigRW );
            }
        }

        if ( ( nMode & DumpPortal.OPTION_SS ) != 0 )
        {
            m_ocSS = new ObjectConfig( sPortalGUID, sObject, "bhConfigSecretStore" );
            if ( vConfigSS != null )
            {
                m_ocSS.read( vConfigSS );
            }
        }
        return;
    }

    /**
     *  This function writes the attributes for this object to a zip file
     *
     *  @param  zos ZipOutputStream
     *  @param  sBaseName String
     *  @param  nMode Integer
     */
    public void writeZip( ZipOutputStream zos, String sBaseName, int nMode )
            throws IOException
    {
        ZipOutputStream zosRec = null;
        ByteArrayOutputStream baos = null;
        Properties props = null;

        // Create a new ZIP of ZIP's...
        if ( ( nMode & DumpPortal.OPTION_ZIP_USERS ) == DumpPortal.OPTION_ZIP_USERS )
        {
            // The outer entry is opened before anything is written; its content is only copied in
            // at the end, after the inner zip is finished.
            zos.putNextEntry( new ZipEntry( new StringBuffer().append(
                sBaseName ).append( ".zip" ).toString() ) );
            baos = new ByteArrayOutputStream();
            zosRec = new ZipOutputStream( new BufferedOutputStream( baos ) );
        }
        else
        {
            // Without nesting, the record entries and the ".user" entry are written straight into
            // the caller's stream.
            zosRec = zos;
        }

        int nRecordsRO = 0;
        int nRecordsRW = 0;
        int nRecordsSS = 0;

        // Write other records...
        nRecordsRO = m_ocRO.getRecords().size();
        // The record count is taken before writing and stored in the properties, so the zip
        // constructor knows how many records to ask DumpRecord.readZip for.
        DumpRecord.writeZip( zosRec, new StringBuffer().append(
            sBaseName ).append( RO_EXT ).toString(), m_ocRO );

        if ( ( nMode & DumpPortal.OPTION_RW ) != 0 )
        {
            // Under the RW flag m_ocRW is null when the object came from a zip read without that
            // flag; then the count stays 0 and no "-RW" entry is written.
            if ( m_ocRW != null )
            {
                nRecordsRW = m_ocRW.getRecords().size();
                DumpRecord.writeZip( zosRec, new StringBuffer().append(
                    sBaseName ).append( RW_EXT ).toString(), m_ocRW );
            }
        }

        if ( ( nMode & DumpPortal.OPTION_SS ) != 0 )
        {
            if ( m_ocSS != null )
            {
                nRecordsSS = m_ocSS.getRecords().size();
                DumpRecord.writeZip( zosRec, new StringBuffer().append(
                    sBaseName ).append( SS_EXT ).toString(), m_ocSS );
            }
        }

        // write the user record...
        DumpLog.log( DT, new StringBuffer().append(
            "  Writing " ).append( sBaseName ).append( FILE_EXT
            ).append( " file for: [" ).append( m_sObject ).append( "]"
            ).toString() );
        // The ".user" entry is written last, after the record entries, so in a flat dump it
        // directly follows this object's record entries.
        zosRec.putNextEntry( new ZipEntry( new StringBuffer().append(
            sBaseName ).append( FILE_EXT ).toString() ) );

        props = new Properties();
        props.setProperty( PROP_OBJECT, m_sObject );
        // GUID is omitted when unknown; reading the dump back then gives a null m_sGUID and
        // writeObject skips the GUID attribute.
        if ( m_sGUID != null )
        {
            props.setProperty( PROP_GUID, m_sGUID );
        }
        props.setProperty( PROP_CLASS, m_sClass );
        // Null lists add no keys, and empty lists add none either, since the loop in
        // outputPropList never runs.
        DumpUtil.outputPropList( PROP_GUIDLIST, m_vGUIDList, props );
        DumpUtil.outputPropList( PROP_ACCEPTLIST, m_vAcceptList, props );
        DumpUtil.outputPropList( PROP_ASSIGNLIST, m_vAssignList, props );
        DumpUtil.outputPropList( PROP_INVITELIST, m_vInviteList, props );
        DumpUtil.outputPropList( PROP_APPROVEDLIST, m_vApprovedList, props );
        DumpUtil.outputPropList( PROP_DENIEDLIST, m_vDeniedList, props );
        // Counts for skipped sets are written as 0, so every ".user" entry carries all three keys.
        props.setProperty( PROP_NUMRECORDSRO, Integer.toString( nRecordsRO ) );
        props.setProperty( PROP_NUMRECORDSRW, Integer.toString( nRecordsRW ) );
        props.setProperty( PROP_NUMRECORDSSS, Integer.toString( nRecordsSS ) );
        // store writes to the current entry without closing the stream, so the entry can still be
        // closed afterwards.
        props.store( zosRec, null );

        if ( ( nMode & DumpPortal.OPTION_ZIP_USERS ) == DumpPortal.OPTION_ZIP_USERS )
        {
            // Closing the inner stream writes the inner zip's central directory and flushes the
            // buffer into baos; copying the bytes before this would give an incomplete archive.
            zosRec.close();
            zos.write( baos.toByteArray() );
        }
        // In nested mode this closes the "<base>.zip" entry; otherwise it closes the ".user" entry
        // opened above.
        zos.closeEntry();
    }

    /**
     *  This constructor reads the attributes for this object from the
     *  zip file.
     *
     *  @param  local ZipFile
     *  @param  sBaseName String
     *  @param  sPortalGUID String
     *  @param  nMode Integer
     *  @exception  IOException
     */
    public DumpUser( ZipFile local, String sBaseName, String sPortalGUID, int nMode )
            throws IOException
    {
        String sCount = null;
        ZipFile zIn = null;
        ZipEntry zeTemp = null;
        ZipEntry zeUserRec = null;
        Properties props = null;
        boolean bTemp = false;
        File ofTemp = null;
        InputStream is = null;

        int nRecordsRO = 0;
        int nRecordsRW = 0;
        int nRecordsSS = 0;

        DumpLog.log( DT, new StringBuffer().append( "  Reading file: [" ).append(
            sBaseName ).append( FILE_EXT ).append( "]" ).toString() );

        // zIn starts as the caller's archive and is only replaced when the data sits in a nested
        // zip.
        bTemp = false;
        ofTemp = null;
        zIn = local;

        // The flat layout is tried first, then the nested "<base>.zip" layout that writeZip
        // produces under OPTION_ZIP_USERS.
        zeUserRec = local.getEntry( new StringBuffer().append( sBaseName
            ).append( FILE_EXT ).toString() );
        if ( zeUserRec == null )
        {
            // It may be in a ZIP of ZIP's...
            zeTemp = local.getEntry( new StringBuffer().append( sBaseName
                ).append( ".zip" ).toString() );
            if ( zeTemp == null )
            {
                // With neither entry present the object cannot be read, and the constructor fails
                // with an IOException naming the base name.
                throw new IOException( new StringBuffer().append(
                    "File [" ).append( sBaseName ).append( "] not found."
                    ).toString() );
            }

            // ZipFile needs a real file for random access, so the nested archive is first copied
            // to a temporary file; deleteOnExit is a backup for the explicit delete below.
            ofTemp = File.createTempFile( "NPSDump", null );
            ofTemp.deleteOnExit();
            FileOutputStream os = new FileOutputStream( ofTemp );

            is = local.getInputStream( zeTemp );

            // Copies in 8 KB chunks until read returns a negative count at end of stream.
            byte bIn[] = new byte[8192];

            try
            {
                while( true )
                {
                    int nBytes = is.read( bIn, 0, bIn.length );
                    if ( nBytes < 0 )
                    {
                        break;
                    }
                    os.write( bIn, 0, nBytes );
                }
            }
            finally
            {
                // Both streams are closed even if the copy fails part way.
                is.close();
                os.close();
            }

            bTemp = true;
            // The nested archive is opened from the temporary copy, and all later entry lookups
            // use it.
            zIn = new ZipFile( ofTemp );

            zeUserRec = zIn.getEntry( new StringBuffer().append( sBaseName
                ).append( FILE_EXT ).toString() );
        }

        // The properties come from the ".user" entry of whichever archive held it.
        props = DumpPortal.loadProperties( zIn.getInputStream( zeUserRec ) );

        m_sObject = props.getProperty( PROP_OBJECT );
        m_sGUID = props.getProperty( PROP_GUID );
        m_sClass = props.getProperty( PROP_CLASS );

        sCount = props.getProperty( PROP_NUMRECORDSRO );
        // A missing count defaults to 0, while a non-numeric value throws NumberFormatException
        // out of the constructor.
        if ( sCount != null ) nRecordsRO = Integer.parseInt( sCount );
        sCount = props.getProperty( PROP_NUMRECORDSRW );
        if ( sCount != null ) nRecordsRW = Integer.parseInt( sCount );
        sCount = props.getProperty( PROP_NUMRECORDSSS );
        if ( sCount != null ) nRecordsSS = Integer.parseInt( sCount );

        // RO records are always read; RW and secret-store records are read only when the current
        // mode asks for them, whatever the dump contains.
        m_ocRO = DumpRecord.readZip( zIn, m_sObject, sPortalGUID,
            new StringBuffer().append( sBaseName ).append(
                RO_EXT ).toString(), nRecordsRO, "bhConfig" );

        if ( ( nMode & DumpPortal.OPTION_RW ) != 0 )
        {
            m_ocRW = DumpRecord.readZip( zIn, m_sObject, sPortalGUID,
                new StringBuffer().append( sBaseName ).append(
                    RW_EXT ).toString(), nRecordsRW, "bhConfigRW" );
        }

        if ( ( nMode & DumpPortal.OPTION_SS ) != 0 )
        {
            m_ocSS = DumpRecord.readZip( zIn, m_sObject, sPortalGUID,
                new StringBuffer().append( sBaseName ).append(
                    SS_EXT ).toString(), nRecordsSS, "bhConfigSecretStore" );
        }

        // Each list is rebuilt from "<key>0", "<key>1" and so on until the first missing index;
        // with no "<key>0" the field stays null.
        m_vGUIDList = DumpUtil.readPropList( PROP_GUIDLIST, props );
        m_vAcceptList = DumpUtil.readPropList( PROP_ACCEPTLIST, props );
        m_vAssignList = DumpUtil.readPropList( PROP_ASSIGNLIST, props );
        m_vInviteList = DumpUtil.readPropList( PROP_INVITELIST, props );
        m_vApprovedList = DumpUtil.readPropList( PROP_APPROVEDLIST, props );
        m_vDeniedList = DumpUtil.readPropList( PROP_DENIEDLIST, props );
        // Only a temporary nested archive is closed and deleted here; the caller's ZipFile stays
        // open for the caller.
        if ( bTemp )
        {
            zIn.close();
            ofTemp.delete();
        }
    }

    /**
     *  This function writes the attributes for this object to the Portal.
     *
     *  @param  portalConnection  PortalConnection
     *  @param  sPortalDN  String
     *  @param  nMode  Integer
     *  @param  nNum  Integer
     *  @param  nTot  Integer
     *  @exception  PortalDirectoryException
     */
    public void writeObject( PortalConnection portalConnection, String sPortalDN,
        int nMode, int nNum, int nTot )
            throws PortalDirectoryException
    {
        // With nNum 3 and nTot 10 the message ends with " (3/10)", giving progress through the
        // caller's object list.
        StringBuffer sb = new StringBuffer();

        sb.append( "  Modifying " );
        sb.append( m_sClass );
        sb.append( " object: [" );
        sb.append( m_sObject );
        sb.append( "]" );
        sb.append( " (" );
        sb.append( Integer.toString( nNum ) );
        sb.append( "/" );
        sb.append( Integer.toString( nTot ) );
        sb.append( ")" );

        DumpLog.log( DT, sb.toString() );

        // Write modifications...  Start by building the aux classes array...
        Vector vAuxClasses = new Vector();
        // The bhConfig auxiliary class is always requested; the others are added only when their
        // data will be written.
        vAuxClasses.add( "bhConfig" );

        // nRights counts the trustee entries added further down and sizes the parallel arrays; RO
        // adds 2 (bhConfig and bhObjectGUID). For example, RO present, RW flag on and a non-empty
        // GUID list give 2 + 1 + 1 = 4.
        int nRights = 0;
        if ( m_ocRO != null )
        {
            // There are RO recs...
            nRights += 2;
        }

        // The RW trustee right is counted on the flag alone, while the auxiliary class also needs
        // a loaded m_ocRW; the secret-store block follows the same pattern.
        if ( ( nMode & DumpPortal.OPTION_RW ) != 0)
        {
            // There are RW recs...
            nRights++;
            if ( m_ocRW != null )
            {
                vAuxClasses.add( "bhConfigRW" );
            }
        }
        if ( ( nMode & DumpPortal.OPTION_SS ) != 0)
        {
            // Secret store intended...
            nRights++;
            if ( m_ocSS != null )
            {
                vAuxClasses.add( "bhConfigSecretStore" );
            }
        }
        if ( ( m_vGUIDList != null ) && ( m_vGUIDList.size() > 0 ) )
        {
            // There is a GUID list...
            nRights++;
        }

        // For anyone using the CM's...
        if ( ( ( m_vAcceptList !=  null ) && ( m_vAcceptList.size() > 0 ) )
            || ( ( m_vAssignList !=  null ) && ( m_vAssignList.size() > 0 ) )
            || ( ( m_vInviteList !=  null ) && ( m_vInviteList.size() > 0 ) )
            || ( ( m_vApprovedList !=  null ) && ( m_vApprovedList.size() > 0 ) )
            || ( ( m_vDeniedList !=  null ) && ( m_vDeniedList.size() > 0 ) ) )
        {
            // One auxiliary class name is added when any of the five lists has an entry, and it
            // covers the writes of all five list attributes.
            vAuxClasses.add( "bhCmAcceptList" );
        }

        String sAuxClasses[] = new String[vAuxClasses.size()];
        vAuxClasses.toArray( sAuxClasses );

        try
        {
            // If the auxiliary classes cannot be added, the failure is logged as a possibly
            // missing object and the method returns before any attribute or trustee is written.
            portalConnection.addAuxClasses( m_sObject, sAuxClasses );
        }
        catch ( PortalDirectoryException x )
        {
            DumpLog.log( DT, new StringBuffer().append(
                "Object " ).append( m_sObject ).append(
                " may not exist." ).toString() );
            DumpLog.log( DT, x.getLocalizedMessage() );
            return;
        }

        // Add the ID if necessary...
        if ( m_sGUID != null )
        {
            // The GUID is written back as the bytes of its string, matching how the first
            // constructor decoded it.
            portalConnection.writeByteArrayAttribute( m_sObject, "bhObjectGUID", m_sGUID.getBytes() );
        }

        int nIndex = 0;
        // The five arrays run in parallel: the same index describes one trustee entry, and each
        // block below fills its slot and advances nIndex.
        String sObjects[] = new String[nRights];
        String sAttributes[] = new String[nRights];
        int nPrivs[] = new int[nRights];
        boolean bInherits[] = new boolean[nRights];
        boolean bProtect[] = new boolean[nRights];

        // This test is the same one used to count nRights, which keeps nIndex within the arrays;
        // the RW, SS and GUID-list blocks also repeat their counting tests.
        if ( m_ocRO != null )
        {
            // Add trustee rights...
            sObjects[nIndex] = m_sObject;
            sAttributes[nIndex] = "bhConfig";
            nPrivs[nIndex] = 2;
            bInherits[nIndex] = false;
            bProtect[nIndex] = false;
            nIndex++;
            sObjects[nIndex] = m_sObject;
            sAttributes[nIndex] = "bhObjectGUID";
            nPrivs[nIndex] = 2;
            bInherits[nIndex] = false;
            bProtect[nIndex] = false;
            nIndex++;
            // Write records...
            m_ocRO.writePortalRecords( portalConnection );
        }

        // Under the RW flag the trustee entry is added even when no RW records were loaded; only
        // the record write depends on m_ocRW.
        if ( ( nMode & DumpPortal.OPTION_RW ) != 0 )
        {
            // Add trustee rights...
            sObjects[nIndex] = m_sObject;
            sAttributes[nIndex] = "bhConfigRW";
            nPrivs[nIndex] = 6;
            bInherits[nIndex] = false;
            bProtect[nIndex] = false;
            nIndex++;

            // Write records...
            if ( m_ocRW != null )
            {
                m_ocRW.writePortalRecords( portalConnection );
            }
        }

        if ( ( nMode & DumpPortal.OPTION_SS ) != 0 )
        {
            // Add trustee rights...
            sObjects[nIndex] = m_sObject;
            sAttributes[nIndex] = "bhConfigSecretStore";
            nPrivs[nIndex] = 6;
            bInherits[nIndex] = false;
            bProtect[nIndex] = false;
            nIndex++;

            // Write records...
            if ( m_ocSS != null )
            {
                m_ocSS.writePortalRecords( portalConnection );
            }
        }

        if ( ( m_vGUIDList != null ) && ( m_vGUIDList.size() > 0 ) )
        {
            // Add trustee rights...
            sObjects[nIndex] = m_sObject;
            sAttributes[nIndex] = "bhGUIDList";
            nPrivs[nIndex] = 2;
            bInherits[nIndex] = false;
            bProtect[nIndex] = false;
            nIndex++;

            // The GUID list is copied into a String array for the multi-valued write.
            String sGUIDs[] = new String[m_vGUIDList.size()];
            m_vGUIDList.toArray( sGUIDs );
            portalConnection.writeMultiStringAttribute(
                m_sObject, "bhGUIDList", sGUIDs, true );
        }

        // The five lists are written through writeGUIDList, which leaves the attribute alone when
        // a list is null or empty; they add no trustee entries.
        writeGUIDList( portalConnection, "bhCmAcceptList", m_vAcceptList );
        writeGUIDList( portalConnection, "bhCmAssignList", m_vAssignList );
        writeGUIDList( portalConnection, "bhCmInviteList", m_vInviteList );
        writeGUIDList( portalConnection, "bhCmApprovedList", m_vApprovedList );
        writeGUIDList( portalConnection, "bhCmDeniedList", m_vDeniedList );

        // Trustees are added last, once all attribute writes have been made; by now nIndex equals
        // nRights because each block used the same test as the counting above.
        portalConnection.addTrustees(
            m_sObject, sObjects, sAttributes, nPrivs, bInherits, bProtect );

        return;
    }


    /**
     *  This function writes a data line to the report file.
     *
     *  @param  out  BufferedWriter
     *  @param  sPortalGUID String
     *  @param  nMode Integer
     *  @param  nNum  Integer
     *  @param  nTot  Integer
     *  @param  dpPortal  DumpPortal
     *  @exception  IOException
     */
    public void writeReport( BufferedWriter out, String sPortalGUID, int nMode,
        int nNum, int nTot, DumpPortal dpPortal )
            throws IOException
    {
        StringBuffer sb = new StringBuffer();

        sb.append( "  Reporting on " );
        sb.append( m_sClass );
        sb.append( " object: [" );
        sb.append( m_sObject );
        sb.append( "]" );
        sb.append( " (" );
        sb.append( Integer.toString( nNum ) );
        sb.append( "/" );
        sb.append( Integer.toString( nTot ) );
        sb.append( ")" );

        DumpLog.log( DT, sb.toString() );

        // Objects without RO records are logged but produce no report lines.
        if ( ( m_ocRO == null ) || ( m_ocRO.getRecordCount() == 0 ) )
        {
            // Skip objects without RO records...
            return;
        }

        Inheritance inh = new Inheritance();
        // Scheme resolution starts from the portal GUID, this object's GUID and its RO
        // configuration.
        inh.readAll( sPortalGUID, m_sGUID, m_ocRO, true, true, true );

        // Write global stuff...
        int i;
        Scheme sch;

        // The branding-area scheme is reported first, then every object scheme in the order
        // Inheritance returns them, each as a separate report entry for this object.
        sch = inh.getBrandingAreaScheme();
        if ( sch != null )
        {
            DumpPortal.writeSchemeReport( m_sObject, sch, out, dpPortal );
        }

        Vector vObjects = inh.getObjectSchemes();
        if ( vObjects != null )
        {
            for ( i = 0; i < vObjects.size(); i++ )
            {
                sch = (Scheme) vObjects.elementAt( i );
                DumpPortal.writeSchemeReport( m_sObject, sch, out, dpPortal );
            }
        }

        return;
    }


    /**
     *  This function returns whether or not there was any data for this object.
     *
     *  @return  boolean
     */
    public boolean hasData()
    {
        boolean bResult = false;

        // Returns true as soon as any record set has records or any list has entries; null sets
        // and lists count as empty, so an object read with nothing gives false.
        if ( ( m_ocRO != null ) && ( m_ocRO.getRecordCount() > 0 ) )
        {
            bResult = true;
        }

        if ( ( m_ocRW != null ) && ( m_ocRW.getRecordCount() > 0 ) )
        {
            bResult = true;
        }

        if ( ( m_ocSS != null ) && ( m_ocSS.getRecordCount() > 0 ) )
        {
            bResult = true;
        }

        if ( ( m_vGUIDList != null ) && ( m_vGUIDList.size() > 0 ) )
        {
            bResult = true;
        }

        if ( ( m_vAcceptList != null ) && ( m_vAcceptList.size() > 0 ) )
        {
            bResult = true;
        }

        if ( ( m_vAssignList != null ) && ( m_vAssignList.size() > 0 ) )
        {
            bResult = true;
        }

        if ( ( m_vInviteList != null ) && ( m_vInviteList.size() > 0 ) )
        {
            bResult = true;
        }

        if ( ( m_vApprovedList != null ) && ( m_vApprovedList.size() > 0 ) )
        {
            bResult = true;
        }

        if ( ( m_vDeniedList != null ) && ( m_vDeniedList.size() > 0 ) )
        {
            bResult = true;
        }

        return( bResult );
    }

    /**
     *  This function validates all of the user objects to ensure that they
     *  still exist...
     *
     *  @param  dpPortal  DumpPortal
     */
    public void validateGUIDLists( DumpPortal dpPortal )
    {
        // Each list is pruned in place: DumpUtil.validateGUIDList drops GUIDs that
        // dpPortal.lookupGUID cannot resolve and ignores null lists, so later writes and zips see
        // only the surviving entries.
        DumpUtil.validateGUIDList( dpPortal, m_vGUIDList );
        DumpUtil.validateGUIDList( dpPortal, m_vAcceptList );
        DumpUtil.validateGUIDList( dpPortal, m_vAssignList );
        DumpUtil.validateGUIDList( dpPortal, m_vInviteList );
        DumpUtil.validateGUIDList( dpPortal, m_vApprovedList );
        DumpUtil.validateGUIDList( dpPortal, m_vDeniedList );
    }

    /**
     * Writes one list as a multi-valued string attribute of this object; a null or empty list
     * leaves the attribute untouched.
     */
    private void writeGUIDList( PortalConnection portalConnection, String sAttribute,
        Vector vList )
            throws PortalDirectoryException
    {
        if ( ( vList != null ) && ( vList.size() > 0 ) )
        {
            String sList[] = new String[vList.size()];
            vList.toArray( sList );
            portalConnection.writeMultiStringAttribute(
                m_sObject, sAttribute, sList, true );
        }
    }

}
