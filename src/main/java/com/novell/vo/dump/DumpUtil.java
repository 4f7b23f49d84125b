package com.novell.vo.dump;

import java.util.Properties;
import java.util.Vector;

/**
 * Static helpers that store string lists as numbered Properties keys and prune GUID lists against
 * the portal.
 */
public class DumpUtil
{
    /**
     *  This function removes all entries from a GUID list that no longer
     *  resolve in the portal.
     *
     *  @param  dpPortal  DumpPortal
     *  @param  vGUIDList  Vector
     */
    public static void validateGUIDList( DumpPortal dpPortal, Vector vGUIDList )
    {
        if ( vGUIDList == null )
        {
            return;
        }

        // Unresolved GUIDs are collected first and removed after the loop, so removal never shifts
        // the indexes being walked. removeAll also drops every duplicate of an unresolved GUID.
        Vector vUnresolved = new Vector();
        Object oObject = null;
        String sGUID = null;
        int i;

        for ( i = 0; i < vGUIDList.size(); i++ )
        {
            sGUID = (String) vGUIDList.elementAt( i );
            oObject = dpPortal.lookupGUID( sGUID );
            if ( oObject == null )
            {
                // Collect unresolved GUIDs for removal...
                vUnresolved.add( sGUID );
            }
        }

        if ( vUnresolved.size() > 0 )
        {
            vGUIDList.removeAll( vUnresolved );
        }

        return;
    }

    /**
     *  This function writes all of the elements of a proplist to the
     *  specified destination properties file.
     *
     *  @param  sSection  String
     *  @param  vList  Vector
     *  @param  props  Properties
     */
    public static void outputPropList( String sSection, Vector vList, Properties props )
    {
        String sValue = null;
        int nField;
        StringBuffer sb = null;

        if ( vList == null )
        {
            return;
        }
        // Elements must be non-null Strings. Keys are the section plus the index, e.g.
        // "AcceptList0".
        for ( nField = 0; nField < vList.size(); nField++ )
        {
            sValue = (String) vList.elementAt( nField );
            sb = new StringBuffer();
            sb.append( sSection );
            sb.append( Integer.toString( nField ) );
            props.setProperty( sb.toString(), sValue );
        }

        return;
    }

    /**
     *  This function reads all of the elements of a proplist from the
     *  specified properties file and returns them in a Vector.
     *
     *  @param  sSection  String
     *  @param  props  Properties
     *  @return  Vector
     */
    public static Vector readPropList( String sSection, Properties props )
    {
        Vector vList = null;
        String sValue = null;
        int nField = 0;
        String sKey = null;

        // Reading stops at the first missing index, so a gap drops later entries. With no
        // "<section>0" key the result is null, not an empty Vector.
        while( true )
        {
            sKey = new StringBuffer().append( sSection ).append(
                Integer.toString( nField ) ).toString();
            sValue = props.getProperty( sKey );
            if ( sValue == null )
            {
                break;
            }
            if ( vList == null )
            {
                vList = new Vector();
            }
            vList.addElement( sValue );
            nField++;
        }

        return( vList );
    }

}
