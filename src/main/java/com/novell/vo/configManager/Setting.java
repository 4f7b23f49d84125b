/*
 * Holds one setting's values and the flags, range, order and descriptions that the configuration
 * pages show for it, as a plain serializable bean. Each field has its own getter and setter, and
 * none of them checks its input. The two vector setters turn null into an empty vector, which
 * keeps the never-null promise of getValues and getAvailableValues. The vectors are stored and
 * returned as they are, so changes through a returned vector, or to a vector after it is set, show
 * in the setting.
 */
package com.novell.vo.configManager;

import java.io.Serializable;
import java.util.Vector;

/**
 * One named setting of a settings document ({@link ConfigSettings}): its values
 * ({@link SettingValue}s) and the properties that describe it to the configuration pages.
 * <p>
 * Defaults: type 0, every flag false, order and range 0, description and range description null,
 * values and available values empty. {@code getValues()} and {@code getAvailableValues()} never
 * return null. Type 6 is the frame-select setting, type 7 ({@link #TYPE_OBJECT}) a setting whose
 * values are serialized Java objects written as hexadecimal.
 */
public class Setting implements Serializable
{
	/**
	 * Fixed at 1, so serialized settings keep matching this class as long as its fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	/** The type of object settings (values are hex-encoded serialized objects) */
	static final int TYPE_OBJECT = 7;

	private String name = null;
	private int type = 0;
	/**
	 * SettingValue entries. The vector starts empty and never becomes null, since setValues
	 * replaces null with a new vector.
	 */
	private Vector values = new Vector();
	/**
	 * Choices offered for the setting, also SettingValue entries; this class does not check that
	 * the values are among them.
	 */
	private Vector availableValues = new Vector();
	private String description = null;
	private String rangeDescription = null;
	private int order = 0;
	/**
	 * The bounds are only stored; nothing here checks a value against them or checks that the
	 * minimum is at most the maximum.
	 */
	private int minimumRange = 0;
	private int maximumRange = 0;
	private boolean adminConfigurable = false;
	private boolean advanced = false;
	/**
	 * Only stored; values may hold several entries even when this flag is false.
	 */
	private boolean allowMultipleValues = false;
	private boolean cumulative = false;
	private boolean overwriteable = false;
	private boolean required = false;
	private boolean userChanged = false;
	private boolean userConfigurable = false;

	/** Makes a setting with default properties and no name. */
	public Setting()
	{
	}

	/** @return whether an administrator may change the setting */
	public boolean getAdminConfigurable()
	{
		return adminConfigurable;
	}

	/** @return whether the setting is shown on the advanced page only */
	public boolean getAdvanced()
	{
		return advanced;
	}

	/** @return whether the setting may hold several values */
	public boolean getAllowMultipleValues()
	{
		return allowMultipleValues;
	}

	/** @return the values offered for choice (SettingValue), never null */
	public Vector getAvailableValues()
	{
		return availableValues;
	}

	/** @return whether values add up along the inheritance instead of replacing */
	public boolean getCumulative()
	{
		return cumulative;
	}

	/** @return the description, or null */
	public String getDescription()
	{
		return description;
	}

	/** @return the upper bound of a numeric setting */
	public int getMaximumRange()
	{
		return maximumRange;
	}

	/** @return the lower bound of a numeric setting */
	public int getMinimumRange()
	{
		return minimumRange;
	}

	/** @return the setting's name */
	public String getName()
	{
		return name;
	}

	/** @return the display order */
	public int getOrder()
	{
		return order;
	}

	/** @return whether a lower level may overwrite the value */
	public boolean getOverwriteable()
	{
		return overwriteable;
	}

	/** @return the description of the allowed range, or null */
	public String getRangeDescription()
	{
		return rangeDescription;
	}

	/** @return whether a value is required */
	public boolean getRequired()
	{
		return required;
	}

	/** @return the setting's type (6 frame select, 7 object) */
	public int getType()
	{
		return type;
	}

	/** @return whether the user changed the value */
	public boolean getUserChanged()
	{
		return userChanged;
	}

	/** @return whether a user may change the setting */
	public boolean getUserConfigurable()
	{
		return userConfigurable;
	}

	/** @return the values (SettingValue), never null */
	public Vector getValues()
	{
		return values;
	}

	/** @param b whether an administrator may change the setting */
	public void setAdminConfigurable(boolean b)
	{
		adminConfigurable = b;
	}

	/** @param b whether the setting is shown on the advanced page only */
	public void setAdvanced(boolean b)
	{
		advanced = b;
	}

	/** @param b whether the setting may hold several values */
	public void setAllowMultipleValues(boolean b)
	{
		allowMultipleValues = b;
	}

	/** @param v the values offered for choice (SettingValue); null means none */
	public void setAvailableValues(Vector v)
	{
		// Null becomes a new empty vector; a non-null vector is kept by reference.
		availableValues = (v == null) ? new Vector() : v;
	}

	/** @param b whether values add up along the inheritance */
	public void setCumulative(boolean b)
	{
		cumulative = b;
	}

	/** @param s the description */
	public void setDescription(String s)
	{
		description = s;
	}

	/** @param i the upper bound of a numeric setting */
	public void setMaximumRange(int i)
	{
		maximumRange = i;
	}

	/** @param i the lower bound of a numeric setting */
	public void setMinimumRange(int i)
	{
		minimumRange = i;
	}

	/** @param s the setting's name */
	public void setName(String s)
	{
		name = s;
	}

	/** @param i the display order */
	public void setOrder(int i)
	{
		order = i;
	}

	/** @param b whether a lower level may overwrite the value */
	public void setOverwriteable(boolean b)
	{
		overwriteable = b;
	}

	/** @param s the description of the allowed range */
	public void setRangeDescription(String s)
	{
		rangeDescription = s;
	}

	/** @param b whether a value is required */
	public void setRequired(boolean b)
	{
		required = b;
	}

	/** @param i the setting's type */
	public void setType(int i)
	{
		// There is no range check: any number is stored, including numbers outside the known
		// types.
		type = i;
	}

	/** @param b whether the user changed the value */
	public void setUserChanged(boolean b)
	{
		userChanged = b;
	}

	/** @param b whether a user may change the setting */
	public void setUserConfigurable(boolean b)
	{
		userConfigurable = b;
	}

	/** @param v the values (SettingValue); null means none */
	public void setValues(Vector v)
	{
		// The same null rule as setAvailableValues applies, so getValues can be iterated without a
		// null check.
		values = (v == null) ? new Vector() : v;
	}
}
