/*
 * Runs a multi-step shortcut configuration wizard that keeps its links in config.linkRefs, a
 * Vector addressed by position, and reads button parameters whose names end in that position
 * (edit0, remove1, SHOW2). processWizardAction makes the state changes for a request: it starts or
 * continues an embedded gadget's configuration, handles cancel, and on SHORTCUTFINISH serializes
 * every link and reports completion. dispatchWizardAction then picks which XML fragment to write
 * back. Between requests the fields hold the link whose gadget is being configured and its slot,
 * the last recorded URL and form parameters, and an error message. Web links pass through a record
 * step that fetches and rewrites the target page, then a finish step that appends a new Link.
 */
package com.novell.vo.gadgets.shortcut;

import com.novell.vo.configManager.ConfigData;
import com.novell.vo.configManager.ConfigurationComplete;
import com.novell.vo.debug.Debug;
import com.novell.vo.serviceProviders.HTMLParser;
import com.novell.vo.serviceProviders.web.PortalURL;
import com.novell.vo.serviceProviders.web.PortalURLException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class ShortcutWizard {
	/**
	 * Localized strings from the ShortcutGadgetRes bundle, used for error text and page fallbacks
	 * and passed into link XML rendering.
	 */
	private ResourceBundle m_res = null;

	ShortcutGadget currentGad;

	/**
	 * Set by recordRef to the last recorded non-.css URL; doFinishHref uses it as HREF unless a
	 * POST supplies its own URL.
	 */
	String lastURL = null;

	/**
	 * Form parameters captured at recording or at a POST finish, later joined into the link's
	 * LINKPARAM string.
	 */
	Properties lastParams = null;

	/**
	 * While this is non-null, dispatchWizardAction ignores every other request parameter and keeps
	 * serving this link's gadget configuration.
	 */
	Link currentLink = null;

	/**
	 * -1 means the link under gadget configuration is new and doFinishGadget appends it; otherwise
	 * it is the slot being replaced.
	 */
	int currentLinkNumber = -1;

	/**
	 * Set when starting a gadget configuration fails and cleared at the start of each
	 * processWizardAction, so it appears in one response only.
	 */
	String errorMessage = null;

	public ShortcutWizard(ShortcutGadget gad, Locale locale) {
		m_res = ResourceBundle.getBundle("com.novell.vo.gadgets.shortcut.ShortcutGadgetRes", locale);

		this.currentGad = gad;
	}

	/**
	 * Checks run in a fixed precedence: any pending error, then an active gadget configuration,
	 * then the WEBLINK, GADGETLINK and APPLINK starters, then WIZARD_STATE, then per-index
	 * buttons, and otherwise the main link list.
	 */
	public void dispatchWizardAction(HttpServletRequest request, BufferedWriter writer, ShortcutConfig config) {
		// Show the errormessage if any..
		if (errorMessage != null) {
			try {
				writer.write("<SHORTCUT_ERROR>");
				writer.write("<ERROR>" + errorMessage + "</ERROR>");
				writer.write("</SHORTCUT_ERROR>");
			} catch (IOException e) {

			}
		}

		// Check to see if we're in the middle of some type of configuration
		if (currentLink != null) {
			// inGadgetWizard goes false on ConfigurableCancel in processWizardAction; the link is
			// then stored and its edit form shown.
			if (currentLink.inGadgetWizard) {
				currentLink.getConfigData(request, writer);
			} else {
				// Wizard has been completed
				doFinishGadget(request, writer, config);
			}

			return;
		}

		// See what was requested
		if (request.getParameter("WEBLINK") != null) {
			startHREFWizard(writer);
			return;
		}

		if (request.getParameter("GADGETLINK") != null) {
			startGadgetWizard(writer, config);
			return;
		}

		if (request.getParameter("APPLINK") != null) {
			doEditApp(request, writer, config);
			return;
		}

		if (request.getParameter("WIZARD_STATE") != null) {
			String state = request.getParameter("WIZARD_STATE");

			// EDIT with GADGETCONFIG was already handled in processWizardAction, so here only
			// plain link edits are saved before the list is redrawn; the next branch treats a POST
			// of a foreign form, or SKIPWIZARD, as the WebLink finish step.
			if (state.equals("EDIT") && request.getParameter("GADGETCONFIG") == null) {
				saveLinkSettings(request, config);
				displayConfigMain(writer, config, request);
			} else if (((request.getMethod().equals("POST")) && (request.getParameter("GADGET") == null) && (!state.equals("STARTRECORD")))
					|| ((request.getParameter("SKIPWIZARD") != null) && (request.getParameter("APPLINK") == null))) {
				// A POST was submitted and we're not getting a form back.. this is the finish step for the WebLink
				doFinishHref(request, writer, config);
			} else if (state.equals("RECORD") || state.equals("STARTRECORD")) {
				// STARTRECORD is kept out of the finish branch above so the first record request,
				// even a POST, fetches the page instead of creating a link.
				recordRef(writer, request, config);
			}

			return;
		}

		String editParam = "edit";
		String upParam = "moveup";
		String downParam = "movedown";

		// size() is re-read on each pass because remove and dup change the vector length inside
		// the loop.
		for (int x = 0; x < config.linkRefs.size(); x++) {
			if (request.getParameter(editParam + x) != null) {
				// Visibility checkboxes are read while the indexes still match the submitted form,
				// before the link list is edited or reshaped.
				resetShowFlag(config, request);
				// Edit the HREF.
				editHREFLink(request, writer, x, config);
				return;
			}

			if (request.getParameter("remove" + x) != null) {
				resetShowFlag(config, request);
				removeLink(x, config);
			}

			if (request.getParameter("dup" + x) != null) {
				resetShowFlag(config, request);
				dupLink(x, config);
			}

			if (request.getParameter(upParam + x) != null) {
				moveLinkUp(x, config);
			}

			if (request.getParameter(downParam + x) != null) {
				moveLinkDown(x, config);
			}
		}

		displayConfigMain(writer, config, request);
	}

	/**
	 * A link is hidden whenever its SHOWn parameter is absent, so a request carrying no checkboxes
	 * hides every link.
	 */
	private void resetShowFlag(ShortcutConfig config, HttpServletRequest request) {
		for (int x = 0; x < config.linkRefs.size(); x++) {
			Link link = (Link) config.linkRefs.elementAt(x);

			if (request.getParameter("SHOW" + x) != null) {
				link.hide = false;
			} else {
				link.hide = true;
			}
		}
	}

	/**
	 * An index past the end writes nothing; otherwise the link's configuration XML is wrapped with
	 * the admin flag.
	 */
	private void editHREFLink(HttpServletRequest request, BufferedWriter writer, int num, ShortcutConfig config) {
		if (num >= config.linkRefs.size()) {
			return;
		}

		Link link = (Link) config.linkRefs.elementAt(num);

		try {
			writer.write("<EDITLINK>");
			writer.write("<ADMINMODE>" + this.currentGad.m_bAdminConfiguring + "</ADMINMODE>");
			writer.write(link.getLinkConfigXML(num, true, config.gadgets));
			writer.write("</EDITLINK>");

		} catch (IOException e) {
			Debug.log("ShortcutWizard", e);
		}
	}

	/**
	 * Copies every request parameter except the wizard's own control names, taking the first value
	 * of each; returns null rather than an empty set, so callers skip LINKPARAM when nothing is
	 * left.
	 */
	private Properties getWizardParams(HttpServletRequest request) {
		Enumeration names = request.getParameterNames();
		Properties params = new Properties();

		while (names.hasMoreElements()) {
			String key = (String) names.nextElement();

			if (key.equals("URL") || key.equals("GI_ID") || key.equals("FULLPAGE") || key.equals("STATE") || key.equals("WIZARD_STATE") || key.equals("FIND")
					|| key.equals("START") || key.equals("FINISHRECORD") || key.equals("NPAction") || key.equals("SKIPWIZARD")) {
				continue;
			}

			params.setProperty(key, request.getParameter(key));

			Debug.log("HTMLGadget", "Params : " + key + " = " + request.getParameter(key));
		}

		if (params.size() == 0) {
			params = null;
		}

		return params;
	}

	/**
	 * Joins pairs as key=value with "&" and no encoding, in Properties hash order; for example
	 * {a=1, b=2} may give "a=1&b=2" or "b=2&a=1". A null input gives null.
	 */
	private String convertToString(Properties props) {
		String ret = null;

		if (props != null) {
			Enumeration e = props.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();

				if (ret == null) {
					ret = key + "=" + props.getProperty(key);
				} else {
					ret += "&" + key + "=" + props.getProperty(key);
				}

			}
		}

		return ret;
	}

	/**
	 * The new Link is built from the GADGET parameter alone; currentLinkNumber stays -1, so
	 * doFinishGadget appends it.
	 */
	private void startNewGadgetConfig(HttpServletRequest request, ShortcutConfig config) {
		Properties props = new Properties();
		props.put("GADGET", request.getParameter("GADGET"));

		Link gLink = new Link(props, this.currentGad.getSession(), this.currentGad, config.gadgets);

		setupGadgetConfig(gLink, request);

		currentLink = gLink;
		currentLink.inGadgetWizard = true;
		currentLink.doConfigAction(request);

	}

	private void editGadgetConfig(HttpServletRequest request, ShortcutConfig config) {
		// LINKNUMBER must be a valid integer inside the list, or the parse or elementAt throws.
		int num = new Integer(request.getParameter("LINKNUMBER")).intValue();
		this.currentLinkNumber = num;

		Link gLink = (Link) config.linkRefs.elementAt(num);

		setupGadgetConfig(gLink, request);
		currentLink = gLink;
		currentLink.inGadgetWizard = true;
		currentLink.doConfigAction(request);
	}

	/**
	 * Mutates wizard state only and writes nothing; the response comes from dispatchWizardAction.
	 */
	public void processWizardAction(HttpServletRequest request, ShortcutConfig config, ConfigurationComplete configComplete, ConfigData configData) {
		errorMessage = null;
		int x;

		// check to see if we need to do any processing with regard to the configuration of the gadgets
		doConfigurationUpdate(request, config);

		String state = request.getParameter("WIZARD_STATE");

		if (state != null) {
			if (state.equals("STARTNEWGADGET")) {
				try {
				startNewGadgetConfig(request, config);
				} catch (Exception e) {
					// Any failure, such as the chosen gadget not being usable, becomes a localized
					// message for dispatchWizardAction to show.
					errorMessage = m_res.getString("The_gadget_chosen"); 
				}
			} else if (state.equals("EDIT") && request.getParameter("GADGETCONFIG") != null) {
				editGadgetConfig(request, config);
			}
		}

		// Check to see if we're in the middle of some type of configuration
		if ((currentLink != null) && (currentLink.inGadgetWizard)) {
			if (request.getParameter("ConfigurableCancel") != null) {
				currentLink.inGadgetWizard = false;
			} else {
				currentLink.doConfigAction(request);
			}
			return;
		}

		// Check to see if we're finishing the config
		if (request.getParameter("SHORTCUTFINISH") != null) {
			// Need to save off all the shortcuts to the config data
			resetShowFlag(config, request);
			// Each link becomes a Hashtable from serializeLink, stored as an array under LINK;
			// afterwards the gadget's config reference is cleared.
			Object links[] = new Object[config.linkRefs.size()];

			for (x = 0; x < config.linkRefs.size(); x++) {
				Link link = (Link) config.linkRefs.elementAt(x);

				links[x] = link.serializeLink();
			}

			configData.setObjectSetting("LINK", links);
			// Make the call back
			configComplete.configureComplete(configData);

			// Clean up after ourselves
			currentGad.config = null;
		}
	}

	/**
	 * If LINKNUMBER is below the size the existing link is updated; otherwise a new one is
	 * appended and then set at num, which requires num to equal the old size (size 3, num 3: add
	 * at 3, then set at 3).
	 */
	private void saveLinkSettings(HttpServletRequest request, ShortcutConfig config) {
		int num = new Integer(request.getParameter("LINKNUMBER")).intValue();

		Properties props = getWizardParams(request);
		Link newLink = null;

		if (num < config.linkRefs.size()) {
			// Just update the properties
			newLink = (Link) config.linkRefs.elementAt(num);
		} else {
			// Need to create a new Link-Object
			newLink = new Link(props, this.currentGad.getSession(), currentGad, currentGad.gadgets);
			config.linkRefs.add(newLink);
		}

		newLink.updateParams(props);
		config.linkRefs.setElementAt(newLink, num);
	}

	/**
	 * Stores currentLink, shows its edit form, then resets both fields so the next dispatch
	 * returns to normal handling.
	 */
	private void doFinishGadget(HttpServletRequest request, BufferedWriter writer, ShortcutConfig config) {
		int num = currentLinkNumber;

		// A link number of -1 means the gadget link is new and gets appended
		if (num == -1) {
			num = config.linkRefs.size();
			config.linkRefs.add(currentLink);
		} else {
			config.linkRefs.setElementAt(currentLink, num);
		}

		editHREFLink(request, writer, num, config);
		currentLink = null;
		currentLinkNumber = -1;
	}

	private void doFinishHref(HttpServletRequest request, BufferedWriter writer, ShortcutConfig config) {
		doFinishHref(request, writer, config, false);
	}

	/**
	 * HREF comes from lastURL if recorded, else the URL parameter; a qualifying POST overrides it
	 * with the posted URL.
	 */
	private void doFinishHref(HttpServletRequest request, BufferedWriter writer, ShortcutConfig config, boolean useBasicAuth) {
		int num = config.linkRefs.size();

		Hashtable h = new Hashtable();
		String state = request.getParameter("WIZARD_STATE");

		if (lastURL != null) {
			h.put("HREF", lastURL);
		}
		else {
			h.put("HREF", request.getParameter("URL"));
		}
		
		// A real form POST, not the record-finish or first record request, marks the link DOPOST
		// unless SKIPWIZARD is set and records its fields.
		if ((request.getMethod().equals("POST")) && (request.getParameter("FINISHRECORD") == null) && (!state.equals("STARTRECORD"))) {
			// Some data to submit
			h.put("HREF", request.getParameter("URL"));

			if (request.getParameter("SKIPWIZARD") == null) {
				h.put("DOPOST", "1");
			}

			lastParams = getWizardParams(request);
		}

		String params = convertToString(lastParams);

		// Without params, for example a plain GET finish with nothing recorded, the link has no
		// LINKPARAM.
		if (params != null) {			
			h.put("LINKPARAM", params);			
		}
	
		Link aLink = new Link(h, this.currentGad.getSession(), this.currentGad, this.currentGad.gadgets);

		// Set when the fetch in recordRef reported that basic authentication is required.
		if (useBasicAuth) {
			aLink.usesBasic = true;
		}

		config.linkRefs.add(aLink);

		// num is the size before the add, so it indexes the link just appended.
		editHREFLink(request, writer, num, config);
	}

	/**
	 * Appends an application link with an empty APP-PATH and opens its edit form for the user to
	 * fill in.
	 */
	private void doEditApp(HttpServletRequest request, BufferedWriter writer, ShortcutConfig config) {
		int num = config.linkRefs.size();

		Hashtable h = new Hashtable();
		h.put("APP-PATH", "");

		Link aLink = new Link(h, this.currentGad.getSession(), this.currentGad, this.currentGad.gadgets);

		config.linkRefs.add(aLink);
		editHREFLink(request, writer, num, config);
	}

	private void removeLink(int number, ShortcutConfig config) {
		config.linkRefs.remove(number);
	}

	/**
	 * Copies by a serializeLink round trip and inserts after the original: [A, B] with dup0
	 * becomes [A, A', B].
	 */
	private void dupLink(int number, ShortcutConfig config) {
		if ((number + 1) > config.linkRefs.size()) {
			return;
		}

		Link origLink = (Link) config.linkRefs.get(number);

		Hashtable ht = origLink.serializeLink();
		Link newLink = new Link(ht, this.currentGad.getSession(), this.currentGad, config.gadgets);

		if (newLink != null) {
			config.linkRefs.insertElementAt(newLink, number + 1);
		}
	}

	/**
	 * Swaps with the previous slot: for index 2, links 1 and 2 trade places; index 0 is a no-op.
	 */
	private void moveLinkUp(int num, ShortcutConfig config) {
		if (num == 0) {
			return;
		}

		Link moveLink = (Link) config.linkRefs.get(num);

		config.linkRefs.set(num, config.linkRefs.get(num - 1));
		config.linkRefs.set((num - 1), moveLink);
	}

	/**
	 * Swaps with the next slot; the last index is a no-op.
	 */
	private void moveLinkDown(int num, ShortcutConfig config) {
		if (num == (config.linkRefs.size() - 1)) {
			return;
		}

		Link moveLink = (Link) config.linkRefs.get(num);

		config.linkRefs.set(num, config.linkRefs.get(num + 1));
		config.linkRefs.set((num + 1), moveLink);
	}

	public void startHREFWizard(BufferedWriter writer) {
		try {
			writer.write("<ADDREF>");
			// Need to provide any other configuration for this class. Such as set the template etc.
			writer.write("</ADDREF>");
		} catch (Exception e) {
			Debug.log("ShortcutWizard", e);
		}
	}

	/**
	 * Lists every key of config.gadgets as a choice, written without escaping.
	 */
	public void startGadgetWizard(BufferedWriter writer, ShortcutConfig config) {
		try {
			writer.write("<GADGETREF>");

			Enumeration e = config.gadgets.keys();

			while (e.hasMoreElements()) {
				String name = (String) e.nextElement();

				writer.write("<ENTRY>");
				writer.write("<NAME>");
				writer.write(name);
				writer.write("</NAME>");
				writer.write("</ENTRY>");
			}

			writer.write("</GADGETREF>");
		} catch (Exception e) {
			Debug.log("ShortcutWizard", e);
		}
	}

	/**
	 * Fetches the URL parameter with a GET and no extra params, then rewrites the page through
	 * HTMLParser using the servlet path and gadget instance so its links route back through the
	 * portal.
	 */
	public String getURLData(HttpServletRequest request) throws PortalURLException, IOException {
		StringWriter sw = new StringWriter();
		BufferedWriter bw = new BufferedWriter(sw);

		String pHref = request.getParameter("URL");

		Properties params = null;

		PortalURL url = new PortalURL(this.currentGad.getSession(), pHref);
		HttpURLConnection conn = (HttpURLConnection) url.openGet(params);

		InputStream stream = conn.getInputStream();

		String host = url.getHost();

		// An explicit port is kept in the host, as in host:8080; -1 means none was given.
		if (url.getPort() != -1) {
			host += (":" + url.getPort());
		}

		HTMLParser.parseURL(bw,
				stream,
				request.getContextPath() + request.getServletPath(),
				this.currentGad.getGadgetInstanceID(),
				url.getProtocol(),
				host,
				url.getFile(),
				request.getServerName() + ":" + request.getServerPort(),
				conn.getContentEncoding(),
				false,
				true,
				false,
				true,
				false,
				this.currentGad.getSession());
		
		// The buffer must be flushed into the StringWriter before its contents are read.
		bw.flush();
		bw.close();

		sw.flush();
		sw.close();

		return sw.toString();
	}

	public void recordRef(BufferedWriter writer, HttpServletRequest request, ShortcutConfig config) {
		String pHref = request.getParameter("URL");

		// Only the last five characters are checked, so "site.css" is not recorded and a
		// stylesheet fetch cannot replace the recorded page URL.
		if ((pHref != null) && (pHref.substring(Math.max(0, pHref.length() - 5)).indexOf(".css") == -1)) {
			// Record the URL
			lastURL = pHref;
			lastParams = getWizardParams(request);
		}

		try {
			// Shown in place of the page when the fetch fails with a PortalURLException other than
			// BASIC_REQUIRED.
			String pageData = m_res.getString("Could_not_access_URL");

			try {
				pageData = getURLData(request);
			} catch (PortalURLException pue) {
				Debug.log("ShortcutWizard", pue);

				// A page needing basic authentication is not shown; the link is finished at once
				// with usesBasic set.
				if (pue.getMessage().equals(PortalURLException.BASIC_REQUIRED)) {
					// Need to finish this link and use basic auth
					doFinishHref(request, writer, config, true);
					return;
				}
			}

			writer.write("<RECORDREF>");
			// The rewritten page goes inside CDATA so its markup is not parsed as part of the
			// wizard XML.
			writer.write("<THEDATA><![CDATA[");
			writer.write(pageData);
			writer.write("]]></THEDATA>");
			writer.write("</RECORDREF>");
		} catch (IOException e) {
			// A read or write failure ends recording by finishing the link with whatever URL was
			// recorded.
			Debug.log("ShortcutWizard", e);

			// Something went wrong.. finish out
			doFinishHref(request, writer, config);
		}
	}

	public void displayConfigMain(BufferedWriter writer, ShortcutConfig config, HttpServletRequest request) {
		try {
			writer.write("<CONFIGURE>");

			boolean doesGadgets = false;

			// Gadget availability is read from the gadget's own config rather than the config
			// argument.
			if (this.currentGad.config.gadgets.size() > 0) {
				doesGadgets = true;
			}

			writer.write("<ADMINMODE>" + this.currentGad.m_bAdminConfiguring + "</ADMINMODE>");
			writer.write("<DOESGADGETS>" + doesGadgets + "</DOESGADGETS>");
			writer.write("<DOESAPPS>" + config.doesApps + "</DOESAPPS>");
			writer.write("<GADGET_ID>GI_ID=" + this.currentGad.getGadgetInstanceID() + "</GADGET_ID>");

			for (int i = 0; i < config.linkRefs.size(); i++) {
				Link link = (Link) config.linkRefs.elementAt(i);

				if (link != null) {
					writer.write(link.getLinkXML(i, true, config.gadgets, request, true, m_res));
				}
			}

			writer.write("</CONFIGURE>");
		} catch (Exception e) {
			Debug.log("ShortcutGadget - Exception", e);
		}
	}

	/**
	 * Finds the first index with an edit, secret or remove button; only the secret button acts
	 * here, resetting that link's secret, while edit and remove are left to dispatchWizardAction.
	 */
	public void doConfigurationUpdate(HttpServletRequest request, ShortcutConfig config) {
		// Find the link whose edit, secret or remove button was clicked and reset its secret if requested
		if (request.getParameter("doAction") != null) {
			int x;

			String link = null;
			String secret = null;
			String remove = null;

			for (x = 0; x < config.linkRefs.size(); x++) {
				link = request.getParameter("edit" + x);
				secret = request.getParameter("secret" + x);
				remove = request.getParameter("remove" + x);

				if ((link != null) || (secret != null) || (remove != null)) {
					break;
				}
			}

			if (x < config.linkRefs.size()) {
				Link currentLink = (Link) config.linkRefs.elementAt(x);

				if (secret != null) {
					currentLink.resetSecret();
				}

				return;
			}
		}
	}

	/**
	 * Link.doConfigSetup must run before currentLink is assigned and doConfigAction is called.
	 */
	private void setupGadgetConfig(Link gLink, HttpServletRequest request) {
		gLink.doConfigSetup(request);
	}

}
