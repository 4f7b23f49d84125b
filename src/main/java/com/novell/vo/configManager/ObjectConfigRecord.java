/*
 * A plain holder of one record's header fields and data, filled by ObjectConfig's parser or by
 * callers building records to write. The setters turn null into empty values, so formatting and
 * GUID comparisons never meet null.
 */
package com.novell.vo.configManager;

/**
 * One configuration record of an object: one value of its {@code bhConfig},
 * {@code bhConfigRW} or {@code bhConfigSecretStore} attribute (see {@link ObjectConfig} for the
 * stored form). The header fields are the record type (0 object settings, 1 object scheme,
 * 2 branding-area scheme, 3 gadget settings, 4 gadget assignment), the scheme id, the gadget id
 * (for types 3 and 4 the assignment id), the portal GUID and the object GUID; the data is a
 * settings document (see {@link ConfigSettings}).
 * <p>
 * The GUID getters return "" when the GUID is absent and {@link #getRecordData()} returns an
 * empty array when there is no data; neither ever returns null.
 */
public class ObjectConfigRecord
{
	private int type = 0;
	private int schemeID = 0;
	private int gadgetID = 0;
	/**
	 * Exposed as getPCO and setPCO. It starts as "", like the object GUID, so a record whose GUIDs
	 * were never set writes empty GUID fields.
	 */
	private String portalGUID = "";
	private String objectGUID = "";
	private byte[] data = new byte[0];

	/** Makes an empty type-0 record. */
	public ObjectConfigRecord()
	{
	}

	/** @return the gadget id (the assignment id for types 3 and 4) */
	public int getGadgetID()
	{
		return gadgetID;
	}

	/** @return the object GUID, "" when absent */
	public String getObjectGUID()
	{
		return objectGUID;
	}

	/** @return the portal (portal configuration object) GUID, "" when absent */
	public String getPCO()
	{
		return portalGUID;
	}

	/** @return the record data, never null */
	public byte[] getRecordData()
	{
		// Returns the stored array itself, not a copy, so changes to it change the record.
		return data;
	}

	/** @return the scheme id */
	public int getSchemeID()
	{
		return schemeID;
	}

	/** @return the record type */
	public int getType()
	{
		return type;
	}

	/** @param i the gadget id (the assignment id for types 3 and 4) */
	public void setGadgetID(int i)
	{
		gadgetID = i;
	}

	/** @param s the object GUID (null means absent) */
	public void setObjectGUID(String s)
	{
		objectGUID = (s == null) ? "" : s;
	}

	/** @param s the portal GUID (null means absent) */
	public void setPCO(String s)
	{
		portalGUID = (s == null) ? "" : s;
	}

	/** @param b the record data (null means empty) */
	public void setRecordData(byte[] b)
	{
		// The given array is kept as is, so later changes the caller makes to it show up in the
		// record.
		data = (b == null) ? new byte[0] : b;
	}

	/** @param i the scheme id */
	public void setSchemeID(int i)
	{
		schemeID = i;
	}

	/** @param i the record type */
	public void setType(int i)
	{
		type = i;
	}
}
