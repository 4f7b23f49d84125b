/*
 * Turns an object's flat configuration records into schemes with their gadget assignments. readAll
 * is the only method that fills them: it filters records by portal and object GUID and builds a
 * Scheme for each type-1 or type-2 record. When asked, it also attaches type-4 assignments with
 * their type-3 settings; the getters only return what it stored.
 */
package com.novell.vo.configManager;

import java.util.Vector;

/**
 * The schemes of one object, built from its records ({@link ObjectConfig}): object schemes
 * (type-1 records) and branding-area schemes (type-2 records), each with its gadget assignments
 * (type-4 records with the scheme's id) and each assignment's gadget settings (the type-3 record
 * with the same scheme id and the assignment id as gadget id), all in record order.
 * <p>
 * A record takes part when its portal GUID and object GUID match those given; a null or empty
 * GUID on either side matches anything, otherwise GUIDs are compared ignoring case. The results
 * are null when there are no schemes of that kind.
 */
public class Inheritance
{
	private Vector objectSchemes = null;
	private Vector brandingAreaSchemes = null;

	/** Makes an empty inheritance; {@link #readAll} fills it. */
	public Inheritance()
	{
	}

	/**
	 * Builds the schemes from an object's records, replacing any built before.
	 * @param portalGUID the portal whose records count, or null
	 * @param objectGUID the object whose records count, or null
	 * @param oc the records
	 * @param readObjectSchemes whether to build the object schemes
	 * @param readBrandingAreaSchemes whether to build the branding-area schemes
	 * @param readAssignments whether to add the schemes' assignments with their gadget settings
	 */
	public void readAll(String portalGUID, String objectGUID, ObjectConfig oc,
		boolean readObjectSchemes, boolean readBrandingAreaSchemes, boolean readAssignments)
	{
		// These are cleared before the null check, so a call with no records keeps no schemes from
		// an earlier call.
		objectSchemes = null;
		brandingAreaSchemes = null;
		if (oc == null) {
			return;
		}
		Vector records = new Vector();
		// The first pass filters, so addAssignments later searches only records of the wanted
		// portal and object. The second pass keeps stored order, so schemes appear in the order
		// their records were stored.
		for (int i = 0; i < oc.getRecords().size(); i++) {
			ObjectConfigRecord r = (ObjectConfigRecord) oc.getRecords().elementAt(i);
			if (matches(portalGUID, r.getPCO()) && matches(objectGUID, r.getObjectGUID())) {
				records.add(r);
			}
		}
		Vector objects = new Vector();
		Vector branding = new Vector();
		for (int i = 0; i < records.size(); i++) {
			ObjectConfigRecord r = (ObjectConfigRecord) records.elementAt(i);
			Vector target = null;
			if (r.getType() == 1 && readObjectSchemes) {
				target = objects;
			} else if (r.getType() == 2 && readBrandingAreaSchemes) {
				target = branding;
			}
			if (target != null) {
				Scheme s = new Scheme(r);
				if (readAssignments) {
					addAssignments(s, records);
				}
				target.add(s);
			}
		}
		// Empty results are stored as null. getBrandingAreaScheme relies on this, because its
		// elementAt(0) is only reached when the vector holds at least one scheme.
		objectSchemes = objects.isEmpty() ? null : objects;
		brandingAreaSchemes = branding.isEmpty() ? null : branding;
	}

	/** @return the first branding-area scheme, or null */
	public Scheme getBrandingAreaScheme()
	{
		return (brandingAreaSchemes == null) ? null : (Scheme) brandingAreaSchemes.elementAt(0);
	}

	/** @return the branding-area schemes (Scheme), or null when there are none */
	public Vector getBrandingAreaSchemes()
	{
		return brandingAreaSchemes;
	}

	/** @return the object schemes (Scheme), or null when there are none */
	public Vector getObjectSchemes()
	{
		return objectSchemes;
	}

	/** Adds the assignments of the records with the scheme's id, with their gadget settings. */
	private static void addAssignments(Scheme s, Vector records)
	{
		for (int i = 0; i < records.size(); i++) {
			ObjectConfigRecord r = (ObjectConfigRecord) records.elementAt(i);
			// Every scheme with a matching id gets its own GadgetAssignment objects, so two
			// schemes that share an id both receive assignments from the same records.
			if (r.getType() != 4 || r.getSchemeID() != s.getSchemeID()) {
				continue;
			}
			GadgetAssignment ga = new GadgetAssignment(r);
			ga.setScheme(s);
			for (int j = 0; j < records.size(); j++) {
				ObjectConfigRecord g = (ObjectConfigRecord) records.elementAt(j);
				// The break means only the first type-3 record with the same scheme id and gadget
				// id is used. When none matches, the assignment gets no gadget settings.
				if (g.getType() == 3 && g.getSchemeID() == r.getSchemeID() && g.getGadgetID() == r.getGadgetID()) {
					ConfigSettings cs = new ConfigSettings(g);
					cs.readSettings();
					ga.setGadgetConfig(cs);
					break;
				}
			}
			s.getGadgetAssignments().add(ga);
		}
	}

	/** Whether a record's GUID matches the one asked for. */
	private static boolean matches(String wanted, String have)
	{
		// have is never null, because record GUID getters return "" for absent values. For
		// example, wanted "ABC" matches have "abc", have "" matches any wanted, and wanted "ABC"
		// does not match have "DEF". Unlike ObjectConfig.read, an empty record GUID counts as a
		// wildcard here.
		return wanted == null || wanted.length() == 0 || have.length() == 0 || wanted.equalsIgnoreCase(have);
	}
}
