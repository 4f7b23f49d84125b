package com.novell.vo.gadgetManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The resource bundles a gadget's stylesheets draw their texts from, by name: each name maps to
 * a {@link java.util.ResourceBundle} base name. Gadgets may add to it in
 * {@link GadgetInstance#getStylesheetAndResourceSets}; the gadgets of this project keep their
 * texts in their {@code *_lang.xsl} stylesheets and add nothing.
 */
public class ResourceSetMap
{
	private final Map<String, String> m_sets = new LinkedHashMap<String, String>();

	/**
	 * Adds or replaces a resource set.
	 *
	 * @param name the set's name.
	 * @param baseName the resource bundle base name.
	 */
	public void put(String name, String baseName)
	{
		m_sets.put(name, baseName);
	}

	/**
	 * Returns the resource bundle base name of a set.
	 *
	 * @param name the set's name.
	 * @return the base name, or null.
	 */
	public String get(String name)
	{
		return m_sets.get(name);
	}
}
