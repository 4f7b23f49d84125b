package com.novell.vo.gadgetManager;

/**
 * A gadget that can be opened from a link of the shortcut gadget; it is then told so and shows
 * itself as a full page.
 */
public interface Shortcutable
{
	/**
	 * Tells the gadget whether it runs as the target of a shortcut link.
	 *
	 * @param isShortcut true when it does.
	 */
	void setIsShortcut(boolean isShortcut);
}
