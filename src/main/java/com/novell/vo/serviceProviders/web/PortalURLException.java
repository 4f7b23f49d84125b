/*
 * An IOException subtype whose message carries the reason. PortalURL.request throws it with
 * BASIC_REQUIRED on a 401 Basic challenge, and callers can tell that case apart by comparing
 * getMessage() with the constant.
 */
package com.novell.vo.serviceProviders.web;

import java.io.IOException;

/**
 * Thrown by {@link PortalURL} when a site cannot be opened the way the portal needs. The message
 * tells the reason; {@link #BASIC_REQUIRED} means the site answered 401 with a Basic challenge, so
 * the caller should store Basic credentials for the host (or ask the user for them) and retry.
 * It extends IOException so that code catching only IOException also handles it.
 */
public class PortalURLException extends IOException
{
	private static final long serialVersionUID = 1L;

	/** Message of the exception thrown when the site requires HTTP Basic authentication. */
	public static final String BASIC_REQUIRED = "BASIC_REQUIRED";

	/**
	 * @param message the reason, for example {@link #BASIC_REQUIRED}
	 */
	public PortalURLException(String message)
	{
		super(message);
	}
}
