/*
 * Checks, one at a time, the pieces the HTML gadget relies on: HTMLParser rewriting a page so
 * relative URLs become absolute and links and forms lead back through the portal; PortalURL
 * raising a Basic challenge until AuthenticationManager holds credentials for the host;
 * NPSMacroParser replacing only macros the session knows; table extraction from nested tables; and
 * the content wizard recording pages. The request helper builds a dynamic-proxy HttpServletRequest
 * that answers a few methods from a parameter map and returns null for all the rest.
 */
package com.novell.vo.gadgets.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.vo.authentication.AuthenticationManager;
import com.novell.vo.authentication.BasicCredentials;
import com.novell.vo.gadgetManager.WebContentConfig;
import com.novell.vo.serviceProviders.HTMLParser;
import com.novell.vo.serviceProviders.NPSMacroParser;
import com.novell.vo.serviceProviders.web.PortalURL;
import com.novell.vo.serviceProviders.web.PortalURLException;
import com.novell.vo.sessionManager.PortalSession;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/** The rules the HTML gadget's jobs rest on. */
class HTMLRulesTest
{
	@Test
	void parserMakesUrlsAbsoluteAndRoutesLinksAndFormsThroughThePortal() throws Exception
	{
		String page = "<a href=\"next.html?x=1\">n</a><img src=\"/img/a.png\"><a href=\"#top\">t</a>"
				+ "<form method=\"post\" action=\"send\"><input name=\"q\"></form>";
		StringWriter sw = new StringWriter();
		BufferedWriter out = new BufferedWriter(sw);
		HTMLParser.parseURL(out, new ByteArrayInputStream(page.getBytes("ISO-8859-1")), "/portal", "G1", "http",
				"site:81", "/dir/page.html", "portal:80", null, false, true, false, false, false, null,
				"http://site:81/dir/page.html");
		out.flush();
		String html = sw.toString();
		// next.html?x=1 resolves against /dir/page.html to /dir/next.html?x=1; the whole absolute
		// URL is percent-encoded into the URL parameter, and the & is written as &amp;.
		assertTrue(html.contains("href=\"/portal?GI_ID=G1&amp;URL=http%3A%2F%2Fsite%3A81%2Fdir%2Fnext.html%3Fx%3D1\""), html);
		// A path starting with / resolves against the host alone, and images are not routed
		// through the portal.
		assertTrue(html.contains("src=\"http://site:81/img/a.png\""), html);
		// Links to a fragment only are left as they are.
		assertTrue(html.contains("href=\"#top\""), html);
		assertTrue(html.contains("action=\"/portal\"") && html.contains("method=\"post\""), html);
		// The form now posts to the portal and carries its resolved target, /dir/send, in a URL
		// field.
		assertTrue(html.contains("name=\"URL\" value=\"http://site:81/dir/send\""), html);
	}

	@Test
	void portalUrlRaisesBasicRequiredUntilCredentialsAreStored() throws Exception
	{
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		String good = "Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes());
		// Any request without the exact expected header gets a 401 with a Basic challenge; the
		// length 2 matches the "ok" body.
		server.createContext("/", ex -> {
			boolean ok = good.equals(ex.getRequestHeaders().getFirst("Authorization"));
			if (!ok)
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"r\"");
			ex.sendResponseHeaders(ok ? 200 : 401, 2);
			try (OutputStream o = ex.getResponseBody()) {
				o.write("ok".getBytes());
			}
		});
		server.start();
		try {
			PortalSession s = new PortalSession("cn=u", "u", "p", Locale.ENGLISH, "");
			String url = "http://localhost:" + server.getAddress().getPort() + "/secret/";
			// With no stored credentials the 401 surfaces as PortalURLException with the
			// BASIC_REQUIRED message.
			PortalURLException e = assertThrows(PortalURLException.class, () -> new PortalURL(s, url).openGet(null));
			assertEquals(PortalURLException.BASIC_REQUIRED, e.getMessage());
			// Credentials are stored for scheme Basic and host localhost, which is the host the
			// URL names.
			AuthenticationManager.setCredentials(s, "Basic", "localhost", new BasicCredentials("user", "pw"), null);
			assertEquals(200, ((HttpURLConnection) new PortalURL(s, url).openGet(null)).getResponseCode());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void macroParserReplacesSessionValuesAndLeavesOthers()
	{
		PortalSession s = new PortalSession("cn=Public,o=example", "Public", "pw", Locale.ENGLISH, "");
		s.getMacroValues().setProperty("cn", "Public");
		// Only %cn% has a session value; %*communitypagename% and %unknown% stay as written, and
		// the lone % after 100 is kept.
		assertEquals("Public %*communitypagename% %unknown% 100%",
				NPSMacroParser.parseMacroString("%cn% %*communitypagename% %unknown% 100%", s, true));
		// Null input gives null rather than an empty string.
		assertEquals(null, NPSMacroParser.parseMacroString(null, s, true));
	}

	/** A GET request with these parameters (name, value, ...). */
	static HttpServletRequest request(String... params)
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		// Arguments are read in pairs; an odd count indexes past the end of the array.
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], params[i + 1]);
		return (HttpServletRequest) Proxy.newProxyInstance(HTMLRulesTest.class.getClassLoader(),
				new Class[] {HttpServletRequest.class}, (p, m, a) -> {
					switch (m.getName()) {
					case "getServerName": return "localhost";
					case "getServerPort": return 80;
					case "getMethod": return "GET";
					case "getContextPath": case "getServletPath": return "";
					case "getParameterNames": return Collections.enumeration(map.keySet());
					case "getParameter": return map.get(a[0]);
					// A null return from a method with a primitive return type makes the proxy
					// throw NullPointerException, so only the methods above may be used with
					// primitive results.
					default: return null;
					}
				});
	}

	@Test
	void tableEntriesOfNestedTablesInnerFirst() throws Exception
	{
		HTMLGadgetConfig config = new HTMLGadgetConfig("http://x/", request(), new HTMLGadget(), new Vector(), null, 0);
		String page = "<p>x</p><table>a<TABLE>b</table></table><table>c</table>";
		// At depth 2 the inner table comes before its outer one; each entry ends with an
		// upper-case closing tag, and depth 1 gives only the two outer tables.
		Vector two = HTMLGadgetUtil.getTableEntries(page, 2, config);
		assertEquals("<TABLE>b</TABLE>", two.get(0));
		assertEquals("<table>a<TABLE>b</table></TABLE>", two.get(1));
		assertEquals("<table>c</TABLE>", two.get(2));
		assertEquals(2, HTMLGadgetUtil.getTableEntries(page, 1, config).size());
	}

	@Test
	void contentWizardGetsThePagesRecordedAfterItStarted() throws Exception
	{
		HTMLGadget g = new HTMLGadget();
		g.setWebContentConfig(new WebContentConfig());
		// The recording must start before RECORD; the config then holds the last recorded URL and
		// its parameters, here q=1.
		g.processRequest(request("STATE", "WIZARD", "WIZARD_STATE", "STARTRECORD", "URL", "http://x/start.html"));
		g.processRequest(request("STATE", "WIZARD", "WIZARD_STATE", "RECORD", "URL", "http://x/next.html", "q", "1"));
		WebContentConfig c = g.getWebContentConfig();
		assertEquals("http://x/next.html", c.url);
		assertEquals("1", c.params.getProperty("q"));
	}
}
