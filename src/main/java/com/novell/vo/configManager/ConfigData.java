package com.novell.vo.configManager;

import java.util.Collection;
import java.util.HashMap;

/**
 * A set of named settings ({@link Setting}), each with a list of string values. Implemented by
 * {@link ConfigSettings}, which also describes the stored form.
 * <p>
 * Object settings hold Java objects: each object is serialized with {@code ObjectOutputStream}
 * and kept as one value written in upper-case hexadecimal; the setting's type is 7.
 */
public interface ConfigData
{
	/**
	 * Returns every value of an object setting, decoded.
	 * @param name the setting name
	 * @return one object per value, or null when the setting is absent
	 */
	Object[] getObjectSetting(String name);

	/**
	 * Returns the values of a setting.
	 * @param name the setting name
	 * @return the values, or null when the setting is absent
	 */
	String[] getSetting(String name);

	/**
	 * Returns the names of the settings in the order they were added.
	 * @return the names, never null
	 */
	String[] getSettingNames();

	/**
	 * Returns the settings.
	 * @return the Setting objects in order
	 */
	Collection getSettingsCollection();

	/**
	 * Returns the settings by name.
	 * @return a new map name -> Setting
	 */
	HashMap getSettingsHashMap();

	/**
	 * Returns the first value of an object setting, decoded.
	 * @param name the setting name
	 * @return the object, or null when the setting is absent or has no value
	 */
	Object getSingleObjectSetting(String name);

	/**
	 * Returns the first value of a setting.
	 * @param name the setting name
	 * @return the value, or null when the setting is absent or has no value
	 */
	String getSingleSetting(String name);

	/**
	 * Returns the first value of a setting or a default.
	 * @param name the setting name
	 * @param defaultValue what to return when the setting is absent or has no value
	 * @return the value or the default
	 */
	String getSingleSetting(String name, String defaultValue);

	/**
	 * Returns a whole setting.
	 * @param name the setting name
	 * @return the Setting, or null when absent
	 */
	Setting getSingleSettingObject(String name);

	/**
	 * Stores objects as an object setting: an {@code Object[]} gives one value per element, any
	 * other object one value; null removes the setting.
	 * @param name the setting name
	 * @param value the object(s), serializable
	 */
	void setObjectSetting(String name, Object value);

	/**
	 * Sets a setting to one value, keeping its other properties when it exists; a null value
	 * removes the setting.
	 * @param name the setting name
	 * @param value the value
	 */
	void setSetting(String name, String value);
}
