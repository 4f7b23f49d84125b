package com.novell.vo.dump;

import com.novell.vo.configManager.ObjectConfig;
import com.novell.vo.configManager.ObjectConfigRecord;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Dump an object configuration record
 *<p>
 */
public class DumpRecord
{

   /** The file extension for each record within an object's configuration */
   private static final String FILE_EXT = "-REC";
   /**
    * Each record is stored as two entries, <base>-REC<n>.recordHeader (properties) and
    * <base>-REC<n>.recordData (raw bytes). For example, base "x-RO" and index 0 give
    * "x-RO-REC0.recordHeader" and "x-RO-REC0.recordData".
    */
   private static final String FILE_EXT_HEADER = ".recordHeader";
   private static final String FILE_EXT_DATA = ".recordData";

   /** The recordType property */
   private static final String PROP_TYPE = "Type";
   /** The recordPortalGUID property */
   private static final String PROP_PORTALGUID = "PortalGUID";
   /** The recordObjectGUID property */
   private static final String PROP_OBJECTGUID = "ObjectGUID";
   /** The recordSchemeID property */
   private static final String PROP_SCHEMEID = "SchemeID";
   /** The recordGadgetID property */
   private static final String PROP_GADGETID = "GadgetID";

   /**
    * Write the records to a ZIP file, closes the entry!
    * @param out The ZIP output stream (from DumpFile)
    * @param baseName The base filename of this record's file
    * @param oc The object configuration that contains the record(s) we're dumping
    */
   public static void writeZip( ZipOutputStream out, String baseName, ObjectConfig oc ) throws IOException
   {
      Vector v = null;
      ObjectConfigRecord ocr = null;
      int i = 0;
      Enumeration e = null;

      v = oc.getRecords();
      e = v.elements();
      while( e.hasMoreElements() ) {
         ocr = (ObjectConfigRecord) e.nextElement();

         StringBuffer sb = new StringBuffer( baseName );
         // Indexes start at 0 and rise by one in Vector order. readZip rebuilds the names from 0
         // to numRecordsRO-1, so the numbering must stay contiguous.
         sb.append( FILE_EXT ).append( Integer.toString( i++ ));
         writeZip( out, sb.toString(), ocr );
      }

   }

   /**
    * Write a single record to zip
    * @param out The ZIP output stream (from DumpFile)
    * @param baseName The base filename of this record's file
    * @param ocr The configuration record we're dumping
    * @throws IOException Thrown if we fail to write
    */
   public static void writeZip( ZipOutputStream out, String baseName,
                                ObjectConfigRecord ocr ) throws IOException
   {

      // Write out the record header
      out.putNextEntry( new ZipEntry( baseName + FILE_EXT_HEADER ));
      Properties p = new Properties();
      p.setProperty( PROP_TYPE, Integer.toString( ocr.getType() ));
      // The PCO value is stored under the PortalGUID key and restored with setPCO.
      p.setProperty( PROP_PORTALGUID, ocr.getPCO() );
      p.setProperty( PROP_OBJECTGUID, ocr.getObjectGUID() );
      p.setProperty( PROP_SCHEMEID, Integer.toString( ocr.getSchemeID() ));
      p.setProperty( PROP_GADGETID, Integer.toString( ocr.getGadgetID() ));
      // store does not close the ZIP stream, so the data entry can follow in the same stream.
      p.store( out, null );

      // Write out the record data
      out.putNextEntry( new ZipEntry( baseName + FILE_EXT_DATA ));
      byte[] data = ocr.getRecordData();
      out.write( data, 0, data.length );
      out.closeEntry();

      // The global record counter is bumped once per record, both when writing and when reading.
      DumpPortal.addRecord();
   }

   /**
    * Read a ZIP file containing records, using the "bhConfig" config module
    * @param zf The ZIP file
    * @param object The object DN
    * @param baseName The base name of this object, used to get records and create filenames
    * @param numRecordsRO The number of records in this object
    * @param portalGUID The portal's GUID
    * @return The object configuration
    * @throws IOException
    */
   public static ObjectConfig readZip( ZipFile zf, String object,
                                       String portalGUID, String baseName, int numRecordsRO ) throws IOException
   {
      return readZip( zf, object, portalGUID, baseName, numRecordsRO, "bhConfig" );
   }

   /**
    * Read a ZIP file containing records
    * @param zf The ZIP file
    * @param object The object DN
    * @param baseName The base name of this object, used to get records and create filenames
    * @param numRecordsRO The number of records in this object
    * @param portalGUID The portal's GUID
    * @param strConfigModule The config module
    * @return The object configuration
    * @throws IOException
    */
   public static ObjectConfig readZip( ZipFile zf, String object,
                                       String portalGUID, String baseName, int numRecordsRO, String strConfigModule ) throws IOException
   {
      String sRecName = null;
      String s = null;
      ObjectConfig oc = null;
      ObjectConfigRecord ocr = null;
      Properties p = null;
      InputStream in = null;

      int count = 0;
      int type = 0;

      // Zero records gives null rather than an empty ObjectConfig. Callers test for null before
      // use.
      if( 0 == numRecordsRO ) {
         return null;
      }

      // Make a place to store incoming records
      oc = new ObjectConfig( portalGUID, object, strConfigModule );

      while( count < numRecordsRO ) {

         // Create a name for this record
         StringBuffer sb = new StringBuffer( baseName );
         sb.append( FILE_EXT ).append( Integer.toString( count++ ));

         // Read in the record name
         sRecName = sb.toString();
         p = DumpPortal.loadProperties( zf.getInputStream( zf.getEntry( sRecName + FILE_EXT_HEADER )));

         // Make a new record
         ocr = new ObjectConfigRecord();

         // Read in the record properties
         s = p.getProperty( PROP_TYPE );
         // A missing header key leaves the record's default for that field. A non-numeric Type,
         // SchemeID or GadgetID throws NumberFormatException.
         if( s != null ) {
            type = Integer.parseInt( s );
            ocr.setType( type );
         }
         s = p.getProperty( PROP_PORTALGUID );
         if( s != null ) {
            ocr.setPCO( s );
         }
         s = p.getProperty( PROP_OBJECTGUID );
         if( s != null ) {
            ocr.setObjectGUID( s );
         }
         s = p.getProperty( PROP_SCHEMEID );
         if( s != null ) {
            ocr.setSchemeID( Integer.parseInt( s ));
         }
         s = p.getProperty( PROP_GADGETID );
         if( s != null ) {
            ocr.setGadgetID( Integer.parseInt( s ));
         }

         // Get the entire data buffer (the file is internally compressed)
         ZipEntry ze = zf.getEntry( sRecName + FILE_EXT_DATA );
         in = zf.getInputStream( ze );
         // The buffer size is the entry's uncompressed size from the ZIP directory. The cast to
         // int caps a record below 2 GB.
         int iSize = (int) ze.getSize();
         byte[] bData = new byte[iSize];

         // Read into a giant buffer, in pieces (large buffers):
         int iRead = 0;
         int iOff = 0;
         // read may return fewer bytes than requested, so this loops until the buffer is full or
         // the stream reports end (-1). If the stream ends early, the remaining bytes stay zero.
         try {
            while(( iOff < iSize ) &&
                  (( iRead = in.read( bData, iOff, iSize - iOff )) >= 0 )) {
               iOff += iRead;
            }
         } finally {
            in.close();
         }

         // Add record to the configuration
         ocr.setRecordData( bData );

         // Records are added in index order, which rebuilds the order they were dumped in.
         oc.addRecord( ocr );

         DumpPortal.addRecord();
      }

      return( oc );
   }

}
