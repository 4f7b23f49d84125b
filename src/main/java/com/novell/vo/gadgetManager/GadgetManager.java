/*
 * Each session's gadget instances are kept in a LinkedHashMap stored as a session attribute,
 * created on first use by instances() under the session's lock. Registration fills in a missing
 * session and id before the put, so every stored instance has both. Lookups and the copied
 * collection lock the map itself, so concurrent requests of one session do not interleave with a
 * put. The reference methods and getProxyServer only build address prefixes and share no state
 * with the registry.
 */
package com.novell.vo.gadgetManager;

import com.novell.vo.configManager.ConfigManager;
import com.novell.vo.sessionManager.PortalSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps the gadget instances of each portal session and builds the addresses that lead back to
 * the portal. A session's instances are a map id to instance (in registration order) held in the
 * session attribute {@code com.novell.vo.gadgetManager.GadgetManager.instances}; an instance
 * registered without an id gets "GI-" and a number unique in the JVM.
 * <p>
 * Portal addresses are the request's context path and servlet path followed by "?", to which
 * callers append {@code GI_ID=..&...}. {@link #getProxyServer()} is what goes before such an
 * absolute path: the front proxy the browser reaches the portal through, the portal setting
 * {@code ProxyServer} ("scheme://host[:port]"), or "" for the server the request came to.
 */
public class GadgetManager
{
	private static final String INSTANCES = GadgetManager.class.getName() + ".instances";
	/**
	 * The counter is shared by all sessions in the JVM, and incrementAndGet makes the first
	 * generated id GI-1, then GI-2, and so on.
	 */
	private static final AtomicInteger s_nextID = new AtomicInteger(0);

	/**
	 * Keeps a gadget instance in a session. An instance without a session gets this one, one
	 * without an id a new id; an instance registered earlier under the same id is replaced.
	 *
	 * @param gi the instance.
	 * @param session the session.
	 */
	public static void registerGadgetInstance(GadgetInstance gi, PortalSession session)
	{
		// An instance already bound to a session keeps that session even when it is registered
		// with another one. It is still put into the map of the session passed here.
		if (gi.getSession() == null) {
			gi.setSession(session);
		}
		if (gi.getGadgetInstanceID() == null) {
			gi.setGadgetInstanceID("GI-" + s_nextID.incrementAndGet());
		}
		Map<String, GadgetInstance> map = instances(session);
		synchronized (map) {
			// Putting an existing id replaces the old instance but keeps the entry's original
			// position in the LinkedHashMap's iteration order.
			map.put(gi.getGadgetInstanceID(), gi);
		}
	}

	/**
	 * Returns a session's gadget instance.
	 *
	 * @param session the session.
	 * @param id the instance's id.
	 * @return the instance, or null when none is registered under the id.
	 */
	public static GadgetInstance getGadgetInstance(PortalSession session, String id)
	{
		Map<String, GadgetInstance> map = instances(session);
		synchronized (map) {
			return map.get(id);
		}
	}

	/**
	 * Returns a session's gadget instances.
	 *
	 * @param session the session.
	 * @return the instances in registration order (a copy).
	 */
	public static Collection<GadgetInstance> getGadgetInstances(PortalSession session)
	{
		Map<String, GadgetInstance> map = instances(session);
		synchronized (map) {
			// The copy is made under the lock, so callers can iterate the result while other
			// requests register instances.
			return new ArrayList<GadgetInstance>(map.values());
		}
	}

	/**
	 * Returns the address of the portal for requests that show one gadget as a full page.
	 *
	 * @param req the current request.
	 * @param session the session (the address does not depend on it).
	 * @return context path + servlet path + "?".
	 */
	public static String getFullPageServletReference(HttpServletRequest req, PortalSession session)
	{
		// Both reference methods ignore the session and return the same string; for example,
		// context path /portal and servlet path /main give "/portal/main?".
		return req.getContextPath() + req.getServletPath() + "?";
	}

	/**
	 * Returns the address of the portal for requests whose answer is the gadget's own content.
	 *
	 * @param req the current request.
	 * @param session the session (the address does not depend on it).
	 * @return context path + servlet path + "?".
	 */
	public static String getCustomContentServletReference(HttpServletRequest req, PortalSession session)
	{
		return req.getContextPath() + req.getServletPath() + "?";
	}

	/** @return what goes before an absolute portal path: the portal setting ProxyServer, or "". */
	public static String getProxyServer()
	{
		String[] proxy = ConfigManager.getSetting("ProxyServer");
		// Only the first value of a multi-valued setting counts. A null or empty setting gives "",
		// which leaves the absolute path relative to the server the request came to.
		return (proxy == null || proxy.length == 0) ? "" : proxy[0];
	}

	@SuppressWarnings("unchecked")
	private static Map<String, GadgetInstance> instances(PortalSession session)
	{
		// Locking the session makes check-and-create atomic, so two requests of one session cannot
		// each install a separate map and lose the other's instances.
		synchronized (session) {
			Map<String, GadgetInstance> map = (Map<String, GadgetInstance>) session.getAttribute(INSTANCES);
			if (map == null) {
				map = new LinkedHashMap<String, GadgetInstance>();
				session.setAttribute(INSTANCES, map);
			}
			return map;
		}
	}
}
