package com.novell.vo.gadgetManager;

import java.util.Properties;

/**
 * The web request a web-content gadget was set up with: the address, its parameters and whether
 * they are sent with POST (null when not known).
 */
public class WebContentConfig
{
	/** The web address. */
	public String url = null;

	/** The request parameters, or null. */
	public Properties params = null;

	/** True for POST, false for GET, null when not known. */
	public Boolean doPost = null;
}
