/*
 * Holds the settings an HTMLGadget instance uses to fetch and render a remote page, built one of
 * three ways: from a wizard recording request, from a cache entry, or from the gadget's stored
 * configuration plus the current request. The third constructor reads flags through
 * getBooleanValue, then splits on whether the request is a follow-on navigation for this same
 * instance, in which case it copies the request parameters, or a fresh load, in which case it
 * builds the URL list and parameters from configuration. parseConfigParams turns
 * "name=value~name=value" strings into Properties, filling in credentials or expanding portal
 * macros. The fields are package-private and this class has no accessors for them.
 */
package com.novell.vo.gadgets.html;

import com.novell.vo.authentication.BasicCredentials;
import com.novell.vo.debug.Debug;
import com.novell.vo.gadgetManager.GadgetInstanceException;
import com.novell.vo.serviceProviders.NPSMacroParser;
import com.novell.vo.serviceProviders.web.PortalURL;
import com.novell.vo.sessionManager.PortalSession;

import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * This class is used to manage all configuration settings for an {@link HTMLGadget} instance.
 * 
 * @see HTMLGadgetCacheEntry
 * @see HTMLGadget
 * @see HTMLGadgetUtil
 */
public class HTMLGadgetConfig {
	/**
	 * Filled from POSTPAGEPARAMS by parseConfigParams; stays null when that setting is absent.
	 */
	Properties postPageParams = null;
	/**
	 * Holds the forwarded request parameters, the wizard parameters or the parsed PARAMS setting,
	 * depending on which constructor and branch ran.
	 */
	Properties params = null;

	Date lastModified = null;

	InputStream latestInput = null;
	int inputLength = 0;

	BasicCredentials theUser = null;

	String title = "HTML Gadget";

	String postPageURL = null;
	String host = null;
	String urlString = null;
	String protocol = null;
	String servletPath = null;
	String baseDomain = null;
	Vector urlList = null;
	Vector sectionList = null;
	/**
	 * Set only when a section list is supplied, so it stays 0 otherwise.
	 */
	int sectionLevel;

	boolean launchInSepWin = false;
	boolean doBasic = false;
	boolean linkFullPage = false;
	boolean doFullPage = false;
	boolean basicUsesPortalUser = false;
	boolean basicUsesPortalPass = false;
	boolean forwardCookies = false;
	boolean parseData = true;
	boolean redirURL = false;
	boolean cacheData = false;
	boolean doPost = false;
	boolean displayURLEntry = false;
	/**
	 * Set by parseConfigParams when a %username% or %password% placeholder is found but no
	 * credentials were obtained.
	 */
	boolean getCredentials = false;
	boolean wizardEntry = false;

	HTMLGadget currentGad = null;
	PortalSession session = null;
	String gadgetInstanceID;
	String relativePath;
	Properties stateParams = null;

	String configBasicUser = null;
	String configBasicPass = null;

	boolean useManualConfig = false;
	String encoding = null;

	PortalURL currentURL;
	String[] replacementStrings = null;
	boolean cacheReplacements;
	String subdivideStartTag = null;
	String subdivideEndTag = null;

	/**
	 * When records created with {@link HTMLGadgetUtil} this is the constructor that is used.
	 */
	public HTMLGadgetConfig(String url, HttpServletRequest request, HTMLGadget gad, Vector urlList, Vector secList,
			int secLevel) {
		// Only the wizard constructor sets these state markers.
		stateParams = new Properties();
		stateParams.setProperty("STATE", "WIZARD"); //$NON-NLS-1$ //$NON-NLS-2$
		stateParams.setProperty("WIZARD_STATE", "RECORD"); //$NON-NLS-1$ //$NON-NLS-2$
		// For example, server name "srv" and port 8080 give "srv:8080".
		this.baseDomain = new StringBuffer().append(request.getServerName()).append(":").append(request.getServerPort()) //$NON-NLS-1$
				.toString();
		// For example, context "/ctx" plus servlet "/portal" gives "/ctx/portal".
		this.servletPath = new StringBuffer().append(request.getContextPath()).append(request.getServletPath())
				.toString();
		this.session = gad.getSession();

		this.gadgetInstanceID = gad.getGadgetInstanceID();
		this.currentGad = gad;
		this.urlString = url;
		this.parseData = true;
		this.redirURL = true;
		this.cacheData = false;
		this.wizardEntry = true;
		this.doFullPage = false;
		String wizStr = request.getParameter("WIZARD_STATE"); //$NON-NLS-1$
		// The URL list and sections are kept only when no explicit URL is given, and sections also
		// need a non-empty list.
		if (this.urlString == null) {
			this.urlList = urlList;
			if (secList != null && secList.size() > 0) {
				this.sectionList = secList;
				this.sectionLevel = secLevel;
			}
		}
		// A POST is recorded as a POST only in the RECORD wizard state; otherwise doPost stays
		// false.
		if (wizStr != null && wizStr.equals("RECORD")) { //$NON-NLS-1$
			if (request.getMethod().equals("POST")) { //$NON-NLS-1$
				this.doPost = true;
			}
		}

		this.params = HTMLGadgetUtil.getWizardParams(request);
		if (this.currentGad != null) {
			// Falls back to "<TABLE" and "</TABLE>" when the gadget has no subdivide settings.
			this.subdivideStartTag = this.currentGad.getConfigSetting("SUBDIVIDESTARTTAG", "<TABLE"); //$NON-NLS-1$ //$NON-NLS-2$
			this.subdivideEndTag = this.currentGad.getConfigSetting("SUBDIVIDEENDTAG", "</TABLE>"); //$NON-NLS-1$ //$NON-NLS-2$
		}

	}

	/**
	 * When records coming from the cache are used to create an <code>HTMLGadget</code> this is the constructor that is
	 * used.
	 */
	public HTMLGadgetConfig(HTMLGadgetCacheEntry ce) {
		// Fields the cache entry does not carry, such as currentGad, session, theUser and title,
		// keep their initial values here.
		this.urlString = ce.entryURL;
		this.parseData = ce.parseData;
		this.redirURL = ce.redirURL;
		// Always true here, whatever the entry held, since the config is being rebuilt from the
		// cache.
		this.cacheData = true;
		this.doPost = ce.doPost;
		this.params = ce.params;
		this.launchInSepWin = ce.launchInSepWin;
		this.host = ce.host;
		this.servletPath = ce.servletPath;
		this.baseDomain = ce.baseDomain;
		this.urlList = ce.urlList;
		this.relativePath = ce.relativePath;
		this.protocol = ce.protocol;
		this.replacementStrings = ce.replacementStrings;
		this.cacheReplacements = ce.cacheReplacements;
		this.subdivideStartTag = ce.subdivideStartTag;
		this.subdivideEndTag = ce.subdivideEndTag;
	}

	/**
	 * This constructor is used to create an <code>HTMLGadget</code> instance using all the information provided by the
	 * portal engine.
	 */
	public HTMLGadgetConfig(HttpServletRequest request, HTMLGadget gad, boolean cache)
			throws com.novell.vo.gadgetManager.GadgetInstanceException {

		String giId = null;
		// currentGad must be set before any getBooleanValue call, because that helper reads
		// settings through it.
		this.currentGad = gad;
		this.session = gad.getSession();
		this.gadgetInstanceID = gad.getGadgetInstanceID();
		this.urlString = null;

		if (request != null) {
			giId = request.getParameter("GI_ID"); //$NON-NLS-1$
		}

		this.baseDomain = new StringBuffer().append(request.getServerName()).append(":").append(request.getServerPort()) //$NON-NLS-1$
				.toString();
		this.servletPath = new StringBuffer().append(request.getContextPath()).append(request.getServletPath())
				.toString();

		// Shortcut gadgets always render the full page.
		if (this.currentGad.isAShortcut()) {
			this.doFullPage = true;
		}

		this.host = this.currentGad.getConfigSetting("URLHOST", null); //$NON-NLS-1$
		this.redirURL = getBooleanValue("REDIRTHROUGHPORTAL", false); //$NON-NLS-1$
		this.parseData = getBooleanValue("PARSE", true); //$NON-NLS-1$
		this.title = this.currentGad.getConfigSetting("TITLE", "HTMLGadget"); //$NON-NLS-1$ //$NON-NLS-2$
		this.cacheData = getBooleanValue("CACHE", false); //$NON-NLS-1$
		this.displayURLEntry = getBooleanValue("URLENTRY", false); //$NON-NLS-1$
		this.configBasicUser = this.currentGad.getConfigSetting("CONFIGBASICUSER", null); //$NON-NLS-1$
		this.configBasicPass = this.currentGad.getConfigSetting("CONFIGBASICPASS", null); //$NON-NLS-1$
		this.basicUsesPortalUser = getBooleanValue("BASICUSESPORTALUSER", false); //$NON-NLS-1$
		this.basicUsesPortalPass = getBooleanValue("BASICUSESPORTALPASS", false); //$NON-NLS-1$
		this.useManualConfig = getBooleanValue("MANUALCONFIG", false); //$NON-NLS-1$
		this.forwardCookies = getBooleanValue("FORWARDCOOKIES", false); //$NON-NLS-1$
		this.protocol = this.currentGad.getConfigSetting("URLPROTOCOL", null); //$NON-NLS-1$
		this.encoding = this.currentGad.getConfigSetting("CHAR-ENCODING", null); //$NON-NLS-1$
		this.replacementStrings = this.currentGad.getConfigSettings("REPLACEMENT"); //$NON-NLS-1$
		this.cacheReplacements = getBooleanValue("REPLACEMENTCACHE", false); //$NON-NLS-1$
		this.subdivideStartTag = this.currentGad.getConfigSetting("SUBDIVIDESTARTTAG", "<TABLE"); //$NON-NLS-1$ //$NON-NLS-2$
		this.subdivideEndTag = this.currentGad.getConfigSetting("SUBDIVIDEENDTAG", "</TABLE>"); //$NON-NLS-1$ //$NON-NLS-2$

		String prompt = request.getParameter("DISPLAY_LOGIN"); //$NON-NLS-1$
		this.urlString = request.getParameter("URL"); //$NON-NLS-1$
		// This counts as a follow-on request for this instance only when GI_ID matches, no login
		// prompt is requested, and URL is longer than four characters, so "http" is rejected and
		// "a.htm" is accepted.
		if (giId != null && prompt == null && giId.equals(this.currentGad.getGadgetInstanceID())
				&& this.urlString != null && this.urlString.length() > 4) {
			this.launchInSepWin = false;
			this.displayURLEntry = false;
			// A posted form is never cached.
			if (request.getMethod().equals("POST")) { //$NON-NLS-1$
				this.doPost = true;
				this.cacheData = false;
			}

			// Load up the CGI params
			Enumeration parms = request.getParameterNames();
			this.params = new Properties();

			while (parms.hasMoreElements()) {
				String pName = (String) parms.nextElement();
				// URL, GI_ID, FULLPAGE and FIND are control parameters and are not forwarded; for
				// a multi-valued parameter, getParameter keeps only the first value.
				if ((!pName.equals("URL")) && (!pName.equals("GI_ID")) && (!pName.equals("FULLPAGE")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						&& (!pName.equals("FIND"))) { //$NON-NLS-1$
					this.params.setProperty(pName, request.getParameter(pName));
					Debug.log("HTMLGadget", new StringBuffer().append("Params : ").append(pName).append(" = ") //$NON-NLS-1$ //$NON-NLS-2$
							.append(request.getParameter(pName)).toString());
				}
			}
		} else {
			try {
				// If the lookup or the cast fails, the error is logged and urlList stays null,
				// which sends control to the manual-configuration path below.
				this.urlList = (Vector) this.currentGad.getConfigObject("URLLIST"); //$NON-NLS-1$
			} catch (Exception ee) {
				Debug.log("HTMLConfig", ee); //$NON-NLS-1$
			}

			if (this.urlList == null || this.useManualConfig == true) {
				// On this path the URL setting is required, and its absence aborts construction
				// with GadgetInstanceException.
				this.urlString = this.currentGad.getConfigSetting("URL"); //$NON-NLS-1$

				if (urlString == null) {
					throw new com.novell.vo.gadgetManager.GadgetInstanceException();
				}

				String[] parmList = this.currentGad.getConfigSettings("PARAM"); //$NON-NLS-1$
				Properties pList = new Properties();
				if (parmList != null) {
					for (int r = 0; r < parmList.length; r++) {
						// Splits at the first '=', so "q=a=b" gives name "q" and value "a=b".
						int equal = parmList[r].indexOf("="); //$NON-NLS-1$
						pList.setProperty(parmList[r].substring(0, equal), parmList[r].substring(equal + 1));
					}
				}

				// Wraps the single URL in a one-element list, giving later code the same shape as
				// a configured URL list.
				SetupEntry entry = new SetupEntry(this.urlString, pList, getBooleanValue("DOPOST", false)); //$NON-NLS-1$
				this.urlList = new Vector();
				this.urlList.add(entry);
			} else {

				try {
					// The last recorded entry becomes the starting URL; if this throws, urlString
					// keeps whatever value it already had.
					this.urlString = ((SetupEntry) this.urlList.lastElement()).url;
					this.sectionList = (Vector) this.currentGad.getConfigObject("SECTIONS"); //$NON-NLS-1$
					String secStr = this.currentGad.getConfigSetting("SECTIONLEVEL"); //$NON-NLS-1$
					if (secStr != null) {
						// A non-numeric SECTIONLEVEL throws NumberFormatException, which is caught
						// below and leaves sectionLevel at 0.
						this.sectionLevel = new Integer(secStr).intValue();
					}
				} catch (Exception e) {
					Debug.log("HTMLConfig", e); //$NON-NLS-1$
				}
			}
			try {
				// theUser has to be loaded before parseConfigParams runs, since that method
				// substitutes %username% and %password% from it; on failure it stays null and
				// those placeholders set getCredentials instead.
				this.theUser = this.currentGad.getUserInformation(request, this.urlString, null);
			} catch (Exception e) {
				Debug.log("HTMLGadgetConfig", 1, e); //$NON-NLS-1$
			}

			// This local variable shadows the params field.
			String params = this.currentGad.getConfigSetting("PARAMS"); //$NON-NLS-1$
			if (params != null) {
				this.params = parseConfigParams(params, request);
			}

			this.doPost = getBooleanValue("DOPOST", false); //$NON-NLS-1$
			this.launchInSepWin = getBooleanValue("LAUNCHINSEPWINDOW", false); //$NON-NLS-1$
			this.linkFullPage = getBooleanValue("LINKFULLPAGE", false); //$NON-NLS-1$

			// A shortcut forces full-page links even when LINKFULLPAGE is off.
			if (this.currentGad.isAShortcut()) {
				this.linkFullPage = true;
			}

			this.postPageURL = this.currentGad.getConfigSetting("POSTPAGEURL", null); //$NON-NLS-1$
			this.postPageParams = parseConfigParams(this.currentGad.getConfigSetting("POSTPAGEPARAMS", null), request); //$NON-NLS-1$
		}
		// Macro expansion covers the URL from every branch, including one taken from the request.
		if (this.urlString!=null) {
			this.urlString = NPSMacroParser.parseMacroString(this.urlString, this.currentGad.getSession(), true);
		}

		Debug.log("HTMLGadget", new StringBuffer().append("URL: ").append(this.urlString).append(" PARSE: ") //$NON-NLS-1$ //$NON-NLS-2$
				.append(this.parseData).toString());

	}

	/**
	 * Only the exact value "1" means true, so "true" or "yes" read as false; the default applies
	 * only when the setting is absent.
	 */
	private boolean getBooleanValue(String key, boolean defaultVal) {
		String temp = this.currentGad.getConfigSetting(key);
		if (temp != null) {
			if (temp.equals("1")) { //$NON-NLS-1$
				return true;
			} else
				return false;
		} else
			return defaultVal;
	}

	/**
	 * For example, "user=%username%~lang=en" gives user set to the portal user's name and lang set
	 * to "en" after macro expansion; a null setting returns null.
	 */
	private Properties parseConfigParams(String setting, HttpServletRequest request) {
		if (setting != null) {
			// parse out the CONFIGPARAMS
			Properties newParams = new Properties();
			boolean done = false;
			while (!done) {
				String name, value = null;
				int equals = setting.indexOf("="); //$NON-NLS-1$
				// Parsing stops at the first segment without '=', so any text after the last '~'
				// that lacks '=' is dropped.
				if (equals == -1)
					break;
				name = setting.substring(0, equals);
				setting = setting.substring(equals + 1);
				// The value runs to the next '~', and a missing '~' marks the last pair.
				int next = setting.indexOf("~"); //$NON-NLS-1$
				if (next == -1) {
					value = setting;
					done = true;
				} else {
					value = setting.substring(0, next);
					setting = setting.substring(next + 1);
				}
				//
				// Looking for clues like this: %username%
				if (((value.equals("%username%")) || value.equals("%password%"))) {//$NON-NLS-1$ //$NON-NLS-2$
					// Without credentials the placeholder is stored literally and the flag signals
					// that credentials are needed.
					if (this.theUser == null) {
						this.getCredentials = true;
					} else {
						// replace %username% or %password%
						if (value.equals("%password%")) {//$NON-NLS-1$
							// Credential values skip macro expansion, so a password containing
							// macro syntax stays unchanged.
							value = this.theUser.getPassword();
						}
						if (value.equals("%username%")) {//$NON-NLS-1$
							value = this.theUser.getUserName();
						}
					}
				} else {
					// expand portal macros in the value
					value = NPSMacroParser.parseMacroString(value, this.currentGad.getSession(), true);
				}

				// A repeated name overwrites the earlier value.
				newParams.setProperty(name, value);
			}

			return newParams;
		}
		return null;

	}

	private String parseURL(String url) {
		// Only the first "%portal%" is replaced, and 8 is that token's length; "%portal%/img.gif"
		// becomes the resource path base followed by "/img.gif".
		int split = url.indexOf("%portal%"); //$NON-NLS-1$
		if (split != -1) {
			StringBuffer newURLBuf = new StringBuffer();
			String start = url.substring(0, split);
			String end = url.substring(split + 8);
			newURLBuf.append(start).append(this.currentGad.getResourcePathBase());
			newURLBuf.append(end);
			return newURLBuf.toString();
		}

		return url;
	}
}
