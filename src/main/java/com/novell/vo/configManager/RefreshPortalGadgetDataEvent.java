/*
 * Marks a gadget-data refresh as a PortalEvent type of its own, carrying nothing beyond what
 * PortalEvent holds.
 */
package com.novell.vo.configManager;

import com.novell.vo.event.PortalEvent;

/**
 * Fired when gadget settings have changed, so that cached gadget data must be fetched again
 * (a gadget instance fires it when its configuration completes).
 */
public class RefreshPortalGadgetDataEvent extends PortalEvent
{
	private static final long serialVersionUID = 1L;
}
