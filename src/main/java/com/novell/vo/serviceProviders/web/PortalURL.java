/*
 * Wraps an http or https URL for requests made on a portal session's behalf. request() runs the
 * exchange as a loop: each hop reads the jar through getCookies, adds Basic credentials from
 * AuthenticationManager, sends the body, and passes the answer to storeCookies before the status
 * is judged. A redirect replaces url and loops again. The url field is therefore mutable state:
 * openGet may rewrite it with the query and each redirect moves it, so the getters describe the
 * last page reached. The jar is a session attribute shared by every PortalURL of the session and
 * guarded by locking the map.
 */
package com.novell.vo.serviceProviders.web;

import com.novell.vo.authentication.AuthenticationManager;
import com.novell.vo.authentication.BasicCredentials;
import com.novell.vo.sessionManager.PortalSession;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 * An http or https URL opened on behalf of a portal session (java.net.URL is final, so this wraps
 * one). {@link #openGet} and {@link #openPost} send the session's cookies for the host and the
 * Basic credentials stored for the host ({@code AuthenticationManager.getCredentials(session,
 * "Basic", host)}), store the cookies the site sets, and follow redirects themselves (up to 10;
 * 301/302/303 continue with GET, 307/308 repeat the request), so the cookies of every hop are kept.
 * Afterwards the getters describe the page finally reached. A 401 answer with a
 * {@code WWW-Authenticate: Basic} challenge throws
 * {@code PortalURLException(PortalURLException.BASIC_REQUIRED)}.
 * <p>
 * Cookie jar: the session attribute {@code com.novell.vo.serviceProviders.web.PortalURL.cookies},
 * a map from lower-case host name (without port) to the host's cookies by name, each kept as the
 * string {@code name=value}. Cookie attributes (domain, path, secure) are not used: a cookie is sent
 * back to the host that set it; one that has expired (Max-Age 0, Expires in the past) is removed.
 * Parameters are sent UTF-8 form-encoded, in name order.
 */
public class PortalURL
{
	/** Session attribute holding the cookie jar. */
	private static final String COOKIES = PortalURL.class.getName() + ".cookies";
	/** Most redirects followed for one request. */
	private static final int MAX_REDIRECTS = 10;

	private final PortalSession session;
	/**
	 * Not final: openGet and request() replace it, and the getters and getCookies then use the new
	 * host.
	 */
	private URL url;

	/**
	 * @param session   the session whose cookies and credentials are used, may be null (none)
	 * @param urlString an absolute http or https URL
	 * @throws MalformedURLException when the string is not such a URL
	 */
	public PortalURL(PortalSession session, String urlString) throws MalformedURLException
	{
		// A relative or malformed string fails here; a well-formed URL with another scheme fails
		// on the next check instead.
		URL u = new URL(urlString);
		if (!"http".equalsIgnoreCase(u.getProtocol()) && !"https".equalsIgnoreCase(u.getProtocol())) {
			throw new MalformedURLException("Not an http or https URL: " + urlString);
		}
		this.session = session;
		this.url = u;
	}

	/** @return the protocol, "http" or "https" */
	public String getProtocol()
	{
		return url.getProtocol();
	}

	/** @return the host name, without port */
	public String getHost()
	{
		return url.getHost();
	}

	/** @return the port, -1 when the URL names none */
	public int getPort()
	{
		return url.getPort();
	}

	/** @return the path with the query, as {@link URL#getFile()} ("" for none) */
	public String getFile()
	{
		return url.getFile();
	}

	/**
	 * Returns the cookies the session holds for this URL's host.
	 *
	 * @return a new Vector of "name=value" strings, empty when there are none
	 */
	public Vector getCookies()
	{
		Vector result = new Vector();
		Map jar = jar();
		if (jar != null) {
			synchronized (jar) {
				// Keys are lower-cased host names without port, so HOST:8080 over http and host
				// over https share one cookie set.
				Map hostCookies = (Map) jar.get(url.getHost().toLowerCase());
				if (hostCookies != null) {
					// Values are copied into the new Vector, so a caller changing the result does
					// not change the jar.
					result.addAll(hostCookies.values());
				}
			}
		}
		return result;
	}

	/**
	 * Opens a plain connection, without cookies or credentials and not yet connected.
	 *
	 * @return the connection (an HttpURLConnection)
	 * @throws IOException when it cannot be opened
	 */
	public URLConnection openConnection() throws IOException
	{
		return url.openConnection();
	}

	/**
	 * Sends a GET request, the parameters appended to the URL's query.
	 *
	 * @param params the parameters, may be null
	 * @return the connection of the final answer (an HttpURLConnection), response received
	 * @throws PortalURLException BASIC_REQUIRED when the site asks for Basic authentication
	 * @throws IOException when the request fails
	 */
	public URLConnection openGet(Properties params) throws PortalURLException, IOException
	{
		String query = encode(params);
		if (query.length() > 0) {
			String s = url.toExternalForm();
			// The fragment must be cut first, or the query would land after the '#'; the fragment
			// is dropped from the new URL.
			if (url.getRef() != null) {
				s = s.substring(0, s.indexOf('#'));
			}
			url = new URL(s + (url.getQuery() == null ? "?" : "&") + query);
		}
		return request("GET", null);
	}

	/**
	 * Sends a POST request with the parameters form-encoded in the body.
	 *
	 * @param params the parameters, may be null
	 * @return the connection of the final answer (an HttpURLConnection), response received
	 * @throws PortalURLException BASIC_REQUIRED when the site asks for Basic authentication
	 * @throws IOException when the request fails
	 */
	public URLConnection openPost(Properties params) throws PortalURLException, IOException
	{
		// URLEncoder output is plain ASCII, so no byte is lost. No parameters still gives a POST,
		// with an empty body.
		return request("POST", encode(params).getBytes(StandardCharsets.US_ASCII));
	}

	/** Sends the request and follows redirects; url ends at the page reached. */
	private HttpURLConnection request(String method, byte[] body) throws IOException
	{
		// hop counts the redirects already followed; hop 0 is the first request.
		for (int hop = 0; ; hop++) {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Automatic following is off so that every hop's Set-Cookie headers pass through
			// storeCookies and are sent on the next hop.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod(method);
			// Read anew on each hop, so cookies set by the previous answer, or those of a new host
			// after a redirect, are sent.
			Vector cookies = getCookies();
			if (!cookies.isEmpty()) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < cookies.size(); i++) {
					sb.append(i == 0 ? "" : "; ").append(cookies.get(i));
				}
				conn.setRequestProperty("Cookie", sb.toString());
			}
			// Looked up for the current hop's host, so a redirect to another host sends that
			// host's credentials, not the first host's.
			BasicCredentials cred = AuthenticationManager.getCredentials(session, "Basic", url.getHost());
			if (cred != null) {
				// Null parts become empty, so a missing user name gives ":password".
				String pair = nz(cred.getUserName()) + ":" + nz(cred.getPassword());
				conn.setRequestProperty("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream os = conn.getOutputStream();
				os.write(body);
				os.close();
			}
			// getResponseCode sends the request if needed and waits for the status.
			int code = conn.getResponseCode();
			// Stored before the status is judged, so cookies set by a 401 or redirect answer are
			// kept too.
			storeCookies(conn);
			// A 401 without a Basic challenge is returned to the caller like any other answer.
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED && isBasicChallenge(conn)) {
				conn.disconnect();
				throw new PortalURLException(PortalURLException.BASIC_REQUIRED);
			}
			String location = conn.getHeaderField("Location");
			boolean redirect = code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
			// Non-redirects, redirects without Location, and the answer after ten followed
			// redirects are returned as they are. For example, hops 0 to 10 make eleven requests,
			// and the eleventh response is returned even if it redirects.
			if (!redirect || location == null || hop >= MAX_REDIRECTS) {
				return conn;
			}
			conn.disconnect();
			// A relative Location such as /login is resolved against the current URL.
			URL next = new URL(url, location);
			if (!"http".equalsIgnoreCase(next.getProtocol()) && !"https".equalsIgnoreCase(next.getProtocol())) {
				throw new IOException("Redirect to a URL that is not http or https: " + next);
			}
			url = next;
			// 301, 302 and 303 continue as a GET without a body; 307 and 308 resend the same
			// method and body.
			if (code != 307 && code != 308) {
				method = "GET";
				body = null;
			}
		}
	}

	/** Returns whether one of the answer's WWW-Authenticate headers is a Basic challenge. */
	private static boolean isBasicChallenge(HttpURLConnection conn)
	{
		for (Iterator it = conn.getHeaderFields().entrySet().iterator(); it.hasNext(); ) {
			Map.Entry e = (Map.Entry) it.next();
			if ("WWW-Authenticate".equalsIgnoreCase((String) e.getKey())) {
				for (Iterator v = ((List) e.getValue()).iterator(); v.hasNext(); ) {
					// Matched case-insensitively at the start of each value, so "Basic realm=x"
					// and "basic" both count.
					if (((String) v.next()).trim().toLowerCase().startsWith("basic")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Puts the cookies set by the answer into the session's jar for the current host. */
	private void storeCookies(HttpURLConnection conn)
	{
		if (session == null) {
			return;
		}
		Map jar;
		// Locking the session makes the check and the creation of the jar one step, so two
		// concurrent requests cannot each create a jar and lose one's cookies.
		synchronized (session) {
			jar = jar();
			if (jar == null) {
				jar = new HashMap();
				session.setAttribute(COOKIES, jar);
			}
		}
		// The current hop's host, so after a redirect cookies are filed under the host that set
		// them.
		String host = url.getHost().toLowerCase();
		for (Iterator it = conn.getHeaderFields().entrySet().iterator(); it.hasNext(); ) {
			Map.Entry e = (Map.Entry) it.next();
			if (!"Set-Cookie".equalsIgnoreCase((String) e.getKey())) {
				continue;
			}
			for (Iterator v = ((List) e.getValue()).iterator(); v.hasNext(); ) {
				List parsed;
				try {
					// One header may hold several cookies; a header that cannot be parsed is
					// skipped rather than failing the request.
					parsed = HttpCookie.parse((String) v.next());
				}
				catch (IllegalArgumentException iae) {
					continue;
				}
				synchronized (jar) {
					Map hostCookies = (Map) jar.get(host);
					if (hostCookies == null) {
						hostCookies = new LinkedHashMap();
						jar.put(host, hostCookies);
					}
					for (Iterator c = parsed.iterator(); c.hasNext(); ) {
						HttpCookie cookie = (HttpCookie) c.next();
						// A cookie with Max-Age 0 or a past Expires deletes the stored one of the
						// same name.
						if (cookie.hasExpired()) {
							hostCookies.remove(cookie.getName());
						} else {
							// Attributes are dropped. A new value for a known name replaces the
							// old one but keeps its place in the LinkedHashMap, so cookies are
							// sent in the order they were first set.
							hostCookies.put(cookie.getName(), cookie.getName() + "=" + cookie.getValue());
						}
					}
				}
			}
		}
	}

	/** Returns the session's cookie jar, or null when there is none (yet). */
	private Map jar()
	{
		return (session == null) ? null : (Map) session.getAttribute(COOKIES);
	}

	/** Form-encodes the parameters in name order; "" for none. */
	private static String encode(Properties params) throws UnsupportedEncodingException
	{
		StringBuffer sb = new StringBuffer();
		if (params != null) {
			// Names are sorted by TreeSet, so {b=2, a=1} always encodes as a=1&b=2.
			for (Iterator it = new TreeSet(params.stringPropertyNames()).iterator(); it.hasNext(); ) {
				String name = (String) it.next();
				sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8"))
					.append('=').append(URLEncoder.encode(params.getProperty(name), "UTF-8"));
			}
		}
		return sb.toString();
	}

	/** Returns s, or "" for null. */
	private static String nz(String s)
	{
		return (s == null) ? "" : s;
	}
}
