/*
 * Holds one flag, false from construction until setIsShortcut changes it, which subclasses read
 * through isAShortcut to tell a shortcut-link launch from a normal one.
 */
package com.novell.vo.gadgetManager;

/**
 * A secret-store gadget instance that can also be the target of a shortcut link; it remembers
 * whether it runs as one (then it shows itself as a full page).
 */
public abstract class ShortcutableInstance extends BaseSSGadgetInstance implements Shortcutable
{
	/**
	 * Starts false, so an instance counts as an ordinary gadget until a caller marks it.
	 */
	private boolean m_isShortcut = false;

	/** @param isShortcut true when the instance runs as the target of a shortcut link. */
	public void setIsShortcut(boolean isShortcut)
	{
		m_isShortcut = isShortcut;
	}

	/** @return true when the instance runs as the target of a shortcut link. */
	public boolean isAShortcut()
	{
		return m_isShortcut;
	}
}
