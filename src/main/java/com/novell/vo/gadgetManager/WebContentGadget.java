package com.novell.vo.gadgetManager;

/**
 * A gadget that shows content from another web site and can be set up from a recorded web
 * request (see {@link WebContentConfig}).
 */
public interface WebContentGadget
{
	/**
	 * Starts setting the gadget up from a web request.
	 *
	 * @param config the request.
	 */
	void setWebContentConfig(WebContentConfig config);

	/**
	 * Returns the web request the gadget was set up with.
	 *
	 * @return the request.
	 */
	WebContentConfig getWebContentConfig();

	/**
	 * Returns the code naming this kind of gadget (its class name).
	 *
	 * @return the gadget code.
	 */
	String getGadgetCode();
}
