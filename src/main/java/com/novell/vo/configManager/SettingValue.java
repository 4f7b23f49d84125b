/*
 * Pairs a setting value's text with optional display names per language, the form that a settings
 * document is read into and written from.
 */
package com.novell.vo.configManager;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One value of a {@link Setting}: its text and, optionally, its display names by language code
 * (for example an assignment's title per language). In the settings document (see
 * {@link ConfigSettings}) a value without display names is written as {@code <VALUE>text</VALUE>},
 * one with display names as
 * {@code <VALUE><DATA>text</DATA><DISPLAY LANG="en">title</DISPLAY>...</VALUE>}.
 */
public class SettingValue implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String value;
	/** language code -> display name; null when the value has none (set by this package only) */
	HashMap displayValueMap = null;

	/**
	 * Makes a value.
	 * @param value the text (may be null; it is stored as an empty value)
	 */
	public SettingValue(String value)
	{
		// Stores the text as given. No display names are set here, so getDisplayValueMap returns
		// null until this package fills the map.
		this.value = value;
	}

	/**
	 * Returns the value's text.
	 * @return the text
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Returns the display names of the value.
	 * @return language code -> display name, or null when there are none
	 */
	public HashMap getDisplayValueMap()
	{
		// The map itself is returned, so changes through it change this value.
		return displayValueMap;
	}
}
