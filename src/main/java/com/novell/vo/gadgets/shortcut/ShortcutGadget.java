/*
 * Portal gadget that shows a configurable set of shortcut links and sends the browser on to the
 * one chosen. init, or the first getData, builds a ShortcutConfig and primes each link's
 * secret-store entry. getData then either launches a link, completes a secret-store login, lists
 * links whose secrets can be reset, or writes the normal link list as XML. processRequest(req,
 * res) redirects to a numbered link, either through the link's embedded gadget or straight to its
 * URL with credentials filled in. Configuration goes through a ShortcutWizard made on first use,
 * fed with the ConfigData and ConfigurationComplete saved by configureSetting, and each wizard
 * step primes the secret store again.
 */
package com.novell.vo.gadgets.shortcut;

import com.novell.vo.configManager.ConfigData;
import com.novell.vo.configManager.Configurable;
import com.novell.vo.configManager.ConfigurationComplete;
import com.novell.vo.configManager.GadgetAssignment;
import com.novell.vo.debug.Debug;
import com.novell.vo.gadgetManager.BaseSSGadgetInstance;
import com.novell.vo.gadgetManager.GadgetInstance;
import com.novell.vo.gadgetManager.GadgetInstanceException;
import com.novell.vo.gadgetManager.GadgetManager;
import com.novell.vo.gadgetManager.ResourceSetMap;
import com.novell.vo.gadgetManager.StylesheetSet;
import com.novell.vo.gadgetManager.StylesheetSetMap;
import com.novell.vo.gadgetManager.XmlUtil;
import com.novell.vo.serviceProviders.NPSMacroParser;

import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class ShortcutGadget extends BaseSSGadgetInstance implements Configurable {

	private ResourceBundle m_res = null;
	public ShortcutConfig config = null;
	
	public Properties gadgets = null;
	/**
	 * Set only while processRequest(req) handles a request whose STATE is WIZARD; displayLinks
	 * passes it into each link's XML.
	 */
	private boolean doConfigure = false;
	private ShortcutWizard m_wizard = null;
	private ConfigData configInfo = null;
	private ConfigurationComplete configComplete = null;
	/**
	 * Set by onResetGadgetSSAction and cleared by a request carrying RESETFINISH; while set,
	 * getData lists links for secret reset instead of the normal list.
	 */
	private boolean resetSecrets = false;
	public boolean m_bAdminConfiguring = false;
	/**
	 * The link last chosen in handleLink; getConfigSetting answers SharedSecretName from it.
	 */
	private Link currentLinkLookup = null;
	
	public void init(String [] args) {
		m_res = ResourceBundle.getBundle( "com.novell.vo.gadgets.shortcut.ShortcutGadgetRes",
				getLocale() );
		// Builds the link list only on the first init; a later init only reloads the resource
		// bundle.
		if (config == null) {
			config = new ShortcutConfig(session,this);
			setupSS();
		}
	}


	private void setupSS() {
		if (config == null) {
			config = new ShortcutConfig(session,this);
		}
		Link alink = null;
		for (int i = 0; i < config.linkRefs.size(); i++) {
			alink = (Link) config.linkRefs.get(i);
			if (alink != null) {
				// Each link registers its store URL with the secret store, so this must run after
				// any rebuild of config.
				alink.initSS(alink.storeURL);
			}
		}
	
	}

	public void onConfigurableAction(HttpServletRequest req)
	throws GadgetInstanceException {
		// Saves the wizard inputs and the previous state, then switches to ShowUserConfig, so the
		// next render uses the wizard stylesheets.
		configureSetting("LINK", this.getConfig(), false, this);
		m_previousState = getState();
		setState("ShowUserConfig");
	}

	public void onShowUserConfigAction(HttpServletRequest req)
	throws GadgetInstanceException {
		getWizard().processWizardAction(req, config, configComplete, configInfo);
		setupSS();
	}

	public void getShowUserConfigData(HttpServletRequest req,
			BufferedWriter output,Document xmlDoc)
	throws GadgetInstanceException {
		getConfigData(req, output, xmlDoc);
	}

	public void configureSetting(String setting, ConfigData data, boolean configuringAdmin, ConfigurationComplete comp) {
		
		// Kept for processWizardAction in onShowUserConfigAction and onConfigAction.
		configComplete = comp;
		configInfo = data;
		GadgetAssignment assignment = getGadgetAssignment();
		assignment.setGadgetConfig(data);
		setGadgetAssignment(assignment);
		m_bAdminConfiguring = configuringAdmin;
		// An admin edit always rebuilds the link list from the new data; a user edit keeps the
		// existing list.
		if (config == null || configuringAdmin) {
			config = new ShortcutConfig(session,this);		
		}
	}

	public String getTextualRepresentationOfSetting(String setting,
			ConfigData data, boolean configuringAdmin) {
		GadgetAssignment assignment = getGadgetAssignment();
		assignment.setGadgetConfig(data);
		setGadgetAssignment(assignment);
		if (config == null || configuringAdmin) {
			config = new ShortcutConfig(session,this);		
		}
		// Example: a hidden "Mail" followed by "Docs" gives "Mail (off) <BR/>Docs<BR/>".
		Vector v = config.linkRefs;
		String data2 = "";
		
		for (int i = 0; i < v.size(); i++) {
			Link link = (Link) v.get(i);
			if (link.hide) {
				data2 += link.linkName + " (off) <BR/>";
			} else {
			data2 += link.linkName + "<BR/>";
			}
		}
		return data2;
	}

	

	public void getConfigData(HttpServletRequest req,
			BufferedWriter output, Document xmlDoc)
	throws GadgetInstanceException {
		getWizard().dispatchWizardAction(req, output, config);
	}

	public void onConfigAction(HttpServletRequest req)
	throws GadgetInstanceException {
		getWizard().processWizardAction(req,config, configComplete, configInfo);
		setupSS();
	}

	public boolean doLogin(BufferedWriter output, HttpServletRequest req)
	throws GadgetInstanceException {

		String simpSSLogin = getParam(req,"SSLogin");
		String paramGIID =  req.getParameter("GI_ID");

		// Answers only when the request names this gadget instance. Otherwise it returns false,
		// and getData falls through to its later branches.
		if (simpSSLogin != null && getGadgetInstanceID().equals(paramGIID)) {
			String storeLocation =  req.getParameter("ENTRY");
			// ENTRY is matched against each link's store URL, not its name.
			Link lk = config.getLinkFromStoreDesc(storeLocation);
			if (lk == null) {
				return false;
			}

			lk.setupCredentials(req);

			lk.getRedirLinkXML(output);
			
			return true;
			}

		return false;
}


	public void handleLink(BufferedWriter output,HttpServletRequest req)
	throws GadgetInstanceException {

			String linknum =  req.getParameter("LINKNUMBER");
			int linkIndex = parseLinkNumber(linknum);
			// A missing, non-numeric or out-of-range LINKNUMBER shows the link list instead.
			if (linkIndex < 0) {
				displayLinks(output, req);
				return;
			}
			Link lk = (Link) config.linkRefs.get(linkIndex);
			currentLinkLookup = lk;
			lk.setupCredentials(req);
			

			// A link that needs the user's details gets a login form titled with the link name.
			// Any other link is written as redirect XML with the ForwardParameters settings.
			if (lk.displayLogin) {
				displayGetCredentials(output, new MessageFormat(m_res.getString("Please_Enter_Info_for")).format(new Object[] {lk.linkName}), lk.storeURL, false, true);
			} else 	{
				lk.getRedirLinkXML(output, getConfigSettings("ForwardParameters"), req);
				Debug.log("ShortcutGadget", "Doing a link request");
		}
}

	
	public String getConfigSetting ( String key, String defaultString) {
		// Once a link has been handled, SharedSecretName resolves to that link's own secret name
		// instead of the gadget setting.
		if (key.equals("SharedSecretName") && currentLinkLookup != null) {
		  return currentLinkLookup.sharedSecretName;
	  }
		return super.getConfigSetting(key, defaultString);
	}

	
	public void displayResetSecrets(HttpServletRequest req, BufferedWriter output) {

		// Builds up the XML listing the links whose secrets can be reset
		try {
			output.write("<RESETSECRETS>");
			
			for (int i = 0; i < config.linkRefs.size(); i++) {
				Link link = (Link) config.linkRefs.get(i);
				if (link != null) {
					// Passing true asks each link for its reset-secret form of XML.
					output.write(link.getLinkXML(i,true, config.gadgets, req, false, this.m_res));
				}
			}	
			output.write("</RESETSECRETS>");
		} catch (Exception e) {
			Debug.log("ShortcutGadget - Exception", e);
		}			



	}
	
	public void displayLinks(BufferedWriter output, HttpServletRequest req) {

		// Builds up the XML that describes the gadget
		try {
			XmlUtil.writeStartTag("SHORTCUT", output);
			String layout = getConfigSetting("LAYOUT","vertical");
			XmlUtil.writeTag("LAYOUT",layout,output);
			XmlUtil.writeTag("GADGET_ID", "GI_ID=" + getGadgetInstanceID(), output);
			// A numeric id made from the hash of the instance id.
			XmlUtil.writeTag("APPID", String.valueOf(Math.abs(getGadgetInstanceID().hashCode())), output);
			XmlUtil.writeTag("DOESAPPS", config.doesApps + "", output);
			
			for (int i = 0; i < config.linkRefs.size(); i++) {
				Link link = (Link) config.linkRefs.get(i);
				if (link != null) {
					output.write(link.getLinkXML(i,doConfigure,config.gadgets, req, false, this.m_res));
				}
			}	
			XmlUtil.writeEndTag("SHORTCUT", output);
		} catch (Exception e) {
			Debug.log("ShortcutGadget - Exception", e);
		}			



	}

	public void getData(HttpServletRequest req, BufferedWriter output,
			Document xmlDoc) throws GadgetInstanceException {
		Debug.log("ShortcutGadget", "Starting ShortcutGadget");

		if (config == null) {
			config = new ShortcutConfig(session,this);	
			setupSS();
		}
			
		// Order matters: a link launch comes first, but only when no STATE is given. A failed
		// SSLogin falls through to the reset list or the normal list.
		if (req.getParameter("LINKNUMBER") != null && req.getParameter("STATE") == null) {
			handleLink(output,req);
			
			} else if (getParam(req,"SSLogin") != null && doLogin(output,req)) {
			// Do nothing
			} else if (this.resetSecrets) {
			this.displayResetSecrets(req, output);				 
			} else {	
			displayLinks(output,req);
		}

		Debug.log("ShortcutGadget", "Exiting ShortcutGadget");

	}	

	public void processRequest(HttpServletRequest req, HttpServletResponse res)
	throws GadgetInstanceException {
		// Look up the redirection information for the requested link number
		
		String linknum =  req.getParameter("LINKNUMBER");
		int linkIndex = parseLinkNumber(linknum);
		if (linkIndex >= 0) {

			// Find the appropriate GadgetInstance
		
			GadgetInstance gadInst = config.getGadgetInstance(linkIndex,session);
			// A link with its own gadget instance is redirected through that instance, and the
			// proxy server is prefixed only when the link has a gadget.
			if (gadInst != null) {
				String ourGadInstID = gadInst.getGadgetInstanceID();
			
		        Link aLink = (Link) config.linkRefs.get(linkIndex);
				
		        try {
		        if (aLink.gadget != null) {
						res.sendRedirect(NPSMacroParser.parseMacroString
								(GadgetManager.getProxyServer() 
										+ aLink.getRedir(ourGadInstID,req), session, true));
		        } else {
						res.sendRedirect(NPSMacroParser.parseMacroString(aLink.getRedir(ourGadInstID,req), session, true));
		        }
					} 	catch (Exception e) {
							Debug.log("ShortcutGadget - Exception", e);
					}			
			} else {
				Link aLink = (Link) config.linkRefs.get(linkIndex);
				try {
					aLink.setupCredentials(req);
					if (aLink.usesBasic) {
						int i2 = aLink.href.indexOf("//");
						String p1 = aLink.href.substring(0,i2+2);
						String p2 = aLink.href.substring(i2+2);
					
						// No redirect is sent here; the response is a page whose meta refresh goes
						// at once to the URL carrying the credentials.
						res.setContentType("text/html");
						PrintWriter output = new PrintWriter(res.getOutputStream());
						String encodedUser = URLEncoder.encode(aLink.basicUser,"UTF-8");
						String encodedPass = URLEncoder.encode(aLink.basicPass,"UTF-8");
					
						output.write("<HTML><HEADER>");
												
						
						if (aLink.params != null && aLink.params.length() >0) {
							String params = NPSMacroParser.parseMacroString(aLink.params, session, true);
							String encodedParams = encodeQuery(params);
							output.write("<META HTTP-EQUIV=\"Refresh\" " + "CONTENT=\"0;URL=" + p1 + encodedUser + ":" + encodedPass + "@" + p2 + "?" + encodedParams + "\"/>");
						} else {
							output.write("<META HTTP-EQUIV=\"Refresh\" " + "CONTENT=\"0;URL=" + p1 + encodedUser + ":" + encodedPass + "@" + p2 + "\"/>");
						}				



						output.write("</HEADER></HTML>");						
						output.flush();
						output.close();
					
					} else {

						// Parameters are expanded for macros and encoded before being appended
						// after '?'.
						String redirURL = aLink.href;
						if (aLink.params != null && aLink.params.length() >0) {
							String params = NPSMacroParser.parseMacroString(aLink.params, session, true);
							String encodedParams = encodeQuery(params);
							redirURL = redirURL + "?" + encodedParams;
						}
						URL url = null;
						try {
							url = new URL(redirURL);
							String credentials =  url.getUserInfo();
							if (credentials != null) {
								int beginCredentialSlotnpslash = redirURL.indexOf("//");
								int beginCredentialSlot = beginCredentialSlotnpslash + 2; // 2 because of skipping //
								int endCredentialSlot = redirURL.indexOf('@');
								int separater = credentials.indexOf(':');
								if ( separater > 0 ) {
									String theUsername = credentials.substring(0, separater);
									String thePassword = credentials.substring(separater+1);
									theUsername = NPSMacroParser.parseMacroString(theUsername, session, true);
									thePassword = NPSMacroParser.parseMacroString(thePassword, session, true);
									theUsername = URLEncoder.encode(theUsername,"UTF-8");
									thePassword = URLEncoder.encode(thePassword,"UTF-8");
									String end = redirURL.substring(endCredentialSlot);
									String begin = redirURL.substring(0, beginCredentialSlot);
									redirURL = begin + theUsername + ':' + thePassword + end;
								}
							}
						} catch (MalformedURLException e) {
							if (Debug.isLoggable(3)) {
								Debug.log("ShortcutGadget", redirURL);
								Debug.log("ShortcutGadget", e);
							}
						}
						res.sendRedirect(NPSMacroParser.parseMacroString(redirURL, session, true));
					}
		        } catch (Exception e) {
		        	Debug.log("ShortcutGadget - Exception", e);
		        }			}
			
			}
	}

	public void processRequest(HttpServletRequest req)
	throws GadgetInstanceException {
		String state = req.getParameter("STATE");
		// Cleared on every request, so configure mode lasts only for a wizard request.
		doConfigure = false;
		if (state != null && state.equals("WIZARD")) {
			// We're dealing with config info here
			doConfigure = true;					
			getWizard().doConfigurationUpdate(req,  config);
		}
		if (req.getParameter("RESETSECRETS") != null) {
			getWizard().doConfigurationUpdate(req,  config);		
			// The secrets were reset, so the secret-store entries are primed again.
			setupSS();
		}
		if (req.getParameter("RESETFINISH") != null) {
			resetSecrets = false;
		
		}
	}

	public void getStylesheetAndResourceSets(HttpServletRequest req, StylesheetSetMap stylesheetSets, ResourceSetMap resourceSets) {

		StylesheetSet ss = new StylesheetSet(this.getClass().getName());
		
		String oldState = getState();
		
		// Both configuration states use the wizard stylesheets, and in ShowUserConfig the chosen
		// link's embedded gadget adds its own sets too.
		if(oldState!=null && (oldState.equals("ShowUserConfig") || oldState.equals("Config"))) {
			ss.add("wizard.xsl");
			ss.add("wizard_lang.xsl");
		} else {
			ss.add("main.xsl");
			ss.add("main_lang.xsl");
		}

		stylesheetSets.put(ss);
		
		if(oldState!=null && oldState.equals("ShowUserConfig")) {
			ShortcutWizard wiz = getWizard();
			if(wiz.currentLink != null && wiz.currentLink.gadgetInstance != null) {
				wiz.currentLink.gadgetInstance.getStylesheetAndResourceSets(req, stylesheetSets, resourceSets);
			}
		}
	}

	
	public void onResetGadgetSSAction(HttpServletRequest req)
	throws GadgetInstanceException {
		this.resetSecrets = true;
		return;
		}

	// Encodes the parameters "name=value&..." of a link for a URL's query: each name and value on its
	// own, so that '&' and '=' stay separators.
	static String encodeQuery(String params) throws java.io.UnsupportedEncodingException {
		StringBuffer sb = new StringBuffer();
		// StringTokenizer skips empty pieces, so "a=1&&b" gives "a=1&b".
		java.util.StringTokenizer st = new java.util.StringTokenizer(params, "&");
		while (st.hasMoreTokens()) {
			String p = st.nextToken();
			int eq = p.indexOf('=');
			if (sb.length() > 0) {
				sb.append('&');
			}
			if (eq == -1) {
				sb.append(URLEncoder.encode(p, "UTF-8"));
			} else {
				// Only the first '=' splits a pair, so "q=a b=c" becomes "q=a+b%3Dc".
				sb.append(URLEncoder.encode(p.substring(0, eq), "UTF-8")).append('=')
					.append(URLEncoder.encode(p.substring(eq + 1), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private int parseLinkNumber(String linknum) {
		if (linknum == null) {
			return -1;
		}
		try {
			int index = Integer.parseInt(linknum);
			// Checked against the current list size, so "3" with three links gives -1.
			if (index >= 0 && index < config.linkRefs.size()) {
				return index;
			}
		} catch (NumberFormatException e) {
			Debug.log("ShortcutGadget", e);
		}
		return -1;
	}

	private ShortcutWizard getWizard() {
		
		// Made once per gadget, with the locale in effect at that time.
		if (m_wizard == null) {
			
			Locale locale = getLocale();
			
			
			m_wizard = new ShortcutWizard(this, locale);
		}
		return m_wizard;
	}


}
