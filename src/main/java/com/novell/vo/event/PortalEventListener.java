package com.novell.vo.event;

/**
 * Receives the portal events it registered for with
 * {@link PortalEventManager#registerEventListener(PortalEventListener, String)}.
 */
public interface PortalEventListener
{
	/**
	 * Called for each event of a class the listener registered for.
	 *
	 * @param event the event.
	 */
	void onPortalEvent(PortalEvent event);
}
