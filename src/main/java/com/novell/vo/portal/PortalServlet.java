/*
 * Runs the portal as one servlet object that keeps a PortalSession per HTTP session, dispatches
 * requests to gadget instances by reflection and renders each gadget through XSLT. The constructor
 * reads the directory once and fills m_gadgets, m_macros and the public password, which all
 * requests then share. Compiled stylesheets are cached in m_templates across sessions. Each HTTP
 * session holds two attributes: the PortalSession with its registered gadgets, made on the first
 * request, and a map of open settings dialogs keyed by gadget instance. service calls dispatch
 * before render because dispatch can change the gadget state and dialog that render reads.
 */
package com.novell.vo.portal;

import com.novell.vo.WebappUtil;
import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.configManager.ConfigData;
import com.novell.vo.configManager.ConfigManager;
import com.novell.vo.configManager.ConfigSettings;
import com.novell.vo.configManager.Configurable;
import com.novell.vo.configManager.Configuration;
import com.novell.vo.configManager.ConfigurationComplete;
import com.novell.vo.configManager.GadgetAssignment;
import com.novell.vo.configManager.GadgetConfig;
import com.novell.vo.configManager.ObjectConfigRecord;
import com.novell.vo.configManager.PCO;
import com.novell.vo.configManager.AdminAPI;
import com.novell.vo.gadgetManager.GadgetInstance;
import com.novell.vo.gadgetManager.GadgetManager;
import com.novell.vo.gadgetManager.ResourceSetMap;
import com.novell.vo.gadgetManager.StylesheetSet;
import com.novell.vo.gadgetManager.StylesheetSetMap;
import com.novell.vo.sessionManager.PortalSession;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.ldap.LdapName;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * The portal start: the part of the portal web application that creates the gadgets and hands
 * them requests.
 * <p>
 * {@code java -cp target/portal.jar com.novell.vo.portal.PortalServlet directory.properties [port]}
 * reads {@code Server}, {@code User}, {@code Password} and {@code Portal} from the properties,
 * reads the portal and its gadget objects from the directory, initialises {@link ConfigManager}
 * and serves {@code /portal} (default port 8080). Each browser session gets a
 * {@link PortalSession} logged in as the portal's public user (its DN in the portal's public user
 * name, its password in the portal setting {@code PublicPassword}) and one gadget instance per
 * gadget object whose instance class is a {@link GadgetInstance}; the instance's id ({@code GI_ID})
 * is the gadget object's name, its settings a copy of the gadget's settings record.
 * <p>
 * A request names its gadget with {@code GI_ID}; {@code NPAction=X} calls the gadget's
 * {@code onXAction(req)}. A {@link Configurable} gadget without {@code onConfigurableAction} gets
 * the portal's own settings dialog for {@code NPAction=Configurable}: a {@link Configuration}
 * shown in the state {@code ShowUserConfig}, which takes the following requests until it
 * completes or is cancelled. The dialog edits a copy of the gadget's settings (cancelled, the gadget
 * keeps those it had, even when its own wizard edited the copy). A post of the dialog's own form
 * (its fields are named as the settings, such as {@code URL}) is not handed on to the gadget, and
 * when it ends the dialog the browser is redirected to {@code /portal?GI_ID=id}; requests of a
 * gadget wizard the dialog runs go on as below. {@code NPAction=ConfigurableCancel} (without such a gadget method)
 * cancels a gadget's own configuration: the session gets a new instance of the gadget with its
 * settings, and the browser is sent to its normal view. Then {@code processRequest(req)};
 * custom-content requests ({@code CUSTOM_CONTENT_TYPE}, where the gadget answers with its own
 * content, e.g. a redirect) go to {@code processRequest(req, res)}; {@code FULLPAGE} requests only
 * show the gadget alone, as every request naming one does; {@code handlePostRequestActions} may
 * answer the request itself.
 * Otherwise the gadget's state {@code S} picks {@code getSData} (no state or no such method:
 * {@code getData}), whose XML, wrapped as {@code <GADGET><GI_ID/><SERVLET/><RESOURCES/>...</GADGET>},
 * is turned into HTML with the first stylesheet of the gadget's set (it includes the others), a
 * classpath resource beside the gadget class. {@code /portal} without {@code GI_ID} shows every
 * gadget of the session. {@code /resources/*} serves the classpath resources the stylesheets name.
 */
public class PortalServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	/**
	 * HTTP session attribute names. The dialog map stored under DIALOGS is created lazily by
	 * dialogs().
	 */
	private static final String SESSION = "com.novell.vo.portal.session";
	private static final String DIALOGS = "com.novell.vo.portal.dialogs";

	private final PCO m_pco;
	private final Vector<GadgetConfig> m_gadgets;
	private final String m_sPublicPassword;
	/**
	 * Copied into the macro values of every new PortalSession. "dn" is the public user's DN; the
	 * other keys are the lower-cased names of the attributes found.
	 */
	private final Properties m_macros = new Properties();
	/**
	 * Keyed by classpath resource path and shared by all request threads. If two first requests
	 * for one sheet arrive together, both compile it and the later put replaces the earlier.
	 */
	private final Map<String, Templates> m_templates = new ConcurrentHashMap<String, Templates>();

	/**
	 * Reads the portal and its gadgets from the directory and initialises the portal's state.
	 */
	public PortalServlet(PortalConnection pc, String portalDN) throws Exception
	{
		m_pco = new PCO(pc, portalDN);
		m_gadgets = new Vector<GadgetConfig>();
		Hashtable configs = new Hashtable();
		Vector dns = m_pco.getGadgetDNList();
		// A null DN list leaves the portal with no gadgets instead of failing.
		for (int i = 0; dns != null && i < dns.size(); i++) {
			GadgetConfig gc = new GadgetConfig(pc, (String) dns.get(i), m_pco.getGUID());
			m_gadgets.add(gc);
			configs.put(gc.getFDN().toLowerCase(), gc);
		}
		m_pco.setGadgetConfigList(configs);
		ConfigManager.init(m_pco);
		String user = m_pco.getPublicUserName();
		m_sPublicPassword = m_pco.getConfigSettings().getSingleSetting("PublicPassword");
		// Startup stops here when the public user is missing or its password does not verify,
		// because every session's PortalSession is built from this DN and password.
		if (user == null || !pc.verifyPassword(user, m_sPublicPassword))
			throw new IllegalStateException("The portal's public user cannot log in: " + user);
		m_macros.setProperty("dn", user);
		// Only attributes that have a value are stored, and "givenName" is stored as "givenname".
		// getPortalSession falls back to the DN when "cn" is absent.
		for (String name : new String[] {"cn", "uid", "mail", "sn", "givenName"}) {
			String value = pc.readStringAttribute(user, name);
			if (value != null)
				m_macros.setProperty(name.toLowerCase(), value);
		}
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// Only requests with path info under /resources go to sendResource. A bare /resources has
		// null path info and falls through to portal handling.
		if (req.getPathInfo() != null && req.getServletPath().equals("/resources")) {
			sendResource(req, res);
			return;
		}
		// Fetched first because the session's first request creates all its gadget instances,
		// which both the GI_ID lookup and the full listing need.
		PortalSession ps = getPortalSession(req);
		String id = req.getParameter("GI_ID");
		StringBuilder page = new StringBuilder();
		try {
			// Without GI_ID no action is dispatched, and every gadget is rendered in the order
			// GadgetManager returns them.
			if (id == null) {
				for (GadgetInstance gi : GadgetManager.getGadgetInstances(ps))
					page.append(render(req, gi, ps));
			} else {
				GadgetInstance gi = GadgetManager.getGadgetInstance(ps, id);
				if (gi == null) {
					res.sendError(HttpServletResponse.SC_NOT_FOUND, "No gadget " + id);
					return;
				}
				// When dispatch has answered (a redirect, custom content or
				// handlePostRequestActions), nothing more may be written.
				if (dispatch(req, res, gi, ps))
					return;
				page.append(render(req, gi, ps));
			}
		} catch (Exception e) {
			// Checked exceptions from gadgets, reflection and XSLT all surface as a
			// ServletException.
			throw new ServletException(e);
		}
		// The page is fully built before the response is touched, so an error in any gadget
		// produces a servlet error instead of a half-written page.
		res.setContentType("text/html; charset=UTF-8");
		res.getWriter().write("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Portal</title></head><body>\n"
				+ page + "</body></html>\n");
	}

	/**
	 * Hands the request to the gadget.
	 * @return true when the gadget answered the request itself
	 */
	private boolean dispatch(HttpServletRequest req, HttpServletResponse res, GadgetInstance gi, PortalSession ps)
			throws Exception
	{
		// The order of the branches decides who handles an action: a gadget method
		// on<Action>Action always wins, then the portal's Configurable and ConfigurableCancel
		// handling, then an open dialog in ShowUserConfig. Example: NPAction=Configurable calls
		// onConfigurableAction when the gadget has one, and only otherwise opens the portal
		// dialog.
		Map<GadgetInstance, Configuration> dialogs = dialogs(req);
		String action = req.getParameter("NPAction");
		// find matches only public methods taking exactly one HttpServletRequest; any other
		// signature counts as absent.
		Method m = (action == null) ? null : find(gi, "on" + action + "Action", HttpServletRequest.class);
		if (m != null) {
			invoke(m, gi, req);
		} else if ("Configurable".equals(action) && gi instanceof Configurable) {
			// DialogEnd keeps this settings object so it can be put back on cancel.
			ConfigData current = gi.getConfig();
			// index throws when the gadget's DN matches none of the portal's gadgets. A null
			// merged result falls back to the current settings.
			ConfigData merged = m_gadgets.get(index(ps, gi)).getAvailableConfigSettings(ps);
			// the dialog edits a copy: a cancelled dialog (or gadget wizard) leaves the settings as they were
			dialogs.put(gi, new Configuration(new DialogEnd(gi, current), merged == null ? current : merged,
					copy(current), AdminAPI.hasAdminAccess(ps), (Configurable) gi, ps));
			// This state sends the following requests to the dialog branch and makes render write
			// the dialog's XML, unless the gadget has getShowUserConfigData.
			gi.setState("ShowUserConfig");
		} else if ("ConfigurableCancel".equals(action)) {
			// the gadget's own configuration (e.g. its wizard) is cancelled: the session gets a new
			// instance of the gadget with the settings it has, and the wizard's unsaved changes are gone
			dialogs.remove(gi);
			// Needs a public no-argument constructor. The new instance gets the same session, id
			// and assignment as the old one before init, set up in the same order as in
			// getPortalSession.
			GadgetInstance fresh = gi.getClass().newInstance();
			fresh.setSession(ps);
			fresh.setGadgetInstanceID(gi.getGadgetInstanceID());
			fresh.setGadgetAssignment(gi.getGadgetAssignment());
			GadgetManager.registerGadgetInstance(fresh, ps);
			fresh.init(null);
			// Returning true skips rendering; the browser's next request shows the new instance.
			res.sendRedirect(req.getContextPath() + "/portal?GI_ID=" + URLEncoder.encode(gi.getGadgetInstanceID(), "UTF-8"));
			return true;
		} else if (dialogs.containsKey(gi) && "ShowUserConfig".equals(gi.getState())) {
			Configuration dialog = dialogs.get(gi);
			// Read before processRequest, because that request may switch the dialog into a gadget
			// wizard; a request that started as a form post is still handled as one.
			boolean form = !dialog.getUsingWizard();
			dialog.processRequest(req);
			if (form) {
				// The dialog's own form names its fields as the settings (URL, ...), which the gadget
				// would take for its own request parameters: the gadget does not see this request, and
				// once the dialog ends the browser is sent to the gadget's normal view.
				if ("ShowUserConfig".equals(gi.getState()))
					return false;
				// Leaving ShowUserConfig means the dialog ended through DialogEnd. It is dropped
				// from the map, and returning true after the redirect keeps the form's fields away
				// from the gadget.
				dialogs.remove(gi);
				res.sendRedirect(req.getContextPath() + "/portal?GI_ID="
						+ URLEncoder.encode(gi.getGadgetInstanceID(), "UTF-8"));
				return true;
			}
		}
		// Any request that finds the gadget outside ShowUserConfig forgets its dialog, for example
		// after a gadget wizard ended it or an action changed the state.
		if (!"ShowUserConfig".equals(gi.getState()))
			dialogs.remove(gi);
		// Every request not answered above reaches processRequest, including those that ran an
		// action method or opened the dialog.
		gi.processRequest(req);
		if (req.getParameter("CUSTOM_CONTENT_TYPE") != null) {
			gi.processRequest(req, res);
			// A custom-content request whose response is still uncommitted falls through to
			// handlePostRequestActions and may still be rendered.
			if (res.isCommitted())
				return true;
		}
		// false means service goes on to render the gadget's normal HTML.
		return gi.handlePostRequestActions(req, res);
	}

	/** Writes the gadget's XML for its state and turns it into HTML with its stylesheets. */
	private String render(HttpServletRequest req, GadgetInstance gi, PortalSession ps) throws Exception
	{
		// Example: gadget class com.a.b.G in context /p gives SERVLET /p/portal and RESOURCES
		// /p/resources/com/a/b/, which sendResource serves.
		String servlet = req.getContextPath() + "/portal";
		String base = gi.getClass().getPackage().getName().replace('.', '/');
		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw);
		bw.write("<GADGET><GI_ID>" + gi.getGadgetInstanceID() + "</GI_ID><SERVLET>" + servlet
				+ "</SERVLET><RESOURCES>" + req.getContextPath() + "/resources/" + base + "/</RESOURCES>");
		String state = gi.getState();
		// State "Foo" looks up public getFooData(req, writer, document). When it is missing, the
		// open dialog writes the XML, or getData does when no dialog is open.
		Method m = (state == null) ? null : find(gi, "get" + state + "Data", HttpServletRequest.class,
				BufferedWriter.class, org.w3c.dom.Document.class);
		Configuration dialog = dialogs(req).get(gi);
		// The dialog's XML is used only when the gadget has no method for its state, so a gadget
		// can render ShowUserConfig itself.
		if (m == null && dialog != null)
			dialog.writeConfigDataXML(req, bw, false, false);
		else
			invoke(m == null ? find(gi, "getData", HttpServletRequest.class, BufferedWriter.class,
					org.w3c.dom.Document.class) : m, gi, req, bw,
					DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
		bw.write("</GADGET>");
		// The flush moves the buffered text into sw before sw is read as the transform's input.
		bw.flush();

		StylesheetSetMap sets = new StylesheetSetMap();
		gi.getStylesheetAndResourceSets(req, sets, new ResourceSetMap());
		// Only the first set and its first sheet are used. Example: set com.a.b.G with main.xsl
		// gives resource com/a/b/main.xsl. The set name must contain a dot, or substring throws.
		StylesheetSet set = sets.getStylesheetSets().get(0);
		String sheet = set.getName().substring(0, set.getName().lastIndexOf('.')).replace('.', '/') + "/"
				+ set.getStylesheets().get(0);
		// Templates are compiled once per resource and shared; each call makes its own
		// Transformer, because a Transformer is not thread-safe while Templates are.
		Templates t = m_templates.get(sheet);
		if (t == null) {
			URL url = PortalServlet.class.getClassLoader().getResource(sheet);
			if (url == null)
				throw new IOException("Missing stylesheet " + sheet);
			// Loading by URL gives the stylesheet a system id, so its relative includes resolve
			// beside it on the classpath.
			t = TransformerFactory.newInstance().newTemplates(new StreamSource(url.toString()));
			m_templates.put(sheet, t);
		}
		StringWriter html = new StringWriter();
		t.newTransformer().transform(new StreamSource(new StringReader(sw.toString())), new StreamResult(html));
		return "<div class=\"gadget\" id=\"" + gi.getGadgetInstanceID() + "\">" + html + "</div>\n";
	}

	/** The session's portal session, made with its gadget instances on the session's first request. */
	private PortalSession getPortalSession(HttpServletRequest req) throws ServletException
	{
		// Locking on the HttpSession keeps two first requests of a session from building two
		// portal sessions, as long as the container hands both the same session object.
		HttpSession hs = req.getSession();
		synchronized (hs) {
			PortalSession ps = (PortalSession) hs.getAttribute(SESSION);
			if (ps != null)
				return ps;
			String dn = m_macros.getProperty("dn");
			// The display name is the cn read at startup, or the DN when there was none.
			String name = m_macros.getProperty("cn", dn);
			ps = new PortalSession(dn, name, m_sPublicPassword, req.getLocale(), req.getHeader("User-Agent"));
			ps.getMacroValues().putAll(m_macros);
			// Instances are created in m_gadgets order. Any failure aborts the whole setup before
			// the attribute is stored, so the session's next request tries again from scratch.
			for (GadgetConfig gc : m_gadgets) {
				try {
					Object o = Class.forName(gc.getGadgetInstanceClass()).newInstance();
					// Classes that are not GadgetInstance are skipped without error and get no
					// GI_ID.
					if (!(o instanceof GadgetInstance))
						continue;
					GadgetInstance gi = (GadgetInstance) o;
					GadgetAssignment ga = new GadgetAssignment();
					ga.setGadgetDN(gc.getFDN());
					ga.setGadgetID(gc.getGUID());
					ga.setGadgetInstanceClass(gc.getGadgetInstanceClass());
					ga.setGadgetConfig(copy(gc.getAvailableConfigSettings(ps)));
					gi.setSession(ps);
					// LdapName numbers RDNs from the right, so index size()-1 is the leftmost one.
					// Example: "cn=News,ou=Gadgets,o=Org" gives the id "News".
					gi.setGadgetInstanceID(new LdapName(gc.getFDN()).getRdn(new LdapName(gc.getFDN()).size() - 1)
							.getValue().toString());
					gi.setGadgetAssignment(ga);
					// Registered before init, so the instance is already in the session while it
					// initialises.
					GadgetManager.registerGadgetInstance(gi, ps);
					gi.init(null);
				} catch (Exception e) {
					throw new ServletException("Cannot create gadget " + gc.getFDN(), e);
				}
			}
			hs.setAttribute(SESSION, ps);
			return ps;
		}
	}

	/**
	 * Ends a settings dialog for its gadget: finished, the gadget takes the edited settings;
	 * cancelled, it gets back the settings it had when the dialog opened (a gadget wizard may have
	 * put the dialog's copy into its assignment) and returns to its state.
	 */
	private static class DialogEnd implements ConfigurationComplete
	{
		private final GadgetInstance m_gi;
		private final ConfigData m_original;

		DialogEnd(GadgetInstance gi, ConfigData original)
		{
			m_gi = gi;
			m_original = original;
		}

		public void configureComplete(ConfigData data)
		{
			m_gi.configureComplete(data);
		}

		public void configureCancel()
		{
			// Restores the exact settings object captured when the dialog opened, undoing any
			// switch to the dialog's copy, before the gadget is told of the cancel.
			m_gi.getGadgetAssignment().setGadgetConfig(m_original);
			m_gi.configureCancel();
		}
	}

	/** A session's own copy of a gadget's settings. */
	private static ConfigData copy(ConfigData cd)
	{
		// cd must be a ConfigSettings. A null cd gives settings read from an empty record.
		ObjectConfigRecord r = new ObjectConfigRecord();
		if (cd != null)
			r.setRecordData(((ConfigSettings) cd).getRecordData());
		ConfigSettings cs = new ConfigSettings(r);
		cs.readSettings();
		return cs;
	}

	/**
	 * Compares DN strings exactly, case included, so the assignment's DN must equal what
	 * GadgetConfig.getFDN returned.
	 */
	private int index(PortalSession ps, GadgetInstance gi)
	{
		for (int i = 0; i < m_gadgets.size(); i++)
			if (m_gadgets.get(i).getFDN().equals(gi.getGadgetAssignment().getGadgetDN()))
				return i;
		throw new IllegalStateException("Unknown gadget " + gi.getGadgetInstanceID());
	}

	@SuppressWarnings("unchecked")
	private static Map<GadgetInstance, Configuration> dialogs(HttpServletRequest req)
	{
		// Created on first use and kept in the session. It is a ConcurrentHashMap because parallel
		// requests of one session may reach it.
		HttpSession hs = req.getSession();
		Map<GadgetInstance, Configuration> m = (Map<GadgetInstance, Configuration>) hs.getAttribute(DIALOGS);
		if (m == null) {
			m = new ConcurrentHashMap<GadgetInstance, Configuration>();
			hs.setAttribute(DIALOGS, m);
		}
		return m;
	}

	/**
	 * Returns null instead of throwing, which lets callers choose a fallback method or branch.
	 */
	private static Method find(Object o, String name, Class<?>... types)
	{
		try {
			return o.getClass().getMethod(name, types);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	private static void invoke(Method m, Object o, Object... args) throws Exception
	{
		try {
			m.invoke(o, args);
		} catch (InvocationTargetException e) {
			// Rethrows the gadget's own exception so that service wraps the real cause; an Error
			// stays inside the InvocationTargetException.
			throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
		}
	}

	/** Serves a classpath resource below /resources (stylesheets, images), never a class file. */
	private void sendResource(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
		// The path info without its leading '/' is the resource name. Example:
		// /resources/com/a/b/main.xsl gives com/a/b/main.xsl, matching the RESOURCES prefix that
		// render writes.
		String path = req.getPathInfo().substring(1);
		InputStream in = path.endsWith(".class") || path.contains("..") ? null
				: PortalServlet.class.getClassLoader().getResourceAsStream(path);
		if (in == null) {
			res.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Types the servlet context does not know are sent as application/octet-stream.
		String type = getServletContext().getMimeType(path);
		res.setContentType(type == null ? "application/octet-stream" : type);
		try (InputStream is = in; OutputStream out = res.getOutputStream()) {
			byte[] buf = new byte[8192];
			// read returns -1 at end of stream; with a non-empty buffer it never returns 0.
			for (int n; (n = is.read(buf)) > 0;)
				out.write(buf, 0, n);
		}
	}

	/**
	 * Starts the portal in Jetty.
	 * @param args the directory properties file and, optionally, the port (default 8080)
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1) {
			System.out.println("Usage: java -cp portal.jar " + PortalServlet.class.getName() + " directory.properties [port]");
			return;
		}
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(args[0])) {
			p.load(in);
		}
		// Server must be present in the properties or trim throws; only Server is trimmed.
		PortalConnection pc = new PortalConnection(p.getProperty("Server").trim(), p.getProperty("User"),
				p.getProperty("Password"));
		pc.login();
		PortalServlet servlet = new PortalServlet(pc, p.getProperty("Portal"));
		// the servlet has read all it needs from the directory
		pc.logout();
		Server server = start(servlet, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Portal running: http://localhost:" + server.getURI().getPort() + "/portal");
		server.join();
	}

	/** Runs the servlet at /portal (and the resources at /resources) in a new Jetty server. */
	public static Server start(PortalServlet servlet, int port) throws Exception
	{
		Server server = new Server(port);
		// Sessions are enabled because getPortalSession and dialogs() store their state there. The
		// same servlet object serves both mappings, so its caches and fields are shared.
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.addServlet(new org.eclipse.jetty.servlet.ServletHolder(servlet), "/portal");
		ctx.addServlet(new org.eclipse.jetty.servlet.ServletHolder(servlet), "/resources/*");
		server.setHandler(ctx);
		server.start();
		WebappUtil.setStaticServletContext(ctx.getServletContext());
		return server;
	}
}
