package com.novell.vo.dump;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;
import com.novell.vo.configManager.Inheritance;
import com.novell.vo.configManager.ObjectConfig;
import com.novell.vo.configManager.PortalGroupConfig;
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
 * Dump a portal group.<br>
 * 
 * Each portal group is stored in 1 + n entries, where :<br>
 * 1   - portal group file .pgroup
 * n   - base object's configuration records (-REC entries)
 *<p>
 * <b>Usage:</b><br>
 * <code><pre>
 * DumpPortalGroup pg = new DumpPortalGroup( connection, pgFDN, portalGUID );
 *
 * // Write dump entries to the ZIP stream
 * pg.writeZip( out, baseName );
 *
 * </pre></code>
 */
public class DumpPortalGroup
{

   /** The recordDump file extension for reading in an old portal group configuration */
   private static final String RO_EXT = "-RO";
   /** The portal group file extension */
   private static final String FILE_EXT = ".pgroup";

   /** The MV string attribute for the guidList */
   private static final String PROP_GUIDLIST = "GUIDList";
   /** The string attribute for the filter query */
   private static final String PROP_QUERY = "Query";
   /** The string attribute for the DN */
   private static final String PROP_OBJECT = "Object";
   /** The string attribute for the portal group's GUID */
   private static final String PROP_GUID = "GUID";
   /** The string attribute for the object type */
   private static final String PROP_PORTALGROUP = "PortalGroup";
   /** The string attribute for the recordDump RO count */
   private static final String PROP_NUMRECORDSRO = "NumRecordsRO";

   /** The portal group object DN */
   private String m_sObject = null;

   /** The object configuration records */
   private ObjectConfig m_oc = null;
   /** The portal group configuration */
   private PortalGroupConfig m_pgc = null;

   /** Debugging tag */
   private static final String DT = "DumpPortalGroup";

   /**
    * Constructor for writing, reads data from an existing portal group.
    * @param pc The portalConnection
    * @param pgFDN The portalgroup object's file distinguished name
    * @param portalGUID The portal's GUID
    * @throws PortalDirectoryException Throws if we get an LDAP error
    */
   public DumpPortalGroup( PortalConnection pc,
                           String pgFDN,
                           String portalGUID ) throws PortalDirectoryException
   {
      m_sObject = pgFDN;

      m_pgc = new PortalGroupConfig( pc, m_sObject, portalGUID );

      // Read the PG object's config data
      m_oc = new ObjectConfig( portalGUID, m_sObject, "bhConfig" );
      m_oc.read( pc );
   }

   /**
    * Write the object to a ZIP file, includes object history data
    * @param out The ZIP output stream (from DumpFile)
    * @param baseName The base file name for this .pgroup
    */
   public void writeZip( ZipOutputStream out, String baseName ) throws IOException
   {
      int count = 0;

      // The count is taken from the same record list that DumpRecord.writeZip walks next, so
      // NumRecordsRO equals the number of "-RO-REC<n>" entry pairs written. The reading
      // constructor uses it to find them; for example, 3 records are stored as baseName-RO-REC0
      // through baseName-RO-REC2.
      int numRecordsRO = m_oc.getRecords().size();

      // Write record config
      DumpRecord.writeZip( out, baseName + RO_EXT, m_oc );

      // Write out the object data
      DumpLog.log( DT, "  " + "Writing " + baseName + FILE_EXT +
                   " file for: [" + m_sObject + "]" );
      // The record entries come before the .pgroup entry in the ZIP. putNextEntry starts a new
      // entry after DumpRecord has closed its last one.
      out.putNextEntry( new ZipEntry( baseName + FILE_EXT ));
      Properties p = new Properties();
      p.setProperty( PROP_OBJECT, m_sObject );
      p.setProperty( PROP_GUID, m_pgc.getGUID() );
      // Properties rejects null values, so Query is stored only when present. On read, a missing
      // key comes back as null and is passed to setQueryString as is.
      if( m_pgc.getQueryString() != null ) {
         p.setProperty( PROP_QUERY, m_pgc.getQueryString() );
      }
      // GUIDList is multi-valued, so DumpUtil spreads it into the properties under this key. The
      // reading constructor must use the same key with readPropList.
      DumpUtil.outputPropList( PROP_GUIDLIST, m_pgc.getGUIDList(), p );
      p.setProperty( PROP_NUMRECORDSRO, Integer.toString( numRecordsRO ));
      // Properties.store leaves the ZIP stream open, which lets closeEntry and later entries
      // follow. A null comment writes only the timestamp comment line.
      p.store( out, null );
      out.closeEntry();

   }

   /**
    * Constructor for reading, attempts to read a portal group from a file
    *
    * @param zf The ZIP file
    * @param baseName The base name of this object, used to create filenames
    * @param portalGUID The portal's GUID
    * @throws IOException Throws if we can't open or read the file
    */
   public DumpPortalGroup( ZipFile zf, String baseName, String portalGUID ) throws IOException
   {
      Properties p = null;
      int numRecordsRO = 0;

      DumpLog.log( DT, "  " + "Reading file: [" + baseName + FILE_EXT + "]");
      // The entry name must be built exactly as writeZip built it: baseName plus ".pgroup".
      p = DumpPortal.loadProperties( zf.getInputStream( zf.getEntry( baseName + FILE_EXT )));

      m_pgc = new PortalGroupConfig();
      m_sObject = p.getProperty( PROP_OBJECT );
      m_pgc.setFDN( m_sObject );
      m_pgc.setGUID( p.getProperty( PROP_GUID ));
      m_pgc.setQueryString( p.getProperty( PROP_QUERY ));

      m_pgc.setGUIDList( DumpUtil.readPropList( PROP_GUIDLIST, p ));
      // Runs after setQueryString so it parses the query just loaded from the file.
      m_pgc.parseQueryString();
      String sNumRecordsRO = p.getProperty( PROP_NUMRECORDSRO );
      // A file without NumRecordsRO leaves the count at 0, and DumpRecord.readZip then returns
      // null, so m_oc stays null. writeObject and writeReport check for that. A non-numeric value
      // throws NumberFormatException.
      if( sNumRecordsRO != null ) {
         numRecordsRO = Integer.parseInt( sNumRecordsRO );
      }

      // Read config
      m_oc = DumpRecord.readZip( zf, m_sObject, portalGUID, baseName + RO_EXT, numRecordsRO );

   }

   /**
    * Install the portal group to the portal. Restores the portal group and all
    * of its configuration.
    * @param pc The portalConnection
    * @param containerFDN The container where the record will go
    * @param i The object count
    * @param iTotal The total count
    * @throws PortalDirectoryException Throws if modify records fail
    */
   public void writeObject( PortalConnection pc, String containerFDN,
                            int i, int iTotal ) throws PortalDirectoryException
   {
      boolean objectExists = false;

      /** Build PG's portal list first */
      Vector<String> v = new Vector<String>();
      // The target container becomes the group's only portal DN. This is set before the create or
      // update below, which both use m_pgc.
      v.add( containerFDN );
      m_pgc.setPortalDNs( v );

      // Check if the object exists:
      try {
         // Existence is judged only by whether the lookup throws. Any PortalDirectoryException,
         // not just "not found", leads to the create branch.
         DumpPortal.getCachedObjectType( pc, m_sObject );
         objectExists = true;
      } catch( PortalDirectoryException e ) {
         objectExists = false;
      }

      if( objectExists ) {
         updateObject( pc, containerFDN, i, iTotal );
      } else {
         StringBuffer msg = new StringBuffer();
         msg.append( "  Creating portal group object: [" );
         msg.append( m_sObject );
         msg.append( "]" ).append( " (" ).append( Integer.toString( i ));
         msg.append( "/" ).append( Integer.toString( iTotal ));
         msg.append( ")" );
         DumpLog.log( DT, msg.toString() );
         m_pgc.createObject( pc, m_sObject, containerFDN );
      }

      // Records are written after the object exists, on both the create and update paths. m_oc is
      // null when the dump held no records.
      if( m_oc != null ) {
         m_oc.writePortalRecords( pc );
      }

   }

   /**
    * Update the object
    * @param pc The portalConnection
    * @param containerFDN The container where the record will go
    * @param i The object count
    * @param iTotal The total count
    * @throws PortalDirectoryException Throws if modify records fail
    */
   private void updateObject( PortalConnection pc, String containerFDN,
                              int i, int iTotal ) throws PortalDirectoryException
   {
      StringBuffer msg = new StringBuffer();
      msg.append( "  Updating portal group object: [" );
      msg.append( m_sObject );
      msg.append( "]" ).append( " (" ).append( Integer.toString( i ));
      msg.append( "/" ).append( Integer.toString( iTotal ));
      msg.append( ")" );
      DumpLog.log( DT, msg.toString() );

      m_pgc.writeParameters( pc );
      m_pgc.writeGUIDList( pc );
      // Overwrites the existing object's GUID attribute with the GUID from the dump. getBytes()
      // encodes with the platform default charset.
      pc.writeByteArrayAttribute( m_sObject, "bhObjectGUID", (m_pgc.getGUID()).getBytes());
   }

   /**
    * Generate a human-friendly interpretation of the PortalGroup
    * @param os The report output stream
    * @param portalGUID The portalGUID
    * @param iOptions The report options
    * @param iIndex The current index number
    * @param count The object count for this type
    * @param dp The dumpPortal we're report on
    */
   public void writeReport( BufferedWriter os, String portalGUID, int iOptions,
                            int iIndex, int count, DumpPortal dp ) throws IOException
   {
      StringBuffer msg = new StringBuffer();
      msg.append( "  Reporting on portal group object: [" );
      msg.append( m_sObject );
      msg.append( "]" ).append( " (" ).append( Integer.toString( iIndex ));
      msg.append( "/" ).append( Integer.toString( count ));
      msg.append( ")" );
      DumpLog.log( DT, msg.toString() );

      // Write portal group
      XmlUtil.writeStartTag( PROP_PORTALGROUP, os );

      // Write DN
      XmlUtil.writeCDataTag( "DN", m_sObject, os );
      if( null != m_pgc.getQueryString() ) {
         // Parsed again here so the filter and host getters below reflect the current query
         // string.
         m_pgc.parseQueryString();
         // The password the query carries for the other directory is masked in the report.
         XmlUtil.writeCDataTag( "Query", m_pgc.getQueryString().replaceAll( "(?i)(X-BINDPW=)[^,]*", "$1********" ), os );
         String filterString = m_pgc.getFilterString();
         if( filterString != null ) {
            XmlUtil.writeCDataTag( "FilterString", filterString, os );
         }
         // UseSSL is reported only when a host name is present.
         String hostName = m_pgc.getHostName();
         if( hostName != null ) {
            XmlUtil.writeCDataTag( "HostName", hostName, os );
            StringBuffer buf = new StringBuffer();
            buf.append( m_pgc.getUseSSL() );
            XmlUtil.writeCDataTag( "UseSSL", buf.toString(), os );
         }
         String hostUserName = m_pgc.getHostUserName();
         if( hostUserName != null ) {
            XmlUtil.writeCDataTag( "HostUserName", hostUserName, os );
         }
         String hostPassword = m_pgc.getHostPassword();
         if( hostPassword != null ) {
            XmlUtil.writeCDataTag( "HostPassword", "********", os );
         }
      }

      // Write schemes
      if( m_oc != null ) {
         // Inheritance is built only when records exist. Portal groups report object schemes,
         // while DumpTheme reports branding-area schemes.
         if( m_oc.getRecordCount() > 0 ) {
            Inheritance i = new Inheritance();
            i.readAll( portalGUID, m_pgc.getGUID(), m_oc, true, true, true );
            Vector sa = i.getObjectSchemes();
            if( sa != null ) {
               for( int k = 0; k < sa.size(); k++ ) {
                  Scheme s = (Scheme) sa.elementAt( k );
                  DumpPortal.writeSchemeReport( m_sObject, s, os, dp );
               }
            }
         }
      }

      XmlUtil.writeEndTag( PROP_PORTALGROUP, os );

   }

   /**
    * Grant container rights to all containers in the filter query
    * @param pc The portalConnection
    * @param container The container where the records will go
    * @param rights The rights to grant
    * @throws PortalDirectoryException
    */
   public void grantContainerRights( PortalConnection pc, String container, Vector rights ) throws PortalDirectoryException
   {
      if( m_pgc != null ) {
         // Rights go to the containers named in the group's filter query, not only to the given
         // container.
         m_pgc.grantFilterStringRights( pc, container, rights );
      }
   }

}
