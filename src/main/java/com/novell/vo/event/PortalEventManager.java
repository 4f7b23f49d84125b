/*
 * A static, process-wide map from event class name to listener list is filled by
 * registerEventListener and read by fireEvent. Lookup uses the exact name, so listeners registered
 * for PortalEvent itself do not receive subclass events. Both the map and the lists are concurrent
 * collections, so registration may happen while an event is being dispatched on another thread.
 */
package com.novell.vo.event;

import com.novell.vo.debug.Debug;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The portal-wide event dispatcher. Listeners are kept per event class name (the fully
 * qualified name of a {@link PortalEvent} subclass); {@link #fireEvent(PortalEvent)} calls, in
 * registration order, those registered for exactly the event's class name. A listener is kept
 * once per name however often it registers. An exception thrown by a listener is logged and the
 * remaining listeners still run.
 */
public class PortalEventManager
{
	private static final Map<String, CopyOnWriteArrayList<PortalEventListener>> s_listeners =
		new ConcurrentHashMap<String, CopyOnWriteArrayList<PortalEventListener>>();

	/**
	 * Registers a listener for one event class.
	 *
	 * @param listener the listener.
	 * @param eventClassName the fully qualified class name of the events it wants.
	 */
	public static void registerEventListener(PortalEventListener listener, String eventClassName)
	{
		CopyOnWriteArrayList<PortalEventListener> list = s_listeners.get(eventClassName);
		if (list == null) {
			// Calling putIfAbsent and then reading the list back makes two threads that register
			// the first listener for a name share one list. Keeping a list created here could drop
			// the other thread's listener.
			s_listeners.putIfAbsent(eventClassName, new CopyOnWriteArrayList<PortalEventListener>());
			list = s_listeners.get(eventClassName);
		}
		// addIfAbsent compares with equals, so a listener registered twice for the same name is
		// called once per event.
		list.addIfAbsent(listener);
	}

	/**
	 * Delivers an event to the listeners registered for its class name.
	 *
	 * @param event the event.
	 */
	public static void fireEvent(PortalEvent event)
	{
		List<PortalEventListener> list = s_listeners.get(event.getClass().getName());
		if (list == null) {
			return;
		}
		// The copy-on-write list iterates over a snapshot, so a listener registered during this
		// dispatch is not called for this event.
		for (PortalEventListener listener : list) {
			try {
				listener.onPortalEvent(event);
			} catch (RuntimeException e) {
				Debug.log("PortalEventManager", e);
			}
		}
	}
}
