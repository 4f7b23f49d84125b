/*
 * Renders configured web pages inside a portal gadget, keeps one static cache of fetched page
 * bodies that all instances share, and streams linked non-HTML documents back to the browser. The
 * first init starts a single background thread. On each pass it refetches every cache entry
 * accessed within the time-to-live window and drops the rest from URLList. getData builds an
 * HTMLGadgetConfig from the request and passes it, with URLList, to HTMLGadgetUtil.displayPage.
 * processRequest(req) flags document URLs so that handlePostRequestActions later streams them
 * through handleDocument, and a recording wizard collects SetupEntry steps in wizardVector, which
 * it shares with HTMLGadgetWizard.
 */
package com.novell.vo.gadgets.html;

import com.novell.vo.WebappUtil;
import com.novell.vo.configManager.ConfigData;
import com.novell.vo.configManager.ConfigManager;
import com.novell.vo.configManager.ConfigSettings;
import com.novell.vo.configManager.Configurable;
import com.novell.vo.configManager.ConfigurationComplete;
import com.novell.vo.configManager.GadgetAssignment;
import com.novell.vo.debug.Debug;
import com.novell.vo.gadgetManager.GadgetInstanceException;
import com.novell.vo.gadgetManager.ResourceSetMap;
import com.novell.vo.gadgetManager.ShortcutableInstance;
import com.novell.vo.gadgetManager.StylesheetSet;
import com.novell.vo.gadgetManager.StylesheetSetMap;
import com.novell.vo.gadgetManager.WebContentConfig;
import com.novell.vo.gadgetManager.WebContentGadget;
import com.novell.vo.serviceProviders.web.PortalURL;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class HTMLGadget extends ShortcutableInstance implements Configurable, WebContentGadget {

	private ResourceBundle m_res = null;	
	/**
	 * Periods are in minutes here; the real* fields hold the same periods in milliseconds for
	 * sleep and Date arithmetic, so the 25-minute time-to-live becomes 25 * 60 * 1000 = 1,500,000
	 * ms.
	 */
	private static int updateInterval = 1;
	private static int timeToLiveInterval = 20;
	private static int realUpdateInterval = updateInterval * 60 * 1000;
	private static int realTimeToLiveInterval = timeToLiveInterval * 60 * 1000;
	/**
	 * Static, so a single refresh thread serves every instance; cacheStarted records that it has
	 * been started.
	 */
	private static updateURLS globalThread;
	private static boolean cacheStarted = false;
	/**
	 * Cookies replayed, each with its domain set to urlDomain, on the redirect sent by
	 * processRequest(req, res).
	 */
	private Vector urlCookies = new Vector();
	private String urlDomain;
	/**
	 * Recorded wizard steps (SetupEntry) in request order; setWebContentConfig replaces it and
	 * hands the same Vector object to newWiz.
	 */
	private Vector wizardVector = new Vector();
	// The URLs of the links the gadget routed back to itself on the pages it showed (HTMLGadgetUtil.printHTML):
	// the only documents handleDocument fetches
	Hashtable routedURLs = new Hashtable();
	/**
	 * Both are set by configureSetting and passed on to the wizard in getConfigData and
	 * onConfigAction.
	 */
	private ConfigurationComplete configComplete = null;
	private ConfigData configInfo = null;
	public boolean usingContentWizard = false;
	private static HTMLGadgetUpdateListener m_refreshListener = null;
	
	public void init(String[] params) {

		m_res = ResourceBundle.getBundle("com.novell.vo.gadgets.html.HTMLGadgetRes", getLocale());
		// set the initial values for the refresh intervals
		updateInterval = ConfigManager.getIntPortalSetting("HTML_CACHE_REFRESH", 15);
		
		// realUpdateInterval is recomputed only in this branch, so the refresh thread keeps the
		// sleep period computed from the first HTML_CACHE_REFRESH value read here.
		if(cacheStarted == false) {
			timeToLiveInterval = 25;
			realUpdateInterval = updateInterval * 60 * 1000;
			realTimeToLiveInterval = timeToLiveInterval * 60 * 1000;

			// The thread keeps a reference to the instance that started it.
			globalThread = new updateURLS(this);
			globalThread.start();
			cacheStarted = true;
		}
	
		if (m_refreshListener == null)
			m_refreshListener = new HTMLGadgetUpdateListener();
	}	

	public static void flushURLCache()	{
		// Locks the same monitor as the refresh thread's removal block, so a flush and a removal
		// pass never interleave.
		synchronized (URLList)	{
			URLList.clear();
		}
	}
	
	/**
	 * Endless loop: each pass sleeps realUpdateInterval, refetches the live entries from a
	 * snapshot, then removes stale keys under the lock.
	 */
	static class updateURLS extends Thread	{
		final HTMLGadget m_gadget;

		updateURLS(HTMLGadget g) {
			m_gadget = g;
		}
	
		public void run() {
	
			while (true) {
				try {
					// An interrupt is only logged; the pass then runs at once instead of ending
					// the thread.
					sleep(realUpdateInterval);
				}
				catch (Exception e) {
					Debug.log("HTMLGadget - Exception", e);
				} 
				
				Debug.log("HTMLGadget", "Updating URLS");

				// Create a new hashtable to hold updated data
				Hashtable newURLList = new Hashtable();
				// Hashtable.clone is a shallow copy, so the snapshot holds the cached entry
				// objects themselves and setting entry.theURL below updates the live cache without
				// taking the lock.
				Hashtable oldURLList = (Hashtable) URLList.clone();
				Enumeration e = oldURLList.elements();
				HTMLGadgetCacheEntry entry;
				HTMLGadgetConfig config;
				boolean gotError = false;
				StringWriter sw;
				BufferedWriter bw;
				Date mostRecent;
	
				// cycle through the existing Cached URL's
				// if they have not been accessed recently, throw 'em out
				while(e.hasMoreElements())	{
					mostRecent = new Date();
					entry = (HTMLGadgetCacheEntry) e.nextElement();
					// An entry last accessed 30 minutes ago fails this test against the 25-minute
					// time-to-live, stays out of newURLList and is removed below.
					if (mostRecent.getTime() < (entry.lastAccessTime.getTime() + realTimeToLiveInterval))	{
						gotError = false;
				
						// The config is rebuilt from the entry's saved fields, so the refetch uses
						// the same URL, parameters and POST flag as the original fetch.
						config = new HTMLGadgetConfig(entry);
						sw = new StringWriter();
						bw = new BufferedWriter(sw);
	
						try {
							HTMLGadgetUtil.writeURL(config, bw, true);
							bw.flush();
							bw.close();
							sw.flush();
							sw.close();
								
						} catch (Exception ex) {
								Debug.log("HTMLGadget - Exception", ex);
								gotError = true;
						}
	
						// A failed refetch also leaves the entry out of newURLList, so it is
						// dropped just like an expired one.
						if (gotError == false) {
							entry.theURL = sw.toString();
							newURLList.put(entry.entryURL, entry);
						}
					}
				}
				synchronized (URLList)	{
					// Drop the entries not kept; pages cached or flushed meanwhile stay as they are
					for (Enumeration k = oldURLList.keys(); k.hasMoreElements(); ) {
						Object key = k.nextElement();
						// The two-argument remove acts only while the key still maps to the very
						// entry object taken in the snapshot.
						if (!newURLList.containsKey(key))
							URLList.remove(key, oldURLList.get(key));
					}
				}
			}
		}
	}
	
	/**
	 * Stores the completion callback and config, writes the config into the gadget assignment, and
	 * creates the wizard on first use, giving it the saved URLLIST vector.
	 */
	public void configureSetting(String label, ConfigData config, boolean newCard, ConfigurationComplete configC) {
		
		configComplete = configC;
		configInfo = config;
		GadgetAssignment ga = getGadgetAssignment();
		ga.setGadgetConfig(config);
		setGadgetAssignment(ga);
		
		if (newWiz == null)
			newWiz = new HTMLGadgetWizard(this);
		 
		newWiz.urlList = (Vector)configInfo.getSingleObjectSetting("URLLIST");
	}

    /**
     * Reports the URL of the last recorded step, the page the gadget finally shows: for steps
     * [login page, report page] it returns the report page URL. It returns "" when the setting is
     * missing or empty, and null when the last step is null or reading fails.
     */
    public String getTextualRepresentationOfSetting(String name, ConfigData gc, boolean detailed)
    {
    	try
    	{
	    	Vector v = (Vector)gc.getSingleObjectSetting(name);
	    	if ((v != null) && (v.size() > 0))
	    	{
	    		SetupEntry se = (SetupEntry)v.get(v.size() - 1);
	    		if (se == null)
	    			return null;
	    		return se.url;	    		
	    	}
    	}
    	catch (Exception e)
    	{
    		Debug.log("HTMLGadget Config", e);
    		return null;
    	}

    	return "";
    }
	
	/**
	 * Created only by configureSetting or setWebContentConfig; getConfigData, onConfigAction and
	 * getWebContentConfig dereference it, so one of those two must run first.
	 */
	HTMLGadgetWizard newWiz = null;
	
	/**
	 * Sets user information and builds a config as getData does, ignoring any failure, then lets
	 * the wizard render the configuration page.
	 */
	public void getConfigData(HttpServletRequest req, BufferedWriter bw, Document gDoc) throws GadgetInstanceException {
		
		try {
			setUserInformation(req, null, null);
			HTMLGadgetConfig gConfig = new HTMLGadgetConfig(req, this, false);
		} catch (Exception e) {
		}
		
		newWiz.doWizardAction(req, bw, configComplete, configInfo);
		
	}
	
	public void onConfigAction(HttpServletRequest req) throws GadgetInstanceException {
		
		newWiz.processWizardAction(req, configComplete, configInfo);
	}
	
	
	
	/**
	 * Builds the page config from the request; a failure there writes the malformed-URL message
	 * instead of a page.
	 */
	public void getData(HttpServletRequest req, BufferedWriter bw, Document gDoc) throws GadgetInstanceException {
		
		String state = req.getParameter("STATE");
		HTMLGadgetConfig gConfig = null;
		try {
			setUserInformation(req, null, null);
			gConfig = new HTMLGadgetConfig(req, this, false);
		} catch (Exception e) {
			Debug.log("HTMLGadget", e);
			HTMLGadgetUtil.writeErrorMessage(HTMLGadgetUtil.MALFORMED_URL, bw);
			return;
		}
		
		// If credentials are needed,
		// let's display a form to the user for login
		if (gConfig != null && gConfig.getCredentials == true)	{
				// The localized prompt is formatted with the page title as its first argument, and
				// no page is fetched until credentials are supplied.
				displayGetCredentials(bw, (new MessageFormat(m_res.getString("Please_enter"))).format(new Object[] {gConfig.title}), gConfig.urlString, false, gConfig.doFullPage);
				return;
		}

		Debug.log("HTMLGadget", "Started!");
		// Only a null, empty or RUNNING state renders anything; any other state writes no output.
		if (state == null || state.equals("") || state.equals("RUNNING"))	{
			HTMLGadgetUtil.displayPage(bw, gConfig, this, URLList);    	
		}
				
		Debug.log("HTMLGadget", "Exited!");
		return;	
	}

	private void handleDocument(HttpServletRequest req, HttpServletResponse res, String theURL)	throws GadgetInstanceException
	{
		try
		{
			// Only URLs the gadget itself routed on a shown page are fetched; any other URL gets
			// 403 Forbidden.
			if (!routedURLs.containsKey(theURL)) {
				res.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			// The remote document is opened through PortalURL with this instance's session.
			PortalURL url = new PortalURL(session, theURL);
			HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
			
			int contentLength = httpConn.getContentLength();
			BufferedInputStream bis = new BufferedInputStream(httpConn.getInputStream());
			
			if (null != bis) 
			{
				// A URL ending in /docs/report.pdf gives fileName "report.pdf", whose MIME type
				// getContentType looks up.
				String fileName = theURL.substring(theURL.lastIndexOf("/")+1, theURL.length());
				String contentType = getContentType(fileName);
                Debug.log(1, DT, "Content Type: " + contentType);
				res.setContentType(contentType);
				// A zero length is not forwarded to the response.
				if (contentLength != 0)
					res.setContentLength(contentLength);
		       
				//We have to distinguish between IE and rest of the browsers (Mozilla)
				String browserStr = session.getCurrentBrowser();
		        // Browser strings containing msie other than 5.5 get an inline disposition with a
		        // URL-encoded name, 5.5 gets an attachment with an encoded name, and all other
		        // browsers get an attachment with the raw name plus no-cache.
		        boolean bIE=false;
		        if((browserStr.toLowerCase().indexOf("msie") != -1)) 
		        	bIE=true;
		        
		        if(bIE) {
					if(browserStr.indexOf("5.5") == -1) {
						try {
							String disposition = (new StringBuffer()).append("inline; filename=\"").append(URLEncoder.encode(fileName, "UTF-8")).append("\";").toString();
							res.setHeader("Content-Disposition", disposition);
						} catch (UnsupportedEncodingException e) {
							res.setHeader("Content-Disposition", (new StringBuffer()).append("inline; filename=\"").append(fileName).append("\";").toString());
						}
					} else {
						try {
							res.setHeader("Content-Disposition", (new StringBuffer()).append("attachment; filename=\"").append(URLEncoder.encode(fileName, "UTF-8")).append("\";").toString());
						} catch (UnsupportedEncodingException e) {
							res.setHeader("Content-Disposition", (new StringBuffer()).append("attachment; filename=\"").append(fileName).append("\";").toString());
						}
					}
				} else {
					res.setHeader("Content-Disposition", (new StringBuffer()).append("attachment; filename=\"").append(fileName).append("\";").toString());
					res.setHeader("Cache-Control", "no-cache");
				}
				try {
					BufferedOutputStream responseOutputStream = new BufferedOutputStream(res.getOutputStream());
					if (null != responseOutputStream) {
		               		   int b;
					   // Copies byte by byte; both streams are buffered, so each read and write
					   // hits memory rather than the network.
					   while ( (b = bis.read()) != -1) {
						responseOutputStream.write(b);
					   }
				        }
					// Copy failures are logged, not rethrown, and the remote stream is closed
					// either way.
					responseOutputStream.close();
				}
				catch (Exception e) 
				{
					Debug.log(DT, 3, e);
				}
				finally
				{
					bis.close();
				}
			}
		}
		catch (Exception e) 
		{
			// Failures before the copy, such as opening the connection, are logged and rethrown as
			// GadgetInstanceException.
			Debug.log(DT, 3, e);
			throw new GadgetInstanceException(e.toString());
		}
	}

	/**
	 * Acts only when processRequest(req) has set the Document attribute and a URL parameter is
	 * present; true means the response has already been written.
	 */
	public boolean handlePostRequestActions(HttpServletRequest req, HttpServletResponse res) throws GadgetInstanceException
	{
		String action = (String)req.getAttribute("NPPostRequestActions");
		if ((action != null) && (action.equals("Document")))
		{
			String theURL = req.getParameter("URL");
			if (theURL != null) 
			{
				handleDocument(req, res, theURL);
				return true;
			}
		}

		return false;
	}
	
	/**
	 * When a URL parameter is present, replays urlCookies with the domain urlDomain and redirects
	 * to that URL; an IOException is only logged.
	 */
	public void processRequest(HttpServletRequest req, HttpServletResponse res) throws GadgetInstanceException {
		String goodURL;
		
		if ((goodURL = req.getParameter("URL")) != null) {
			try {
				Cookie urlCookie;
			
				for (int loop = 0; loop < urlCookies.size(); loop++) {
					urlCookie = (Cookie)urlCookies.get(loop);
					urlCookie.setDomain(urlDomain);
					res.addCookie(urlCookie);
				}
				res.sendRedirect(goodURL);
			} catch (IOException ioe) {
				Debug.log("HTMLGadget", ioe);
			}
		}
	}

	public void processRequest(HttpServletRequest req) throws GadgetInstanceException {

		String state = req.getParameter("STATE");

		// In WIZARD state, requests are recorded as setup steps until FINISHRECORD appears; in any
		// other state, document links are flagged for streaming.
		if ((state != null) && (state.equals("WIZARD"))) {
			String wizState = req.getParameter("WIZARD_STATE");
			
			// We're still recording, 
			// add to the vector
			if (wizState != null && (wizState.equals("RECORD") || wizState.equals("STARTRECORD")) && req.getParameter("FINISHRECORD") == null) {
				
				// Cancel ends the configuration through the callback, but only when
				// configureSetting has supplied one.
				if (getParam(req, "CANCEL") != null && (configComplete != null)) {
					configComplete.configureCancel();
					return;

				}
				boolean doPost = false;
				
				if((req.getMethod()).equals("POST"))
					doPost = true;				

				// STARTRECORD discards the earlier steps and records the first step as a GET
				// whatever the request method.
				if (wizState.equals("STARTRECORD")) {
					wizardVector.removeAllElements();
					doPost = false;
				}
				String theURL = req.getParameter("URL");
				Properties params = null;
				params = HTMLGadgetUtil.getWizardParams(req);

				// Ignore .css files
				if (theURL == null || theURL.substring(Math.max(0, theURL.length() - 5)).indexOf(".css") != -1)
					return;
					
				// Each step keeps the URL, the form parameters and the POST flag; the last step is
				// the one getWebContentConfig and getTextualRepresentationOfSetting report.
				wizardVector.add(new SetupEntry(theURL, params, doPost));
			}

		} 
		else	{
			String theURL = req.getParameter("URL");
			// Flags URLs whose fourth-to-last character is a dot and that don't end in HTM:
			// ".../a.pdf" is flagged, while ".../a.htm" and ".../a.html" are not.
			if ((theURL != null) && (theURL.charAt(theURL.length() - 4) == '.') && !(theURL.toUpperCase().endsWith("HTM"))) {
				req.setAttribute("NPPostRequestActions", "Document");
			}
		}
	}
	
	public void getStylesheetAndResourceSets(HttpServletRequest req, StylesheetSetMap ssm, ResourceSetMap resources) {
		StylesheetSet stylesheets = new StylesheetSet(this.getClass().getName());

		// The ShowUserConfig state, set by setWebContentConfig, selects the wizard stylesheets;
		// every other state uses main.xsl.
		String state = getState();
		if ((state != null) && (state.equals("ShowUserConfig"))) {		
			stylesheets.add("wizard.xsl");
			stylesheets.add("wizard_lang.xsl");
		} else {
			stylesheets.add("main.xsl");
		}
		
		ssm.put(stylesheets);
	}


	public void setConfigObject(String name, Object obj) {		
		ConfigData gc = getConfig();
		gc.setObjectSetting(name, obj);
		
	}	
	
	
	public Object getConfigObject(String name) throws ClassNotFoundException {	
		ConfigData gc = getConfig();
		return gc.getSingleObjectSetting(name);

	}
	
	/**
	 * Starts a fresh recording: an empty step vector shared with the wizard, no saved URL list,
	 * new empty settings, and the ShowUserConfig state.
	 */
	public void setWebContentConfig(WebContentConfig config) {

		wizardVector = new Vector();
		
		if (newWiz == null)
			newWiz = new HTMLGadgetWizard(this);
		
		
		newWiz.urlList = null;
		newWiz.wizardVector = wizardVector;
		configInfo = new ConfigSettings();
		setState("ShowUserConfig");
	}
	
	public WebContentConfig getWebContentConfig()
	{
		// At least one step must have been recorded, since lastElement throws
		// NoSuchElementException on an empty Vector.
		SetupEntry se = (SetupEntry)newWiz.wizardVector.lastElement();
		WebContentConfig config = new WebContentConfig();
		config.doPost = se.doPost;
		config.url = se.url;
		config.params = se.params;
		return config;
	}
	
	public String getGadgetCode() {
		return "com.novell.vo.gadgets.html.HTMLGadget";
	}
	
	public ConfigData getGadgetConfig() {
		return configInfo;
	}
	
	public ResourceBundle getResourceBundle() {
		return m_res;
	}

	private static String DT ="HTMLGadget";
	private String getContentType(String fileName) 
	{
		// Used when there is no static servlet context or it knows no MIME type for the file name.
		String contentType = "application/octet-stream";
		ServletContext sc = WebappUtil.getStaticServletContext();
		
		// Ask the servlet context for a MIME type; if none is defined,
		// keep the default content type.
		if (sc != null)
		{
			String mimeContentType = sc.getMimeType(fileName);
			if (mimeContentType != null)
				contentType = mimeContentType;
		}

		return contentType;
	}

	/**
	 * Page cache shared by every instance and the refresh thread; its values are
	 * HTMLGadgetCacheEntry objects, and the refresh thread re-keys the entries it keeps by
	 * entryURL.
	 */
	private static final Hashtable URLList = new Hashtable();

}
