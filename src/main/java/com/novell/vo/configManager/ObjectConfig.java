/*
 * Owns the parsed records of one object attribute and converts them to and from their stored text.
 * read replaces the in-memory list with the values that belong to the portal, and callers edit
 * that list through addRecord, removeRecords and getRecords. writePortalRecords merges the list
 * back with other portals' values, using format and parse as the two halves of the encoding.
 */
package com.novell.vo.configManager;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Vector;

/**
 * The configuration records ({@link ObjectConfigRecord}) one object keeps for one portal in one
 * record attribute ({@code bhConfig}, {@code bhConfigRW} or {@code bhConfigSecretStore}). A null
 * portal GUID stands for every portal: all records are read, and writing replaces all values.
 * <p>
 * Stored form: one record is one attribute value, UTF-8 text made of the header line
 * {@code type#schemeID#gadgetID#portalGUID#objectGUID}, a line feed, and the record data, for
 * example {@code 1#1001#0#8f3c...#52aa...\n<SETTINGS>...</SETTINGS>}. Absent GUIDs are empty
 * fields. When reading, a missing or non-numeric number field counts as 0, missing GUID fields as
 * absent, a value without a line feed as a header without data, and a CR ending the header line
 * is ignored. Records are kept in attribute order; equal values are written once.
 */
public class ObjectConfig
{
	private String portalGUID;
	private String dn;
	private String attribute;
	/**
	 * Never null. getRecords() hands out this same vector, so changes made through it change this
	 * record set.
	 */
	private Vector records = new Vector();

	/**
	 * Makes an empty record set.
	 * @param portalGUID the portal whose records this set holds; null for every portal
	 * @param dn the object's DN
	 * @param attribute the record attribute
	 */
	public ObjectConfig(String portalGUID, String dn, String attribute)
	{
		this.portalGUID = portalGUID;
		this.dn = dn;
		this.attribute = attribute;
	}

	/**
	 * Appends a record.
	 * @param record the record
	 */
	public void addRecord(ObjectConfigRecord record)
	{
		records.add(record);
	}

	/**
	 * Removes every record of a type.
	 * @param type the record type
	 */
	public void removeRecords(int type)
	{
		// The loop runs backwards so removing an element does not shift those still to be checked.
		// With types [3, 3], a forward loop would skip the second record.
		for (int i = records.size() - 1; i >= 0; i--) {
			if (((ObjectConfigRecord) records.elementAt(i)).getType() == type) {
				records.removeElementAt(i);
			}
		}
	}

	/** @return the number of records */
	public int getRecordCount()
	{
		return records.size();
	}

	/** @return the records (ObjectConfigRecord) in order, never null */
	public Vector getRecords()
	{
		return records;
	}

	/**
	 * Returns the records of a type.
	 * @param type the record type
	 * @return those records in order, or null when there are none
	 */
	public Vector getRecords(int type)
	{
		Vector result = new Vector();
		for (int i = 0; i < records.size(); i++) {
			ObjectConfigRecord r = (ObjectConfigRecord) records.elementAt(i);
			if (r.getType() == type) {
				result.add(r);
			}
		}
		return result.isEmpty() ? null : result;
	}

	/**
	 * Replaces the records with this portal's records read from the directory.
	 * @param pc the connection
	 * @throws PortalDirectoryException when the object cannot be read
	 */
	public void read(PortalConnection pc) throws PortalDirectoryException
	{
		read(pc.readMultiStringAttribute(dn, attribute));
	}

	/**
	 * Replaces the records with this portal's records among attribute values already read.
	 * @param values the values, as byte[] (UTF-8) or String; null means none
	 */
	public void read(Vector values)
	{
		// Cleared first, so a null value list leaves the set empty instead of keeping earlier
		// records.
		records.clear();
		if (values == null) {
			return;
		}
		for (int i = 0; i < values.size(); i++) {
			ObjectConfigRecord r = parse(values.elementAt(i));
			// With a non-empty portal GUID, records whose portal field is empty are left out.
			if (portalGUID == null || portalGUID.equalsIgnoreCase(r.getPCO())) {
				records.add(r);
			}
		}
	}

	/**
	 * Writes the records to the directory: the attribute's values of other portals stay, this
	 * portal's values (all values when the portal GUID is null) are replaced by the records.
	 * @param pc the connection
	 * @throws PortalDirectoryException when the object cannot be read or written
	 */
	public void writePortalRecords(PortalConnection pc) throws PortalDirectoryException
	{
		LinkedHashSet values = new LinkedHashSet();
		// With a null portal GUID the current values are not read, so every stored value is
		// replaced. Otherwise other portals' values come first in stored order, then this set's
		// records: for portal A with stored values from A and B, the result is B's value followed
		// by A's records.
		if (portalGUID != null) {
			Vector current = pc.readMultiStringAttribute(dn, attribute);
			if (current != null) {
				for (int i = 0; i < current.size(); i++) {
					if (!portalGUID.equalsIgnoreCase(parse(current.elementAt(i)).getPCO())) {
						values.add(current.elementAt(i).toString());
					}
				}
			}
		}
		for (int i = 0; i < records.size(); i++) {
			values.add(format((ObjectConfigRecord) records.elementAt(i)));
		}
		pc.writeMultiStringAttribute(dn, attribute, (String[]) values.toArray(new String[values.size()]), true);
	}

	/** Makes the attribute value of a record. */
	private static String format(ObjectConfigRecord r)
	{
		// Absent GUIDs come out as empty fields because the record getters return "". The data
		// bytes are decoded as UTF-8, matching parse.
		return r.getType() + "#" + r.getSchemeID() + "#" + r.getGadgetID() + "#" + r.getPCO() + "#"
			+ r.getObjectGUID() + "\n" + new String(r.getRecordData(), StandardCharsets.UTF_8);
	}

	/** Reads a record from an attribute value (byte[] or String). */
	private static ObjectConfigRecord parse(Object value)
	{
		String s = (value instanceof byte[]) ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
		int nl = s.indexOf('\n');
		String header = (nl < 0) ? s : s.substring(0, nl);
		// Dropping a trailing carriage return lets CRLF values parse like LF ones, so the object
		// GUID does not end with that character.
		if (header.endsWith("\r")) {
			header = header.substring(0, header.length() - 1);
		}
		// The -1 limit keeps trailing empty fields, so "1#2#3##" gives five fields with empty
		// GUIDs. "1#2" gives only two fields, and the missing ones then count as 0 or absent.
		String[] f = header.split("#", -1);
		ObjectConfigRecord r = new ObjectConfigRecord();
		r.setType(number(f, 0));
		r.setSchemeID(number(f, 1));
		r.setGadgetID(number(f, 2));
		r.setPCO(f.length > 3 ? f[3] : null);
		r.setObjectGUID(f.length > 4 ? f[4] : null);
		// Everything after the first line feed is data, even if it contains more line feeds. A
		// value without a line feed gets null here, which the record stores as an empty array.
		r.setRecordData((nl < 0) ? null : s.substring(nl + 1).getBytes(StandardCharsets.UTF_8));
		return r;
	}

	/** The number in header field i, 0 when missing or not a number. */
	private static int number(String[] f, int i)
	{
		try {
			// " 12 " gives 12 after the trim. An empty field, or text such as "x", throws
			// NumberFormatException and yields 0.
			return (f.length > i) ? Integer.parseInt(f[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
