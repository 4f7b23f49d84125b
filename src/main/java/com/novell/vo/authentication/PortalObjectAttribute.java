/*
 * Holds one attribute's name, type code and value list as they pass between the configuration code
 * and the directory connection. The name and type are fixed when it is built, while package code
 * can replace the value list once values have been read.
 */
package com.novell.vo.authentication;

import java.util.Vector;

/**
 * One named directory attribute with its values, handed to {@link PortalConnection#readAttributes}
 * (which fills in the values) and {@link PortalConnection#createObject}.
 * <p>
 * Type codes: 1 a single string, 2 a multi-valued string list, 3 binary (values are
 * {@code byte[]}, e.g. {@code bhObjectGUID}), 4 configuration records ({@code bhConfig},
 * {@code bhConfigRW}, {@code bhConfigSecretStore}; values are the records' UTF-8 text as Strings).
 * Every type other than 3 holds String values. The data is null when the attribute is absent.
 */
public class PortalObjectAttribute
{
	private final String m_sName;
	private final int m_iType;
	/**
	 * Not final because setData replaces it after a read. The Vector is stored as given, not
	 * copied.
	 */
	private Vector m_vData;

	public PortalObjectAttribute(String name, int type, Vector values)
	{
		m_sName = name;
		m_iType = type;
		m_vData = values;
	}

	/** @return the attribute name */
	public String getName()
	{
		return m_sName;
	}

	/** @return the values (byte[] for type 3, else String), or null when the attribute is absent */
	public Vector getData()
	{
		return m_vData;
	}

	int getType()
	{
		return m_iType;
	}

	void setData(Vector values)
	{
		m_vData = values;
	}
}
