package com.novell.vo.gadgets.html;

import com.novell.vo.authentication.AuthenticationManager;
import com.novell.vo.authentication.BasicCredentials;
import com.novell.vo.authentication.LDAPCredentials;
import com.novell.vo.authentication.sso.SSException;
import com.novell.vo.debug.Debug;
import com.novell.vo.gadgetManager.GadgetInstanceException;
import com.novell.vo.serviceProviders.HTMLParser;
import com.novell.vo.serviceProviders.NPSMacroParser;
import com.novell.vo.serviceProviders.web.PortalURL;
import com.novell.vo.serviceProviders.web.PortalURLException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class HTMLGadgetUtil 
{
	/**
	 * This code is written for every failure that has no specific handling.
	 */
	static final int MALFORMED_URL = 10;

	// A link the parser routed back to the gadget, as printed: GI_ID=id&amp;URL=<URL-encoded URL>
	private static final Pattern ROUTED_URL = Pattern.compile("GI_ID=[^&\"]*&amp;URL=((?:[\\w.*+-]|%[0-9A-Fa-f]{2})+)");
	
	// Section index that selects every subdivision
	public static final int GET_ALL_SUBDIVISIONS = -9999;
	
	public static void addCookies(Vector cookies, String url) {
		int dotCount = 0;
		int urlIndex = 0;
		// Scan backwards until the second-to-last dot of the host
		for (urlIndex=url.length()-1; urlIndex >= 0; urlIndex--) {
			if (url.charAt(urlIndex) == '.') {
				if (++dotCount == 2) {
					break;
				}
			}
		}
	}

	
	public static InputStream getURLInputStream(HTMLGadgetConfig config, boolean force) throws IOException, PortalURLException, SSException
	{
		String urlString = config.urlString;
		
		HttpURLConnection conn = null;
		InputStream  is = null;
		
		InputStream in = null;
		
		// Once a stream is stored in latestInput, later calls return that same stream rather than
		// opening a new connection.
		if (config.latestInput == null) {
			if (config.session != null) {
				
				PortalURL newurl = null;
				
				if (config.urlList != null) 
				{
				
					Vector list = config.urlList;
					if (list != null) {
						// A connection is opened for every entry in turn. Only the last one is
						// read, and currentURL and urlString are left at the last entry.
						for (int i=0; i<list.size(); i++) 
						{
							
							SetupEntry entry = (SetupEntry)list.get(i);
							
							newurl = new PortalURL(config.session, 
							NPSMacroParser.parseMacroString(entry.url, config.session, false));
							
							config.currentURL = newurl;
							config.urlString = entry.url;
						
							Properties params = entry.getParsedParameters(config.currentGad);
							
							if ( entry.doPost)
								conn = (HttpURLConnection)newurl.openPost(params);
							else
								conn = (HttpURLConnection)newurl.openGet(params);
						
						}
					}
				}
				// It is possible to create an icon that
				// only has the URL... so just get it!
				else {
					newurl = new PortalURL(config.session, 
						NPSMacroParser.parseMacroString(urlString, config.session, false));
						
					config.currentURL = newurl;

					if (config.doPost)
						conn = (HttpURLConnection)newurl.openPost(config.params);
					else
						conn = (HttpURLConnection)newurl.openGet(config.params);
				}
				
				if (config.relativePath == null) {
					String url = newurl.getFile();
					String ret = null;
					
					// Keeps the directory part with its trailing slash: "/a/b/page.html" gives
					// "/a/b/", and a path with no slash gives "/".
					int index = url.lastIndexOf("/");
					if (index != -1) {
						ret = url.substring(0, index + 1);
					}
					else {
						ret = "/";
					}
					config.relativePath = ret;
				}
				
				if (config.host == null) {
					// The port is added only when the URL names one, for example "host:8080".
					if (newurl.getPort() != -1) {
						config.host = newurl.getHost() + ":" + newurl.getPort();
					}
					else {
						config.host = newurl.getHost();
					}
				}
				
				if (config.protocol == null) {
					config.protocol = newurl.getProtocol();
				}
				
				if (config.forwardCookies) {
					// Add the cookies!
					addCookies(newurl.getCookies(), newurl.getHost());
				}
				
			}
			else
				conn = (HttpURLConnection)new URL(urlString).openConnection();

				is = conn.getInputStream();
				
				// getLastModified returns 0 when the header is absent, which gives the epoch date.
				// The content length is -1 when it is unknown.
				config.lastModified = new Date(conn.getLastModified());
				config.inputLength = conn.getContentLength();
				config.latestInput = is;

				if (config.encoding == null) {
					String contentType = conn.getContentType();
					if (contentType != null) {
						// Takes everything after "charset=", so "text/html; charset=UTF-8"
						// gives "UTF-8".
						int index = contentType.indexOf("charset=");
						if (index != -1) {
							config.encoding = contentType.substring(index + 8);
						}
					}
				}
				
				
				in = is;
		}
		else {
			in = config.latestInput;
		}

		
		return in;
		
	}
	
	
	/**
		<p>Write all of the data back to the client.</p>
		
		@param config   The configuration information.
		@param out		The BufferedWriter for the client!
		
		@throws IOException If an input/output error occurs.
		@throws PortalURLException If we are unable to open a connection to the specified URL.
		@throws SSException	If an error occurs when attempting to perform Single-Signon or Credentials-Vault processing.
	*/

	public static void writePlainURL(HTMLGadgetConfig config, BufferedWriter out, boolean force) 
		throws IOException, PortalURLException, SSException
	{
		InputStream in = getURLInputStream(config, force);
		// Each byte is written as the char of the same value, so no charset decoding happens on
		// this path.
		int nextByte = in.read();
		while (nextByte != -1) {
			out.write(nextByte);
			nextByte = in.read();
		}
	}

	/**
		<p>Write all of the data back to the client.</p>
		
		@param config   The configuration information.
		@param out		The BufferedWriter for the client!
		
		@throws IOException If an input/output error occurs.
		@throws PortalURLException If we are unable to open a connection to the specified URL.
		@throws SSException	If an error occurs when attempting to perform Single-Signon or Credentials-Vault processing.
	*/
	public static void writeURL(HTMLGadgetConfig config, BufferedWriter out, boolean force) 
		throws IOException, PortalURLException, SSException
	{
	
		// Raw copying is used only when neither parsing nor redirected links are needed.
		if (!config.parseData && !config.redirURL) 
		{
			writePlainURL(config, out, force);
		}
		else
		{
			InputStream in = getURLInputStream(config, false);
		
			HTMLParser.parseURL(out, in, config.servletPath, 
				config.gadgetInstanceID,
				config.protocol,		// Protocol - http...
				config.host,		// The host name
				config.relativePath,      // Relative path for the file.
				config.baseDomain,	  // The domain for the URL...
				config.encoding,	  // The encoding!
				config.launchInSepWin, // Launch the link in a separate window..
				config.redirURL,
				config.linkFullPage,
				config.wizardEntry,
				config.forwardCookies,
				config.session,
				config.urlString);
		}
	}
	
	public static void writeErrorMessage(int error, BufferedWriter out) 
	{
		try {
			out.write("<ERROR_MESSAGE>");
			out.write("<ERROR>" + error + "</ERROR>");
			out.write("</ERROR_MESSAGE>");
		}
		catch (Exception e) {
			Debug.log("HTMLGadget - Exception", e);
		}
	
	}

	public static void printHTML(BufferedWriter out, String str, HTMLGadgetConfig config) 
		throws PortalURLException, IOException
	{
		String closeTag = "</HTMLDATA>";
		String openTag  = "<HTMLDATA>";
		// Wizard records and normal pages share the same layout and differ only in the outer tag.
		if (config.wizardEntry) {
			openTag = "<WIZARDRECORD>";
			closeTag = "</WIZARDRECORD>";
		}
		
		out.write(openTag);

		// Write the Gadget Instance ID...
		out.write("<GI_ID>" + config.gadgetInstanceID + "</GI_ID>");
		
		// Use a CDATA so that the entire page gets returned....
		out.write("<THEDATA><![CDATA[");
		
		// Add the data....
		out.write(str);
		
		// End the CDATA and write out the THEDATA
		out.write("]]></THEDATA>");
		
		out.write(closeTag);

		// Remember the routed links: the documents the gadget may fetch for the client
		Matcher routed = ROUTED_URL.matcher(str);
		while (config.currentGad != null && routed.find())
			config.currentGad.routedURLs.put(URLDecoder.decode(routed.group(1), "UTF-8"), Boolean.TRUE);

	}

	 public static Vector getTableEntries(String str, int level, HTMLGadgetConfig config)
	 {
			int            i;
			int            j;
			boolean        found;
			StringBuffer   buf;

			char          ch_str[] = new char[str.length()];
			str.getChars(0, str.length(), ch_str, 0);

			Vector vect = new Vector();

			String open = config.subdivideStartTag;
			String close = config.subdivideEndTag;

			char ch_open[] = new char[open.length()];
			open.getChars(0, open.length(), ch_open, 0);
			char ch_close[] = new char[close.length()];
			close.getChars(0, close.length(), ch_close, 0);

			for (i = 0; i < ch_open.length; i++)
				ch_open[i] = Character.toUpperCase(ch_open[i]);
			for (i = 0; i < ch_close.length; i++)
				ch_close[i] = Character.toUpperCase(ch_close[i]);

			// These will be for the levels, starting at zero!
			Vector buffers = new Vector();

			int in_open = 0;

			// Each open tag seen while fewer than level tags are open starts a new buffer, and
			// every character goes to all open buffers, so outer sections also hold their nested
			// sections. The open tag is matched case-insensitively and stored in its source case,
			// but the final close tag is appended as config.subdivideEndTag.
			for (i = 0; i < ch_str.length; i++) {

				// A character only goes on to a full match when it equals the first character of
				// either tag. The open tag is always tried before the close tag.
				if (Character.toUpperCase(ch_str[i]) == ch_open[0] ||
						Character.toUpperCase(ch_str[i]) == ch_close[0]) {
					found = true;
					for (j = 1; found && j < ch_open.length; j++) {
						// Stops a tag that runs past the end of the input from being read out of
						// bounds; a partial tag there counts as no match.
						if (i + j >= ch_str.length || Character.toUpperCase(ch_str[i + j]) != ch_open[j]) {
							found = false;
						}
					}

					// We found the open tag!
					if (found) {
						buf = new StringBuffer();
						if (in_open < level)    	// Are we at the level we want?
							buffers.add(buf);		// Yes
						in_open += 1;
					}					// Must be a close?
					else {
						found = true;
						for (j = 1; found && j < ch_close.length; j++) {
							if (i + j >= ch_str.length || Character.toUpperCase(ch_str[i + j]) != ch_close[j]) {
								found = false;
							}
						}
						if (found) {
							// A close tag with nothing open is ignored, and so is any tag nested
							// deeper than level, since it neither starts nor ends a buffer.
							if (in_open > 0) {
								in_open--;
								if (in_open < level) {
									// The most recently opened buffer is closed first, so inner
									// sections are added before the sections around them. With
									// level 2, "<T>a<T>b</T></T>" gives index 0 "<T>b</T>" and
									// index 1 "<T>a<T>b</T></T>".
									int idx = buffers.size();
									// Add the close html tag!
									StringBuffer b = (StringBuffer)buffers.get(idx - 1);
									b.append(config.subdivideEndTag);
									vect.add(b.toString());
									buffers.remove(idx - 1);
								}
							}
						}
					}
				}
				// Append the characters to the current buffer!
				if (buffers.size() >= 1) {
					for (int cnt = 0; cnt < buffers.size(); cnt++) {
						((StringBuffer)buffers.get(cnt)).append(ch_str[i]);
					}
				}
			}
			return vect;
		}
	
	public static String replace(String line, String oldString, String newString, boolean global) 
	{
			if (line == null || oldString == null || oldString.length() == 0 || newString == null)
					throw new IllegalArgumentException("null or empty String");
			StringBuffer buffer = null;
			int i=0;
			do {
					int j = line.indexOf(oldString, i);
					if (j < 0)
							break;
					if (buffer == null)
							buffer = new StringBuffer();
					buffer.append(line.substring(i, j));
					buffer.append(newString);
					i = j + oldString.length();
			} while (global);
			// i is still 0 only when nothing matched, so the original string is returned. With
			// global false only the first match changes: replace("a-b-c", "-", "+", false) gives
			// "a+b-c".
			if (i == 0)
					return line;
			buffer.append(line.substring(i));
			return new String(buffer);
	}


	public static String replaceStrings(String data, HTMLGadgetConfig config) throws IOException
	{
		String[] vals = config.replacementStrings;
		String retData = data;
		
		if (vals != null && vals.length > 0) {
				
			for (int i=0; i<vals.length; i++) {
			
				String line = vals[i];
				if (line != null) {
					
					// Entries take the form "old"="new". The substring skips the leading quote and
					// the trailing quote is cut below, so "foo"="bar" replaces foo with bar after
					// macro parsing.
					int index = line.indexOf("\"=\"");
					if (index != -1) {
						String lookFor = line.substring(1, index);
						String replaceWith = line.substring(index + 3);
						
						// We remove the leading and trailing double quotes
						// for the preceding if... 
						if (replaceWith.length() > 1) {
							retData = HTMLGadgetUtil.replace(retData, lookFor,
									NPSMacroParser.parseMacroString(replaceWith.substring(0, replaceWith.length() - 1), 
										config.session, false),
									true);
						}
					}
				}
			}
		}
		
		return retData;
	}

	
	public static String getFirstParsedString(HTMLGadgetConfig config) 
		throws PortalURLException, IOException, SSException
	{
		StringWriter  stringOut = new StringWriter();		
		BufferedWriter printOut = new BufferedWriter(stringOut);

		HTMLGadgetUtil.writeURL(config, printOut, false);
		
		printOut.flush();
		printOut.close();
		stringOut.flush();
		stringOut.close();
		
		String str = stringOut.toString();
		// When cacheReplacements is set, replacements run before caching and before subdivision,
		// so the replaced text is what the section tags are matched against.
		if (config.cacheReplacements) {
			str = HTMLGadgetUtil.replaceStrings(str, config);
		}
		return str;
	}
	

	public static String getSubdividedString(HTMLGadgetConfig config, String str)
		throws PortalURLException, IOException, SSException
	{		
		String newstr = str;
		
		// Without a section list the string is returned unchanged
		if (config.sectionList != null && config.sectionList.size() > 0) {
		
			StringWriter  stringBuf = new StringWriter();
			BufferedWriter out     = new BufferedWriter(stringBuf);
		
			Vector vect = null;
		
			vect = getTableEntries(newstr, config.sectionLevel, config);
		
			for (int j=0; j<config.sectionList.size(); j++) {
			
				Integer idx = (Integer)config.sectionList.get(j);
			
				// Create a table row....
				out.write("<TABLE>");
				// Get the entry from the levelEntry vector...
				if (idx.intValue() == GET_ALL_SUBDIVISIONS) {
					for (int s=0; s<vect.size(); s++) {
						out.write("<TR><TD>");
						out.write((String)vect.get(s));
						out.write("</TD></TR>");						
					}
				}
				else {
				
					if (idx.intValue() < vect.size()) {
						out.write("<TR><TD>");
						out.write((String)vect.get(idx.intValue()));
						out.write("</TD></TR>");
					}
				}
				// End the table row
				out.write("</TABLE>");
			}
			out.flush();
			out.close();
		
			stringBuf.flush();
			stringBuf.close();
		
			newstr = stringBuf.toString();
		}
		return newstr;
	
	}

	public static String  getParsedString(HTMLGadgetConfig config)
		throws PortalURLException, IOException, SSException
	{
		String firstStr = HTMLGadgetUtil.getFirstParsedString(config);
	
		String newstr = HTMLGadgetUtil.getSubdividedString(config, firstStr);
	
		String theStr = null;
		if (newstr != null) {
			theStr = newstr;
		}
		else {
			theStr = firstStr;
		}
	
		// You don't want it cached...
		if (!config.cacheReplacements) {
			theStr = HTMLGadgetUtil.replaceStrings(theStr, config);
		}
		return theStr;
	}
	
	public static Properties getWizardParams(HttpServletRequest req) {
			
		Enumeration names = req.getParameterNames();
		
		Properties params = new Properties();
		
		while (names.hasMoreElements()) {
		
			String key = (String)names.nextElement();
		
			// Skip the parameters used by the gadget itself
			if (!key.equals("URL") && !key.equals("GI_ID")
				&& !key.equals("FULLPAGE") && !key.equals("STATE")
				&& !key.equals("WIZARD_STATE")
				&& !key.equals("FIND") && !key.equals("FIND.x")
				&& !key.equals("FIND.y") && !key.equals("START")
				&& !key.equals("START.x") && !key.equals("START.y")
				&& !key.equals("NPAction")
				&& !key.equals("FINISHRECORD")
				&& !key.equals("FINISHRECORD.x")
				&& !key.equals("FINISHRECORD.y") 
				&& !key.equals("PAGE_ID")
				) {
			
				params.setProperty(key, req.getParameter(key));
				
				Debug.log("HTMLGadget", "Params : " + key  + " = " + req.getParameter(key)); 
			}
		}
			
 		// Callers get null instead of an empty set when no wizard parameters remain.
 		if (params.size() == 0) {
			params = null;
		}
		
		return params;
		
	}
	
	/**
		<p>Display a Gadget page.  This means getting all sections and putting them
		together....</p>
		
		If we have an authentication error...  Resubmit the credentials....
		
		@param	out		The BufferedWriter that is being written out....
		@param	config	The configuration information for the page.
		@param  cache	The user's cache from previous calls.
		
		@throws	GadgetInstanceException	If the page cannot be read while the content wizard is in use.
	*/
	public static void displayPage(BufferedWriter out, HTMLGadgetConfig config, HTMLGadget gadget, Hashtable cache)
		throws GadgetInstanceException
	{
		// Loops again only after Basic credentials have been set from the configuration
		while (true) {
		try {
			if (config.cacheData) {
			
				// To make it easy, use the last element...
				
				HTMLGadgetCacheEntry entry = null;
				// The cache is keyed by URL. When there is no single URL, the last setup entry's
				// URL becomes urlString, so the put below uses the same key.
				if (config.urlString != null) {
					entry = (HTMLGadgetCacheEntry)cache.get(config.urlString);
					
				} else {
					SetupEntry setup = (SetupEntry)config.urlList.lastElement();
					entry = (HTMLGadgetCacheEntry)cache.get(setup.url);
					config.urlString = setup.url;
				}
				
				if (entry == null) {
					String strdata = HTMLGadgetUtil.getFirstParsedString(config);
					// The cache holds the text before subdivision, so pages with different section
					// lists can share one entry.
					entry = new HTMLGadgetCacheEntry(strdata, config);
					
					synchronized (cache) {
						cache.put(config.urlString, entry);
					} 
					
					strdata = HTMLGadgetUtil.getSubdividedString(config, strdata);
					if (!config.cacheReplacements) {
						strdata = HTMLGadgetUtil.replaceStrings(strdata, config);
					}
					HTMLGadgetUtil.printHTML(out, strdata, config);
				}
				else {
				
					// Since we are going to write out the data, change the last
					// accessed time...
					entry.lastAccessTime = (new Date());
					synchronized(cache) {
						cache.put(config.urlString, entry);
					}
					
					String strdata = HTMLGadgetUtil.getSubdividedString(config, entry.theURL);
					if (!config.cacheReplacements) {
						strdata = HTMLGadgetUtil.replaceStrings(strdata, config);
					}
					HTMLGadgetUtil.printHTML(out, strdata, config);
				}
			}
			else  {
				String strdata = HTMLGadgetUtil.getParsedString(config);
				HTMLGadgetUtil.printHTML(out, strdata, config);
			}
			
		}
		catch (PortalURLException ue) {
						
			try {
				PortalURL url = config.currentURL;
			
				// Only a Basic challenge is retried. Any other URL failure writes the generic
				// error.
				if (ue.getMessage().equals(PortalURLException.BASIC_REQUIRED)) 
				{
					// Gadget Configured to get SSO information
					if (config.basicUsesPortalUser || config.basicUsesPortalPass
							|| config.configBasicUser != null)
					{
						LDAPCredentials ldapCred = AuthenticationManager.getCurrentCredentials(config.session);

						String username = null;
						String password = null;
					
						// User entered a username/password in the configuration page...
						if (config.configBasicUser != null) {
							// Credentials entered on the configuration page take priority over the
							// portal user's own credentials.
							username = config.configBasicUser;
							password = config.configBasicPass;
						}
						else {
							if (config.basicUsesPortalUser) {
								username = ldapCred.getUserName();
							}
			
							if (config.basicUsesPortalPass) {
								password = ldapCred.getPassword();
							}
						}
				
						BasicCredentials basicCred = new BasicCredentials(username, password);					

						if (url != null) {
							AuthenticationManager.setCredentials(
								config.session, "Basic",
								url.getHost(), basicCred, null);
						}
				
						// This just makes sure SSO and the configured user are only tried once...
						config.basicUsesPortalPass = false;
						config.basicUsesPortalUser = false;
						config.configBasicUser = null;
						
						// Try it again!
						continue;
					}
					else {
							// With nothing to fill in automatically, the user is asked for
							// credentials and the page is not retried.
							ResourceBundle res = gadget.getResourceBundle();
					
							MessageFormat mf = new MessageFormat(res.getString("Please_enter"));
							gadget.displayGetCredentials(out,
									mf.format(new Object[] {config.title}),
									url.getHost(), true, config.doFullPage, config.stateParams);
							Debug.log("HTMLGadget", "Logging in a Basic");

							return;
					}
				}
				else {
					writeErrorMessage(MALFORMED_URL, out);
				}
			}
			catch (Exception e) {
				writeErrorMessage(MALFORMED_URL, out);
				Debug.log("HTMLGadget - Exception", e.toString());
			}

		}
		catch (IOException ioe) {
				// Under the content wizard a read failure is reported as a frames error instead of
				// writing the error markup.
				if (gadget.usingContentWizard) {
					Debug.log("HTMLGadget - Exception", ioe.getMessage());
					// Report a frames error to the content wizard
					throw new GadgetInstanceException("WEBCONTENT-FRAMES");
				}
				else {
					writeErrorMessage(MALFORMED_URL, out);
					Debug.log("HTMLGadget - Exception", ioe);
				}
		}
		catch (SSException sse) {
				// Single sign-on failures always prompt for credentials, using the exception
				// message as the display text.
				ResourceBundle res = gadget.getResourceBundle();
				
				MessageFormat mf = new MessageFormat(res.getString("Please_enter"));
				gadget.displayGetCredentials(out,
						mf.format(new Object[] {sse.getMessage() }),
						sse.getMessage(), false, config.doFullPage);
			}
		return;
		}
	}

}
