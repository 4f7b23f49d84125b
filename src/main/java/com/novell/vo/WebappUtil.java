/*
 * Static holder that one setter fills and any thread reads back without a request at hand; it does
 * no lookups of its own.
 */
package com.novell.vo;

import javax.servlet.ServletContext;

/**
 * Holds the servlet context of the portal web application for code that has no request at hand
 * (gadgets asking for MIME types, resource paths). The portal start sets it when it starts;
 * outside a servlet container (the dump tool) it stays null.
 */
public class WebappUtil
{
	/**
	 * Volatile so a context set by one thread is seen by threads that read it later, without extra
	 * locking.
	 */
	private static volatile ServletContext s_context = null;

	/**
	 * Returns the portal's servlet context.
	 *
	 * @return the context, or null when the portal has not set one.
	 */
	public static ServletContext getStaticServletContext()
	{
		return s_context;
	}

	/**
	 * Sets the portal's servlet context; called by the portal start.
	 *
	 * @param context the context, or null to forget it.
	 */
	public static void setStaticServletContext(ServletContext context)
	{
		s_context = context;
	}
}
