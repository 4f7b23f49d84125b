/*
 * Exposes a SetupEntry's URL, parameters and POST flag through public getters, returning the
 * entry's own objects.
 */
package com.novell.vo.gadgets.html;

import java.util.Properties;

/**
 * This class is so we have a clean way to get the information from the content
 * wrapper without casting it's object into SetupEntry.
 */
public class SetupEntryWrapper
{
	private SetupEntry m_se = null;
	
	public SetupEntryWrapper(SetupEntry se)
	{
		m_se = se;
	}
	
	public String getURL()
	{
		return m_se.url;
	}
	
	public Properties getParams()
	{
		return m_se.params;
	}
	
	public Boolean getDoPost()
	{
		return m_se.doPost;
	}
}
