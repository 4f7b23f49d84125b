/*
 * Holds the per-instance data that the portal and its gadgets share: session, id, state word,
 * previous state and the GadgetAssignment carrying the settings. Settings are always read through
 * getConfig, so every reader sees null or a default while no assignment exists. The writers
 * setConfigSetting and configureComplete create an empty assignment when needed. The configuration
 * round trip relies on m_previousState: a gadget saves its state there before switching, and
 * configureComplete or configureCancel restores it and clears the field. The request hooks do
 * nothing by default, and handlePostRequestActions returns false so that data writing still
 * follows.
 */
package com.novell.vo.gadgetManager;

import com.novell.vo.WebappUtil;
import com.novell.vo.configManager.ConfigData;
import com.novell.vo.configManager.ConfigurationComplete;
import com.novell.vo.configManager.GadgetAssignment;
import com.novell.vo.configManager.RefreshPortalGadgetDataEvent;
import com.novell.vo.event.PortalEventManager;
import com.novell.vo.sessionManager.PortalSession;

import java.io.BufferedWriter;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

/**
 * The base of every gadget: one gadget shown to one portal session. An instance holds its
 * session, its id (the {@code GI_ID} requests name it by), its state (a word such as
 * "ShowUserConfig" that selects which data it writes; null for the normal view) and its
 * {@link GadgetAssignment}, whose gadget config holds the instance's settings.
 * <p>
 * The portal drives an instance this way: {@code setSession}, {@code setGadgetInstanceID},
 * {@code setGadgetAssignment}, {@code init(null)}; then per request addressed to it, for a
 * parameter {@code NPAction=X} its public {@code onXAction(HttpServletRequest)} (found by
 * reflection), {@link #processRequest(HttpServletRequest)}, for custom-content requests
 * ({@code CUSTOM_CONTENT_TYPE}) {@link #processRequest(HttpServletRequest, HttpServletResponse)},
 * then {@link #handlePostRequestActions}; unless one of these answered the request, its state
 * {@code S} picks the public method
 * {@code getSData(HttpServletRequest, BufferedWriter, Document)} (no state: {@link #getData}),
 * which writes the gadget's XML, rendered with the stylesheets named by
 * {@link #getStylesheetAndResourceSets}. The hooks here do nothing; gadgets override them.
 * <p>
 * As a {@link ConfigurationComplete} the instance takes the result of a configuration dialog:
 * the new settings go into the assignment, the state goes back to {@link #m_previousState}
 * (which a gadget sets before it switches to its configuration state) and a
 * {@link RefreshPortalGadgetDataEvent} is fired.
 */
public abstract class GadgetInstance implements ConfigurationComplete
{
	/** The session this instance belongs to. */
	protected PortalSession session = null;

	/** The state to return to when configuration completes or is cancelled. */
	protected String m_previousState = null;

	/**
	 * This is set through setGadgetInstanceID, either by the portal or by GadgetManager when an
	 * instance is registered without one. It is compared with posted GI_ID values.
	 */
	private String m_id = null;
	/**
	 * Null selects getData. Any other value S selects getSData by name, so it must match the
	 * method name exactly; for example, "Config" selects getConfigData.
	 */
	private String m_state = null;
	/**
	 * This may stay null until the first setting is written or a configuration completes.
	 */
	private GadgetAssignment m_assignment = null;

	/**
	 * Prepares the instance once its session, id and assignment are set. The base has nothing
	 * to prepare.
	 *
	 * @param params initialisation arguments, usually null.
	 */
	public void init(String[] params)
	{
	}

	/** @return the session, or null. */
	public PortalSession getSession()
	{
		return session;
	}

	/** @param session the session this instance belongs to. */
	public void setSession(PortalSession session)
	{
		this.session = session;
	}

	/** @return the instance's id, or null before one is set. */
	public String getGadgetInstanceID()
	{
		return m_id;
	}

	/** @param id the instance's id (the value of GI_ID naming it). */
	public void setGadgetInstanceID(String id)
	{
		m_id = id;
	}

	/** @return the assignment, or null. */
	public GadgetAssignment getGadgetAssignment()
	{
		return m_assignment;
	}

	/** @param assignment the assignment holding this instance's settings. */
	public void setGadgetAssignment(GadgetAssignment assignment)
	{
		m_assignment = assignment;
	}

	/** @return the state, or null for the normal view. */
	public String getState()
	{
		return m_state;
	}

	/** @param state the new state, null for the normal view. */
	public void setState(String state)
	{
		m_state = state;
	}

	/**
	 * Returns the instance's settings: the assignment's gadget config.
	 *
	 * @return the settings, or null when there is no assignment.
	 */
	public ConfigData getConfig()
	{
		// Every settings reader goes through here, so a missing assignment reads as "no settings"
		// instead of throwing.
		return (m_assignment == null) ? null : m_assignment.getGadgetConfig();
	}

	/**
	 * Returns the first value of a setting; the same as {@code getConfigSetting(name, null)}.
	 *
	 * @param name the setting's name.
	 * @return the value, or null when absent or empty.
	 */
	public String getConfigSetting(String name)
	{
		return getConfigSetting(name, null);
	}

	/**
	 * Returns the first value of a setting, or a default.
	 *
	 * @param name the setting's name.
	 * @param defaultValue what to return when the setting is absent or empty.
	 * @return the value or the default.
	 */
	public String getConfigSetting(String name, String defaultValue)
	{
		ConfigData config = getConfig();
		String value = (config == null) ? null : config.getSingleSetting(name);
		// Empty and absent values are treated alike. A stored "" with default "10" returns "10",
		// while a single space is returned as it is.
		return (value == null || value.length() == 0) ? defaultValue : value;
	}

	/**
	 * Returns every value of a setting.
	 *
	 * @param name the setting's name.
	 * @return the values, or null when absent.
	 */
	public String[] getConfigSettings(String name)
	{
		ConfigData config = getConfig();
		// Unlike getConfigSetting, there is no default and no filtering of empty values here;
		// whatever getSetting returns is passed through.
		return (config == null) ? null : config.getSetting(name);
	}

	/**
	 * Sets a setting to one value. An instance without an assignment gets a new one (with empty
	 * settings) first.
	 *
	 * @param name the setting's name.
	 * @param value the value.
	 */
	public void setConfigSetting(String name, String value)
	{
		if (m_assignment == null) {
			// Creating the assignment first lets a gadget write settings before the portal has
			// assigned it anything.
			setGadgetAssignment(new GadgetAssignment());
		}
		m_assignment.getGadgetConfig().setSetting(name, value);
	}

	/**
	 * Takes the settings a configuration dialog produced: stores them in the assignment
	 * (creating one when there is none), returns to the previous state and fires a
	 * {@link RefreshPortalGadgetDataEvent}.
	 *
	 * @param data the new settings.
	 */
	public void configureComplete(ConfigData data)
	{
		if (m_assignment == null) {
			setGadgetAssignment(new GadgetAssignment());
		}
		// The new settings replace the assignment's config as a whole rather than being merged
		// setting by setting.
		m_assignment.setGadgetConfig(data);
		// Order matters: the previous state is restored before the field is cleared. Swapping the
		// two lines would always return to the normal view.
		setState(m_previousState);
		m_previousState = null;
		// The event is fired after the state is restored, so listeners called synchronously by
		// fireEvent already see the instance back in its previous state.
		PortalEventManager.fireEvent(new RefreshPortalGadgetDataEvent());
	}

	/** Ends a configuration dialog without changes: returns to the previous state. */
	public void configureCancel()
	{
		// Unlike configureComplete, this leaves the settings untouched and fires no refresh event.
		setState(m_previousState);
		m_previousState = null;
	}

	/**
	 * Returns a request parameter, or for an image button the ".x" parameter it submits.
	 *
	 * @param req the request.
	 * @param name the parameter's name.
	 * @return the value of {@code name}, else of {@code name.x}, else null.
	 */
	public String getParam(HttpServletRequest req, String name)
	{
		String value = req.getParameter(name);
		if (value == null) {
			// An image button submits name.x and name.y instead of name, so a form may use a plain
			// or an image button. An empty value under name still wins over name.x.
			value = req.getParameter(name + ".x");
		}
		return value;
	}

	/** @return the session's locale, or the default locale without a session. */
	public Locale getLocale()
	{
		return (session == null) ? Locale.getDefault() : session.getLocale();
	}

	/**
	 * Returns the URL path under which the portal serves this gadget's resources (images,
	 * scripts): the web application's context path, "/resources/", then the gadget class's
	 * package with '/' separators and a final '/', e.g.
	 * "/ctx/resources/com/novell/vo/gadgets/html/". Without a servlet context the context path
	 * is "".
	 *
	 * @return the path, ending with '/'.
	 */
	public String getResourcePathBase()
	{
		ServletContext sc = WebappUtil.getStaticServletContext();
		// Without a servlet context the path starts directly with "/resources/".
		String contextPath = (sc == null) ? "" : sc.getContextPath();
		String className = getClass().getName();
		int dot = className.lastIndexOf('.');
		// The package is the part before the last dot. For class a.b.C with context path /ctx the
		// result is "/ctx/resources/a/b/". A class with no package has no dot and gives
		// "/ctx/resources/".
		String packagePath = (dot < 0) ? "" : className.substring(0, dot).replace('.', '/') + "/";
		return contextPath + "/resources/" + packagePath;
	}

	/**
	 * Names the stylesheets (and resource bundles) that render this instance's XML for the
	 * current state. The base asks for "main.xsl" in the set named after the gadget's class.
	 *
	 * @param req the request.
	 * @param stylesheetSets receives the stylesheet sets.
	 * @param resourceSets receives the resource sets.
	 */
	public void getStylesheetAndResourceSets(HttpServletRequest req, StylesheetSetMap stylesheetSets,
		ResourceSetMap resourceSets)
	{
		// The set is named after the runtime class, so a subclass that does not override this
		// still gets a set of its own, holding only main.xsl. resourceSets is left untouched.
		StylesheetSet set = new StylesheetSet(getClass().getName());
		set.add("main.xsl");
		stylesheetSets.put(set);
	}

	/**
	 * Writes the gadget's XML for the normal view. The base writes nothing.
	 *
	 * @param req the request.
	 * @param out where the XML goes.
	 * @param doc a document the gadget may use to build XML.
	 * @throws GadgetInstanceException when the data cannot be produced.
	 */
	public void getData(HttpServletRequest req, BufferedWriter out, Document doc)
		throws GadgetInstanceException
	{
	}

	/**
	 * Writes the gadget's XML for its configuration state ("Config"). The base writes nothing.
	 *
	 * @param req the request.
	 * @param out where the XML goes.
	 * @param doc a document the gadget may use to build XML.
	 * @throws GadgetInstanceException when the data cannot be produced.
	 */
	public void getConfigData(HttpServletRequest req, BufferedWriter out, Document doc)
		throws GadgetInstanceException
	{
	}

	/**
	 * Handles the action "Config" (NPAction=Config). The base does nothing.
	 *
	 * @param req the request.
	 * @throws GadgetInstanceException when the action fails.
	 */
	public void onConfigAction(HttpServletRequest req)
		throws GadgetInstanceException
	{
	}

	/**
	 * Handles a request addressed to this instance before its data is written. The base does
	 * nothing.
	 *
	 * @param req the request.
	 * @throws GadgetInstanceException when the request fails.
	 */
	public void processRequest(HttpServletRequest req)
		throws GadgetInstanceException
	{
	}

	/**
	 * Handles a custom-content request ({@code CUSTOM_CONTENT_TYPE}) addressed to this instance;
	 * the gadget may answer it itself (redirect, document). The base does nothing.
	 *
	 * @param req the request.
	 * @param res the response.
	 * @throws GadgetInstanceException when the request fails.
	 */
	public void processRequest(HttpServletRequest req, HttpServletResponse res)
		throws GadgetInstanceException
	{
	}

	/**
	 * Performs what {@link #processRequest(HttpServletRequest)} left for after the request
	 * (marked by request attributes), writing the response itself.
	 *
	 * @param req the request.
	 * @param res the response.
	 * @return true when the response has been written; the base writes none and returns false.
	 * @throws GadgetInstanceException when the action fails.
	 */
	public boolean handlePostRequestActions(HttpServletRequest req, HttpServletResponse res)
		throws GadgetInstanceException
	{
		return false;
	}
}
