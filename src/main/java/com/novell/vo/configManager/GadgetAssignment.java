/*
 * Maps one gadget placement between its in-memory fields and its stored type-4 settings document.
 * The package-private constructor parses a record into the fields, toSettings builds the document
 * back, and the public getters and setters serve callers in between. Properties live under the
 * Assignment. prefix, so anything else in the document is set aside as custom settings and copied
 * in first when the document is rebuilt. The scheme and the gadget settings are attached
 * separately and are not part of this document; getUniqueID reads the scheme to derive a default
 * id.
 */
package com.novell.vo.configManager;

import java.util.HashMap;
import java.util.Vector;

/**
 * The placement of a gadget in a {@link Scheme}: which gadget, where (location, column,
 * priority), how (frame, minimized, user-configurable), its title and titles per language, custom
 * assignment settings (such as {@code Icon}) and the gadget's settings for this placement.
 * <p>
 * Stored form (see {@link ObjectConfig}): a type-4 record with the scheme's id and the assignment
 * id as gadget id, whose settings document ({@link ConfigSettings}) holds the properties as the
 * settings {@code Assignment.Name} (its value carries the display names as DISPLAY elements),
 * {@code Assignment.GadgetDN}, {@code Assignment.GadgetID}, {@code Assignment.GadgetClass},
 * {@code Assignment.InstanceClass}, {@code Assignment.ServiceName}, {@code Assignment.Location},
 * {@code Assignment.Column}, {@code Assignment.Priority}, {@code Assignment.UniqueID} (each when
 * set) and {@code Assignment.Frame}, {@code Assignment.Minimized},
 * {@code Assignment.UserConfigurable} ("true"/"false", always); every other setting of the
 * document is a custom assignment setting. The gadget settings are the type-3 record with the same
 * scheme id and gadget id.
 * <p>
 * {@link #getUniqueID()} is the stored unique id, or else {@code <schemeID>_<assignmentID>}
 * (just the assignment id without a scheme). {@link #getGadgetClass()} is the stored gadget class,
 * or else the instance class. {@link #getGadgetDN()} and {@link #getGadgetConfig()} never return
 * null.
 */
public class GadgetAssignment
{
	/**
	 * Prefix of every property setting; the constructor uses it to sort settings into properties
	 * and custom ones.
	 */
	private static final String P = "Assignment.";

	/**
	 * Defaults to 0 until read or set; it forms the tail of the derived unique id.
	 */
	private int assignmentID = 0;
	private String assignmentName = null;
	/**
	 * Maps a language code to a title; held by reference, so toSettings stores this same map
	 * object.
	 */
	private HashMap displayNames = null;
	private String gadgetDN = null;
	private String gadgetID = null;
	private String gadgetClass = null;
	private String instanceClass = null;
	private String serviceName = null;
	private String location = null;
	private String column = null;
	/**
	 * Kept as text; setIntPriority converts its argument, so 5 becomes "5".
	 */
	private String priority = null;
	private boolean hasFrame = false;
	private boolean minimized = false;
	private boolean userConfigurable = false;
	/**
	 * Only an id read from the record; null means getUniqueID derives one.
	 */
	private String uniqueID = null;
	/**
	 * Used only by getUniqueID to derive the default id.
	 */
	private Scheme scheme = null;
	/**
	 * Starts as an empty ConfigSettings, and setGadgetConfig swaps null for a new empty one, which
	 * keeps the getter from returning null.
	 */
	private ConfigData gadgetConfig = new ConfigSettings();
	/**
	 * Null when the record had no custom settings, rather than an empty document.
	 */
	private ConfigData customConfig = null;

	/** Makes an empty assignment. */
	public GadgetAssignment()
	{
	}

	/**
	 * Reads an assignment from its type-4 record; the scheme and gadget settings are set by
	 * {@link Inheritance}.
	 * @param r the record
	 */
	GadgetAssignment(ObjectConfigRecord r)
	{
		// The record's gadget id field holds the assignment id.
		assignmentID = r.getGadgetID();
		ConfigSettings cs = new ConfigSettings(r);
		cs.readSettings();
		Setting name = cs.getSingleSettingObject(P + "Name");
		// Only the first value of Assignment.Name counts; its display map carries the per-language
		// titles.
		if (name != null && !name.getValues().isEmpty()) {
			SettingValue sv = (SettingValue) name.getValues().elementAt(0);
			assignmentName = sv.getValue();
			displayNames = sv.getDisplayValueMap();
		}
		gadgetDN = cs.getSingleSetting(P + "GadgetDN");
		gadgetID = cs.getSingleSetting(P + "GadgetID");
		gadgetClass = cs.getSingleSetting(P + "GadgetClass");
		instanceClass = cs.getSingleSetting(P + "InstanceClass");
		serviceName = cs.getSingleSetting(P + "ServiceName");
		location = cs.getSingleSetting(P + "Location");
		column = cs.getSingleSetting(P + "Column");
		priority = cs.getSingleSetting(P + "Priority");
		uniqueID = cs.getSingleSetting(P + "UniqueID");
		// An absent flag, or any value other than "true" in any letter case, reads as false.
		hasFrame = "true".equalsIgnoreCase(cs.getSingleSetting(P + "Frame"));
		minimized = "true".equalsIgnoreCase(cs.getSingleSetting(P + "Minimized"));
		userConfigurable = "true".equalsIgnoreCase(cs.getSingleSetting(P + "UserConfigurable"));
		ConfigSettings custom = new ConfigSettings();
		String[] names = cs.getSettingNames();
		// Every setting outside the prefix is custom, such as Icon; its Setting object is moved
		// over whole, keeping its type and values.
		for (int i = 0; i < names.length; i++) {
			if (!names[i].startsWith(P)) {
				custom.setSetting(cs.getSingleSettingObject(names[i]));
			}
		}
		// An empty custom set is stored as null, just as for an assignment built without
		// setCustomAssignmentConfig.
		customConfig = (custom.getSettingNames().length > 0) ? custom : null;
	}

	/**
	 * The settings document of the type-4 record: custom settings and properties.
	 * @return a new settings document
	 */
	ConfigSettings toSettings()
	{
		// Custom settings go in first, and the properties are then added to the copy.
		ConfigSettings cs = ConfigSettings.copyOf(customConfig);
		// The name is written whenever a title or a display name exists; with only display names,
		// the value is null.
		if (assignmentName != null || (displayNames != null && !displayNames.isEmpty())) {
			SettingValue sv = new SettingValue(assignmentName);
			// The map object itself is stored, not a copy, so later changes to the map also change
			// this document.
			sv.displayValueMap = displayNames;
			Vector v = new Vector();
			v.add(sv);
			Setting s = new Setting();
			s.setName(P + "Name");
			s.setValues(v);
			cs.setSetting(s);
		}
		cs.setSetting(P + "GadgetDN", gadgetDN);
		cs.setSetting(P + "GadgetID", gadgetID);
		cs.setSetting(P + "GadgetClass", gadgetClass);
		cs.setSetting(P + "InstanceClass", instanceClass);
		cs.setSetting(P + "ServiceName", serviceName);
		cs.setSetting(P + "Location", location);
		cs.setSetting(P + "Column", column);
		cs.setSetting(P + "Priority", priority);
		// Writing getUniqueID stores a derived id. For example, scheme 12 with assignment 3 stores
		// "12_3", which is read back later as the stored id and kept even if the scheme changes.
		cs.setSetting(P + "UniqueID", getUniqueID());
		// The flags are always written as "true" or "false", so reading them back restores the
		// same values.
		cs.setSetting(P + "Frame", Boolean.toString(hasFrame));
		cs.setSetting(P + "Minimized", Boolean.toString(minimized));
		cs.setSetting(P + "UserConfigurable", Boolean.toString(userConfigurable));
		return cs;
	}

	/** @return the assignment's title, or null */
	public String getAssignmentName()
	{
		return assignmentName;
	}

	/** @return the column ("Column 1", ...), or null */
	public String getColumn()
	{
		return column;
	}

	/** @return the stored gadget class, else the instance class, or null */
	public String getGadgetClass()
	{
		// Falls back on the instance class, so setting only the instance class is enough for
		// callers that ask for the gadget class.
		return (gadgetClass != null) ? gadgetClass : instanceClass;
	}

	/** @return the gadget settings of this assignment, never null */
	public ConfigData getGadgetConfig()
	{
		return gadgetConfig;
	}

	/** @return the gadget object's DN, "" when unknown */
	public String getGadgetDN()
	{
		// An unknown DN reads as "", so callers can compare or concatenate without a null check.
		return (gadgetDN == null) ? "" : gadgetDN;
	}

	/** @return the gadget object's GUID, or null */
	public String getGadgetID()
	{
		return gadgetID;
	}

	/** @return the assignment id within its scheme */
	public int getGadgetAssignmentID()
	{
		return assignmentID;
	}

	/** @return the location ("Body", "Hidden", ...), or null */
	public String getLocation()
	{
		return location;
	}

	/** @return the service name, or null */
	public String getServiceName()
	{
		return serviceName;
	}

	/** @return the stored unique id, else schemeID_assignmentID */
	public String getUniqueID()
	{
		if (uniqueID != null) {
			return uniqueID;
		}
		// Example: scheme id 7 and assignment 2 give "7_2"; without a scheme, the result is just
		// "2".
		return (scheme == null) ? Integer.toString(assignmentID) : scheme.getSchemeID() + "_" + assignmentID;
	}

	/** @param map language code -> title */
	public void setAssignmentDisplayNameMap(HashMap map)
	{
		displayNames = map;
	}

	/** @param s the assignment's title */
	public void setAssignmentName(String s)
	{
		assignmentName = s;
	}

	/** @param s the column */
	public void setColumn(String s)
	{
		column = s;
	}

	/** @param cd custom assignment settings (such as Icon), or null */
	public void setCustomAssignmentConfig(ConfigData cd)
	{
		customConfig = cd;
	}

	/** @param i the assignment id within its scheme */
	public void setGadgetAssignmentID(int i)
	{
		assignmentID = i;
	}

	/** @param cd the gadget settings of this assignment; null means empty */
	public void setGadgetConfig(ConfigData cd)
	{
		gadgetConfig = (cd == null) ? new ConfigSettings() : cd;
	}

	/** @param s the gadget object's DN */
	public void setGadgetDN(String s)
	{
		gadgetDN = s;
	}

	/** @param s the gadget object's GUID */
	public void setGadgetID(String s)
	{
		gadgetID = s;
	}

	/** @param s the class of the gadget instance to create */
	public void setGadgetInstanceClass(String s)
	{
		instanceClass = s;
	}

	/** @param b whether the gadget is drawn in a frame */
	public void setHasFrame(boolean b)
	{
		hasFrame = b;
	}

	/** @param i the priority (order within the column) */
	public void setIntPriority(int i)
	{
		priority = Integer.toString(i);
	}

	/** @param b whether a user may configure the gadget */
	public void setIsUserConfigurable(boolean b)
	{
		userConfigurable = b;
	}

	/** @param s the location */
	public void setLocation(String s)
	{
		location = s;
	}

	/** @param b whether the gadget starts minimized */
	public void setMinimized(boolean b)
	{
		minimized = b;
	}

	/** @param s the priority (order within the column) */
	public void setPriority(String s)
	{
		priority = s;
	}

	/** @param s the scheme the assignment belongs to (the scheme's list is not changed) */
	public void setScheme(Scheme s)
	{
		scheme = s;
	}

	/** @param s the service name */
	public void setServiceName(String s)
	{
		serviceName = s;
	}
}
