/*
 * Collects stylesheet sets keyed by name in a LinkedHashMap, so iteration follows first insertion
 * even after a later put replaces a set.
 */
package com.novell.vo.gadgetManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stylesheet sets a gadget asks for to render one response, by set name, in the order they
 * were first put. Putting a set with a name already present replaces it in place.
 */
public class StylesheetSetMap
{
	private final Map<String, StylesheetSet> m_sets = new LinkedHashMap<String, StylesheetSet>();

	/**
	 * Adds a set, or replaces the set of the same name.
	 *
	 * @param set the set.
	 */
	public void put(StylesheetSet set)
	{
		m_sets.put(set.getName(), set);
	}

	/** @return the sets in order (a copy). */
	public List<StylesheetSet> getStylesheetSets()
	{
		// Callers get a snapshot they may change; an empty map gives an empty list.
		return new ArrayList<StylesheetSet>(m_sets.values());
	}
}
