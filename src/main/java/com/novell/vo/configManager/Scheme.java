/*
 * Holds one scheme in memory and converts it to and from its stored records. The package
 * constructor takes a record, pulls the portal ID, service name and object ID out of its settings,
 * and keeps the rest as the scheme's settings. addRecords puts those three back into a copy and
 * appends the scheme record, followed by the assignment records. This class does not read
 * assignments; the caller fills them through setGadgetAssignments.
 */
package com.novell.vo.configManager;

import java.util.Vector;

/**
 * A scheme (layout) of an object: its settings (Name, Path, Scheme Type, Scheme Priority, ...)
 * and its gadget assignments. Type 1 is an object scheme (the default), type 2 a branding-area
 * scheme.
 * <p>
 * Stored form (see {@link ObjectConfig}): a record whose type is the scheme type, whose scheme id
 * is the scheme's and whose gadget id is 0. Its data is a settings document ({@link ConfigSettings})
 * holding the scheme's settings plus its properties as the settings {@code Scheme.PortalID}
 * (always), {@code Scheme.ServiceName} and {@code Scheme.ObjectID} (when set); reading takes those
 * three back out of the settings. Each assignment follows as a type-4 record and a type-3 record
 * (see {@link GadgetAssignment}).
 */
public class Scheme
{
	private static final String SERVICE_NAME = "Scheme.ServiceName";
	private static final String PORTAL_ID = "Scheme.PortalID";
	private static final String OBJECT_ID = "Scheme.ObjectID";

	private int schemeID = 0;
	private int schemeType = 1;
	private String serviceName = null;
	private int portalID = 0;
	private String objectID = null;
	/**
	 * Holds only the scheme's own settings, without the three property settings; addRecords works
	 * on a copy, so writing never changes it.
	 */
	private ConfigData settings = new ConfigSettings();
	private Vector gadgetAssignments = new Vector();

	/** Makes an empty object scheme. */
	public Scheme()
	{
	}

	/**
	 * Reads a scheme from its record; assignments are added by {@link Inheritance}.
	 * @param r a type-1 or type-2 record
	 */
	Scheme(ObjectConfigRecord r)
	{
		schemeID = r.getSchemeID();
		schemeType = r.getType();
		ConfigSettings cs = new ConfigSettings(r);
		cs.readSettings();
		serviceName = cs.getSingleSetting(SERVICE_NAME);
		objectID = cs.getSingleSetting(OBJECT_ID);
		try {
			// A missing PortalID defaults to "0", and surrounding spaces are trimmed, so " 12 "
			// gives 12 and a non-number such as "x" gives 0.
			portalID = Integer.parseInt(cs.getSingleSetting(PORTAL_ID, "0").trim());
		} catch (NumberFormatException e) {
			portalID = 0;
		}
		// The three properties are removed after reading, so getSettings returns only the scheme's
		// own settings and the fields are the single source of these values.
		cs.setSetting(SERVICE_NAME, null);
		cs.setSetting(OBJECT_ID, null);
		cs.setSetting(PORTAL_ID, null);
		settings = cs;
	}

	/**
	 * Appends the scheme's record and, per assignment, its type-4 and type-3 records.
	 * @param oc where to add the records
	 * @param portalGUID the portal GUID of the records
	 * @param objectGUID the object GUID of the records
	 */
	public void addRecords(ObjectConfig oc, String portalGUID, String objectGUID)
	{
		// Works on a copy, so the property settings added below never enter this scheme's settings
		// and a repeated call starts from the same settings.
		ConfigSettings cs = ConfigSettings.copyOf(settings);
		cs.setSetting(SERVICE_NAME, serviceName);
		cs.setIntSetting(PORTAL_ID, portalID);
		cs.setSetting(OBJECT_ID, objectID);
		// The scheme record comes first, with gadget id 0. Its type is the scheme type, so a
		// branding-area scheme gives a type-2 record.
		oc.addRecord(record(schemeType, 0, portalGUID, objectGUID, cs));
		for (int i = 0; i < gadgetAssignments.size(); i++) {
			GadgetAssignment ga = (GadgetAssignment) gadgetAssignments.elementAt(i);
			// The assignment id is the gadget id of both records, which pairs the type-4
			// assignment settings with the type-3 gadget configuration.
			int id = ga.getGadgetAssignmentID();
			oc.addRecord(record(4, id, portalGUID, objectGUID, ga.toSettings()));
			oc.addRecord(record(3, id, portalGUID, objectGUID, ConfigSettings.copyOf(ga.getGadgetConfig())));
		}
	}

	/** @return the assignments (GadgetAssignment), never null */
	public Vector getGadgetAssignments()
	{
		return gadgetAssignments;
	}

	/** @return the scheme id */
	public int getSchemeID()
	{
		return schemeID;
	}

	/** @return the scheme type: 1 object scheme, 2 branding-area scheme */
	public int getSchemeType()
	{
		return schemeType;
	}

	/** @return the service name, or null */
	public String getServiceName()
	{
		return serviceName;
	}

	/** @return the scheme's settings, never null */
	public ConfigData getSettings()
	{
		return settings;
	}

	/** @param v the assignments (GadgetAssignment); null means none */
	public void setGadgetAssignments(Vector v)
	{
		// The given vector is kept, not copied, so a caller's later changes to it show in the
		// scheme.
		gadgetAssignments = (v == null) ? new Vector() : v;
	}

	/** @param s the id of the object the scheme belongs to */
	public void setObjectID(String s)
	{
		objectID = s;
	}

	/** @param i the id of the portal configuration object */
	public void setPortalID(int i)
	{
		portalID = i;
	}

	/** @param i the scheme id */
	public void setSchemeID(int i)
	{
		schemeID = i;
	}

	/** @param i the scheme type: 1 object scheme, 2 branding-area scheme */
	public void setSchemeType(int i)
	{
		schemeType = i;
	}

	/** @param cd the scheme's settings; null means none */
	public void setSettings(ConfigData cd)
	{
		settings = (cd == null) ? new ConfigSettings() : cd;
	}

	/** Makes a record of this scheme holding a settings document. */
	private ObjectConfigRecord record(int type, int gadgetID, String portalGUID, String objectGUID, ConfigSettings cs)
	{
		ObjectConfigRecord r = new ObjectConfigRecord();
		r.setType(type);
		// Every record carries this scheme's id, which ties the assignment records to their
		// scheme.
		r.setSchemeID(schemeID);
		r.setGadgetID(gadgetID);
		r.setPCO(portalGUID);
		r.setObjectGUID(objectGUID);
		r.setRecordData(cs.getRecordData());
		return r;
	}
}
