/*
 * This is a base class with no state, and dispatch goes only by runtime class name. A subclass
 * event reaches the listeners of its own name, never those registered for its superclass.
 */
package com.novell.vo.event;

import java.io.Serializable;

/**
 * Something that happened in the portal and that listeners may react to. Listeners register
 * for an event class by its fully qualified name with {@link PortalEventManager}; the event's
 * own class name selects the listeners it reaches, so each kind of event is a subclass.
 */
public class PortalEvent implements Serializable
{
	private static final long serialVersionUID = 1L;
}
