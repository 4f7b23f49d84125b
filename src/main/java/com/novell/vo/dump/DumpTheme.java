package com.novell.vo.dump;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;
import com.novell.vo.configManager.Inheritance;
import com.novell.vo.configManager.ObjectConfig;
import com.novell.vo.configManager.Scheme;
import com.novell.vo.configManager.ThemeConfig;
import com.novell.vo.gadgetManager.XmlUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Dump a theme.<br>
 * <b>Usage:</b><br>
 * <code><pre>
 * DumpTheme th = new DumpTheme( pc, themeFDN, portalGUID );
 *
 * // Write dump entries to the ZIP stream
 * th.writeZip( out, baseName );
 *
 * </pre></code>
 */
public class DumpTheme
{

   /** The recordDump file extension for reading in an old theme configuration */
   private static final String RO_EXT = "-RO";
   /** The theme file extension */
   private static final String FILE_EXT = ".theme";

   /** The string attribute for the user's DN */
   private static final String PROP_OWNER = "Owner";
   /** The string attribute for the DN */
   private static final String PROP_OBJECT = "Object";
   /** The string attribute for the theme's GUID */
   private static final String PROP_GUID = "GUID";
   /** The string attribute for the recordDump RO count */
   private static final String PROP_NUMRECORDSRO = "NumRecordsRO";
   /** The string attribute for object type */
   private static final String PROP_THEME = "Theme";
   /** The string attribute for parent module */
   private static final String PROP_PARENT_MODULE = "ParentModule";

   /** The theme DN */
   private String m_sObject = null;
   /** The object configuration records */
   private ObjectConfig m_oc = null;
   /** The theme configuration */
   private ThemeConfig m_thConfig = null;
   /** The users who were assigned this theme */
   private Vector m_vUserNames = null;

   //-------------------------------------------------------------------
   // Constructors & install

   /** Debugging tag */
   private static final String DT = "DumpTheme";

   /**
    * Constructor for writing, reads data from an existing theme.
    * @param pc The portalConnection
    * @param themeFDN The theme object's file distinguished name
    * @param portalGUID The portal's GUID
    * @throws PortalDirectoryException Throws if we get an LDAP error
    */
   public DumpTheme( PortalConnection pc, String themeFDN, String portalGUID ) throws PortalDirectoryException
   {
      m_sObject = themeFDN;

      // Read the theme
      m_thConfig = new ThemeConfig( pc, m_sObject );
      m_thConfig.setPortalGUID( portalGUID );

      // Read the theme object's config data
      m_oc = new ObjectConfig( portalGUID, m_sObject, "bhConfig" );
      m_oc.read( pc );

      // Read the themeList (to write a user list)
      m_vUserNames = m_thConfig.getAssignmentList( pc );

   }

   /**
    * Write the object to a ZIP file, includes object history data
    * @param out The ZIP output stream (from DumpFile)
    * @param baseName The base file name for this .theme
    */
   public void writeZip( ZipOutputStream out, String baseName ) throws IOException
   {
      int count = 0;

      // Store the number of RO records
      int numRecordsRO = m_oc.getRecords().size();

      // Write record config
      DumpRecord.writeZip( out, baseName + RO_EXT, m_oc );

      // Write out the theme data
      DumpLog.log( DT, "  " + "Writing " + baseName + FILE_EXT +
                   " file for: [" + m_sObject + "]" );
      out.putNextEntry( new ZipEntry( baseName + FILE_EXT ));
      Properties p = new Properties();
      p.setProperty( PROP_OBJECT, m_sObject );
      p.setProperty( PROP_GUID, m_thConfig.getGUID() );

      // Owner and ParentModule are multi-valued and are spread into the properties by DumpUtil
      // under these keys. The reading constructor uses the same keys.
      DumpUtil.outputPropList( PROP_OWNER, m_thConfig.getOwnerList(), p );

      DumpUtil.outputPropList( PROP_PARENT_MODULE, m_thConfig.getParentModuleList(), p );

      p.setProperty( PROP_NUMRECORDSRO, Integer.toString( numRecordsRO ));
      p.store( out, null );
      out.closeEntry();

   }

   /**
    * Constructor for reading, attempts to read a theme from a file
    *
    * @param zf The ZIP file
    * @param baseName The base name of this object, used to create filenames
    * @param portalGUID The portal's GUID
    * @throws IOException Throws if we can't open or read the file
    */
   public DumpTheme( ZipFile zf, String baseName, String portalGUID ) throws IOException
   {
      String s = null;
      Properties p = null;
      String guid;
      int numRecordsRO = 0;

      // This is .theme file name
      String themeFileName = baseName + FILE_EXT;
      DumpLog.log( DT, "  " + "Reading file: [" + themeFileName + "]" );
      // The entry name must match the one writeZip used: baseName plus ".theme".
      p = DumpPortal.loadProperties( zf.getInputStream( zf.getEntry( themeFileName )));

      // Read in the theme configuration
      m_thConfig = new ThemeConfig();
      m_sObject = p.getProperty( PROP_OBJECT );

      m_thConfig.setFDN( m_sObject );
      guid = p.getProperty( PROP_GUID );
      m_thConfig.setGUID( guid );

      Vector owners = DumpUtil.readPropList( PROP_OWNER, p );
      // The owner list is replaced only when the file lists at least one owner. Otherwise
      // ThemeConfig keeps its own default. ParentModule below is set unconditionally, even when it
      // reads as empty or null.
      if (owners != null && owners.size() > 0)
         m_thConfig.setOwnerList(owners);

      m_thConfig.setParentModuleList( DumpUtil.readPropList( PROP_PARENT_MODULE, p ));

      s = p.getProperty( PROP_NUMRECORDSRO );
      // A missing NumRecordsRO leaves the count at 0, so DumpRecord.readZip returns null and m_oc
      // stays null. writeObject, writeReport and getGadgetAssignments all check for that.
      if( s != null ) {
         numRecordsRO = Integer.parseInt( s );
      }

      // Read config
      m_oc = DumpRecord.readZip( zf, m_sObject, portalGUID, baseName + RO_EXT, numRecordsRO );

   }

   /**
    * Install the theme to the portal. Restores the theme and its associations to the
    * base objects and all of its configuration.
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

      // Check if the object exists:
      try {
         // Existence is judged only by whether the lookup throws. Any PortalDirectoryException
         // sends the theme down the create path.
         DumpPortal.getCachedObjectType( pc, m_sObject );
         objectExists = true;
      } catch( PortalDirectoryException e ) {
         objectExists = false;
      }

      if( objectExists ) {
         updateObject( pc, containerFDN, i, iTotal );
      } else {
         StringBuffer msg = new StringBuffer();
         msg.append( "  Creating theme object: [" );
         msg.append( m_sObject );
         msg.append( "]" ).append( " (" ).append( Integer.toString( i ));
         msg.append( "/" ).append( Integer.toString( iTotal ));
         msg.append( ")" );
         DumpLog.log( DT, msg.toString() );

         m_thConfig.createObject( pc, m_sObject, containerFDN );
      }

      /* Now that the theme has owners it can be assigned to the user
       * at any point in time.
       */
      Vector ownerList = m_thConfig.getOwnerList();
      // Owners are added after the object exists. A failure is logged and skipped, so one bad
      // owner DN neither stops the other owners nor prevents the record write below.
      if (ownerList != null) {
         String ownerDN = null;
         for (int ii = 0; ii < ownerList.size(); ii++) {
            ownerDN = (String)ownerList.elementAt(ii);
            try {
               m_thConfig.addOwner(pc, ownerDN);
            }
            catch (PortalDirectoryException e) {
               DumpLog.log( DT, "  Error adding theme owner: " + ownerDN);
               DumpLog.log(DT, e.getLocalizedMessage());
            }
            ownerDN = null;
         }
      }

      // Configuration records are written last, after the object and its owners, and only when the
      // dump contained records.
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
      msg.append( "  Updating theme object: [" );
      msg.append( m_sObject );
      msg.append( "]" ).append( " (" ).append( Integer.toString( i ));
      msg.append( "/" ).append( Integer.toString( iTotal ));
      msg.append( ")" );
      DumpLog.log( DT, msg.toString() );

      // The portal DN is set only on the update path. createObject receives the container
      // directly.
      m_thConfig.setPortalDN( containerFDN );
      m_thConfig.writeParameters( pc );

      // Overwrites the existing theme's GUID attribute with the dumped GUID. getBytes() encodes
      // with the platform default charset.
      pc.writeByteArrayAttribute( m_sObject, "bhObjectGUID", (m_thConfig.getGUID()).getBytes());

   }

   //-------------------------------------------------------------------
   // Accessors

   /**
    * Generate a human-friendly interpretation of the Theme
    * @param os The report output stream
    * @param portalGUID The portalGUID
    * @param iOptions The report options
    * @param iIndex The current index number
    * @param count The object count for this type
    * @param dp The dumpPortal we're reporting on
    */
   public void writeReport( BufferedWriter os, String portalGUID, int iOptions,
                            int iIndex, int count, DumpPortal dp ) throws IOException
   {
      String guid = null;
      Vector sa = null;

      StringBuffer msg = new StringBuffer();
      msg.append( "  Reporting on theme object: [" );
      msg.append( m_sObject );
      msg.append( "]" ).append( " (" ).append( Integer.toString( iIndex ));
      msg.append( "/" ).append( Integer.toString( count ));
      msg.append( ")" );
      DumpLog.log( DT, msg.toString() );

      // Write theme
      XmlUtil.writeStartTag( PROP_THEME, os );

      XmlUtil.writeCDataTag( "DN", m_sObject, os );
      guid = m_thConfig.getGUID();

      if( null != guid ) {
         XmlUtil.writeCDataTag( "GUID", guid, os );
      }

      //write Owner
      Vector vec = m_thConfig.getOwnerList();
      String dn = null;
      if( vec != null ) {
         for( int i = 0; i < vec.size(); i++ ) {
            dn = (String) vec.elementAt( i );
            XmlUtil.writeCDataTag( PROP_OWNER, dn, os );
         }
      }

      //write ParentModule
      vec = m_thConfig.getParentModuleList();
      if( vec != null ) {
         for( int i = 0; i < vec.size(); i++ ) {
            dn = (String) vec.elementAt( i );
            XmlUtil.writeCDataTag( PROP_PARENT_MODULE, dn, os );
         }
      }

      // Write schemes
      if( m_oc != null ) {
         if( m_oc.getRecordCount() > 0 ) {
            Inheritance i = new Inheritance();
            i.readAll( portalGUID, m_thConfig.getGUID(), m_oc, true, true, true );

            // Themes report branding-area schemes. DumpPortalGroup reports object schemes instead.
            sa = i.getBrandingAreaSchemes();
            if( sa != null ) {
               for( int k = 0; k < sa.size(); k++ ) {
                  Scheme s = (Scheme) sa.elementAt( k );
                  DumpPortal.writeSchemeReport( m_sObject, s, os, dp );
               }
            }
         }
      }

      XmlUtil.writeEndTag( PROP_THEME, os );

   }

   /**
    * Return the Theme GUID
    * @return The theme GUID
    */
   public String getGUID()
   {
      if( m_thConfig != null ) {
         return( m_thConfig.getGUID() );
      }
      return( null );
   }

   /**
    * Return the Theme FQDN
    * @return The theme FQDN
    */
   public String getFDN()
   {
      if( m_thConfig != null ) {
         return( m_thConfig.getFDN() );
      }
      return( null );
   }

   /**
    * Get the user list
    * @return The user List
    */
   public Vector getUsers()
   {
      // This is null for a theme read from a ZIP, because only the directory-reading constructor
      // fills it.
      return( m_vUserNames );
   }

   /**
    * Get gadget assignments for this theme
    * @param portalGUID The PCO guid
    * @return The gadget assignment list
    */
   public Vector getGadgetAssignments( String portalGUID )
   {
      Vector assignmentList;

      // Returns null when there are no records, when no branding-area schemes are found, or when
      // the scheme list is empty.
      if( (m_oc != null) && (m_oc.getRecordCount() > 0) ) {
         Inheritance i = new Inheritance();
         i.readAll( portalGUID, m_thConfig.getGUID(), m_oc, true, true, true );

         Vector brandingAreaSchemes = i.getBrandingAreaSchemes();
         if( brandingAreaSchemes != null ) {
            // Only the first branding area scheme is used
            for( int k = 0; k < brandingAreaSchemes.size(); k++ ) {
               Scheme s = (Scheme) brandingAreaSchemes.elementAt( k );
               assignmentList = s.getGadgetAssignments();
               return( assignmentList );
            }
         }
      }

      return( null );

   }

}
