/*
 * Registers itself for the portal gadget-data refresh event when constructed and, when that event
 * arrives, clears the whole HTMLGadget URL cache.
 */
package com.novell.vo.gadgets.html;

import com.novell.vo.configManager.RefreshPortalGadgetDataEvent;
import com.novell.vo.event.PortalEvent;
import com.novell.vo.event.PortalEventListener;
import com.novell.vo.event.PortalEventManager;

import java.io.Serializable;

/**
 * Catches the gadget data refresh event and flushes the entire gadget URL cache.
 */
public class HTMLGadgetUpdateListener implements PortalEventListener, Serializable {
	private final static String DT = "HTMLGadgetUpdateListener";

	public HTMLGadgetUpdateListener() {

		PortalEventManager.registerEventListener(this, "com.novell.vo.configManager.RefreshPortalGadgetDataEvent");
	}

	@Override
	public void onPortalEvent(PortalEvent event) {

		// Any other event delivered to this listener is ignored.
		if (event instanceof RefreshPortalGadgetDataEvent) {
			HTMLGadget.flushURLCache();
		}
	}

}
