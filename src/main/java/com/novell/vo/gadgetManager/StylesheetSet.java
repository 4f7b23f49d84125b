/*
 * Pairs a set name with an append-only, ordered list of stylesheet file names. add keeps
 * duplicates and call order. getStylesheets hands out a read-only view, and PortalServlet applies
 * only the first entry of the first set.
 */
package com.novell.vo.gadgetManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The XSL stylesheets that turn one gadget's XML into HTML, in the order they are applied or
 * included. The set's name is the gadget's fully qualified class name; the stylesheet names are
 * file names in the resource directory of that class's package (e.g. "main.xsl").
 */
public class StylesheetSet
{
	private final String m_name;
	private final List<String> m_stylesheets = new ArrayList<String>();

	/**
	 * Creates an empty set.
	 *
	 * @param name the gadget's class name.
	 */
	public StylesheetSet(String name)
	{
		m_name = name;
	}

	/**
	 * Appends a stylesheet.
	 *
	 * @param stylesheet the stylesheet's file name.
	 */
	public void add(String stylesheet)
	{
		m_stylesheets.add(stylesheet);
	}

	/** @return the gadget's class name. */
	public String getName()
	{
		return m_name;
	}

	/** @return the stylesheet file names in order (read-only). */
	public List<String> getStylesheets()
	{
		// This is a view, not a copy: later add calls show through it, but callers cannot change
		// the list.
		return Collections.unmodifiableList(m_stylesheets);
	}
}
