/*
 * Reads the page one character at a time and hands each start tag whole to a per-page Rewriter.
 * The Rewriter holds the base URL and the routing options, so a <base> tag changes how every later
 * tag is resolved. Comments and the bodies of script and style are copied by copyRaw without
 * looking for tags. The cookie script is written before any page text, using the base set from the
 * arguments.
 */
package com.novell.vo.serviceProviders;

import com.novell.vo.serviceProviders.web.PortalURL;
import com.novell.vo.sessionManager.PortalSession;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Copies an HTML page from a site into a gadget, rewriting its URLs so they still work inside
 * the portal page. It is a streaming tag rewriter: text, comments, end tags and the content of
 * <code>script</code> and <code>style</code> elements are copied unchanged; only start tags are
 * rewritten, and only these attributes:
 * <ul>
 * <li><code>href</code>, <code>src</code> and <code>background</code> of any tag, and
 * <code>action</code> of <code>form</code>, are made absolute: a path starting with '/' gets
 * <code>protocol://host</code>, a relative one <code>protocol://host</code> plus the directory of
 * <code>relativePath</code> (which may be a directory ending in '/' or a file path; "." and ".."
 * segments are resolved), "//host/..." gets the protocol, "?query" and "" refer to the page itself
 * (the file of <code>relativePath</code>, or of <code>urlString</code> when it lies in that
 * directory). URLs with a scheme and "#fragment" links are left as they are. When protocol or
 * host is null they are taken from <code>urlString</code>; when neither is known URLs are not
 * changed.</li>
 * <li>A <code>&lt;base href&gt;</code> tag changes the base of the URLs after it and is dropped (it
 * would change the whole portal page).</li>
 * <li>With <code>redirURL</code>, http(s) links of <code>a</code> and <code>area</code> go back
 * through the portal: <code>servletPath?GI_ID=&lt;id&gt;&amp;URL=&lt;URL-encoded absolute
 * URL&gt;</code>, followed by <code>&amp;FULLPAGE=branding</code> when <code>linkFullPage</code>
 * and by <code>&amp;STATE=WIZARD&amp;WIZARD_STATE=RECORD</code> when <code>wizardEntry</code> (the
 * page is being recorded by a gadget's wizard, which reads these). A form whose action is http(s)
 * (a form without action posts to the page itself) gets <code>action="servletPath"</code> and, right
 * after its start tag, hidden inputs carrying the same parameters (GI_ID, URL = the absolute action,
 * FULLPAGE, STATE, WIZARD_STATE); its method is kept. Other tags (images, scripts, frames, style
 * sheets) are only made absolute.</li>
 * <li>With <code>launchInSepWin</code>, links (<code>a</code>, <code>area</code>) that are not
 * "#fragment" or "javascript:" get <code>target="_blank"</code>, replacing their own target.</li>
 * <li>With <code>forwardCookies</code>, the cookies the session holds for the site
 * ({@link PortalURL#getCookies()}) are handed to the browser: a script setting them with
 * <code>document.cookie</code> for the site's parent domain (its last two name labels) is written
 * before the page, when the portal's host (<code>baseDomain</code>, "host:port") lies in that domain
 * too (otherwise the browser could not accept them, and nothing is written).</li>
 * </ul>
 * Rewritten attribute values are written in double quotes with '&amp;' and '"' as entity
 * references; entity references in the original values are decoded before the URL is resolved.
 * The page is read in <code>encoding</code> (null or unknown: ISO-8859-1). Neither stream is
 * closed.
 */
public class HTMLParser
{
	/**
	 * End tags and "<!..." declarations do not match, so rewriteTag returns them unchanged.
	 */
	private static final Pattern TAG_NAME = Pattern.compile("^<([A-Za-z][A-Za-z0-9:-]*)");
	/**
	 * Groups: 1 is the name, then the value when present as double-quoted (2), single-quoted (3)
	 * or bare (4). Example: href='x.html' gives group 1 "href" and group 3 "x.html".
	 */
	private static final Pattern ATTRIBUTE = Pattern.compile(
		"([^\\s\"'=<>/]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");
	private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:");
	/**
	 * Decodes only numeric references and the five named XML entities; others such as &nbsp; stay
	 * as text.
	 */
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos);");

	/**
	 * Copies and rewrites a page, as {@link #parseURL(BufferedWriter, InputStream, String, String,
	 * String, String, String, String, String, boolean, boolean, boolean, boolean, boolean,
	 * PortalSession, String)} without the page's URL.
	 */
	public static void parseURL(BufferedWriter out, InputStream in, String servletPath, String gadgetInstanceID,
		String protocol, String host, String relativePath, String baseDomain, String encoding,
		boolean launchInSepWin, boolean redirURL, boolean linkFullPage, boolean wizardEntry,
		boolean forwardCookies, PortalSession session) throws IOException
	{
		parseURL(out, in, servletPath, gadgetInstanceID, protocol, host, relativePath, baseDomain, encoding,
			launchInSepWin, redirURL, linkFullPage, wizardEntry, forwardCookies, session, null);
	}

	/**
	 * Copies a page from <code>in</code> to <code>out</code>, rewriting its URLs (see the class
	 * description).
	 *
	 * @param out              where the page goes
	 * @param in               the page
	 * @param servletPath      the portal servlet links are routed to (context path + servlet path)
	 * @param gadgetInstanceID the gadget instance routed links name (GI_ID)
	 * @param protocol         the site's protocol, e.g. "http"
	 * @param host             the site's host, with ":port" when it has one
	 * @param relativePath     the page's directory ("/a/b/") or path ("/a/b/page.html")
	 * @param baseDomain       the portal's "host:port", for forwarded cookies
	 * @param encoding         the page's character set, may be null
	 * @param launchInSepWin   links open in a new window
	 * @param redirURL         links and forms are routed back through the portal
	 * @param linkFullPage     routed requests show the gadget as a full page (FULLPAGE=branding)
	 * @param wizardEntry      routed requests are recorded by the gadget's wizard
	 * @param forwardCookies   the site's cookies are handed to the browser
	 * @param session          the session (for the cookies), may be null
	 * @param urlString        the page's URL, may be null
	 * @throws IOException when reading or writing fails
	 */
	public static void parseURL(BufferedWriter out, InputStream in, String servletPath, String gadgetInstanceID,
		String protocol, String host, String relativePath, String baseDomain, String encoding,
		boolean launchInSepWin, boolean redirURL, boolean linkFullPage, boolean wizardEntry,
		boolean forwardCookies, PortalSession session, String urlString) throws IOException
	{
		// setBase runs before the cookie script, so host and origin already include what urlString
		// filled in.
		Rewriter rw = new Rewriter(servletPath, gadgetInstanceID, launchInSepWin, redirURL, linkFullPage, wizardEntry);
		rw.setBase(protocol, host, relativePath, urlString);
		if (forwardCookies) {
			writeCookieScript(out, session, rw.host, baseDomain, rw.origin);
		}
		// A pushback of 2 covers copyComment, which unreads at most two characters; the non-tag
		// case below unreads one.
		PushbackReader r = new PushbackReader(new BufferedReader(new InputStreamReader(in, charset(encoding))), 2);
		int c;
		while ((c = r.read()) != -1) {
			if (c != '<') {
				out.write(c);
				continue;
			}
			int n = r.read();
			// A '<' at the very end of input is written as text.
			if (n == -1) {
				out.write('<');
				break;
			}
			// Example: "a < b" writes '<' and reads the space again as text; "<3" is handled the
			// same way.
			if (!Character.isLetter((char) n) && n != '/' && n != '!' && n != '?') {
				// a '<' in text, not a tag
				out.write('<');
				r.unread(n);
				continue;
			}
			// "<!DOCTYPE ...>" is not a comment, so it is read as a tag and passed through
			// unchanged.
			if (n == '!' && copyComment(r, out)) {
				continue;
			}
			// readTag stops at end of input. A cut-off tag does not end with '>', so rewriteTag
			// returns it as read.
			String tag = readTag(r, new StringBuffer().append('<').append((char) n));
			out.write(rw.rewriteTag(tag));
			Matcher m = TAG_NAME.matcher(tag);
			// A self-closing <script/> has no body. Example: after <SCRIPT src=...>, copyRaw
			// copies up to "</script" in any case, and the main loop then writes the following '>'
			// as text.
			if (m.find() && !tag.endsWith("/>")) {
				String name = m.group(1).toLowerCase();
				if (name.equals("script") || name.equals("style")) {
					copyRaw(r, out, "</" + name);
				}
			}
		}
	}

	/** The URL rewriting state of one page. */
	private static class Rewriter
	{
		/**
		 * These fields are fixed per page; the base fields below change when a <base> tag is met.
		 */
		final String servletPath;
		final String id;
		final boolean launchInSepWin;
		final boolean redirURL;
		final boolean linkFullPage;
		final boolean wizardEntry;
		/** The base: protocol, host[:port], "protocol://host" (null when unknown), directory, page path */
		String protocol;
		String host;
		String origin;
		String dir;
		String page;

		Rewriter(String servletPath, String id, boolean launchInSepWin, boolean redirURL, boolean linkFullPage,
			boolean wizardEntry)
		{
			// A null servlet path becomes "", so routed URLs then start with "?".
			this.servletPath = (servletPath == null) ? "" : servletPath;
			this.id = id;
			this.launchInSepWin = launchInSepWin;
			this.redirURL = redirURL;
			this.linkFullPage = linkFullPage;
			this.wizardEntry = wizardEntry;
		}

		/** Sets the base URLs are resolved against. */
		void setBase(String protocol, String host, String path, String urlString)
		{
			String urlPath = null;
			if (urlString != null) {
				try {
					URL u = new URL(urlString);
					if (protocol == null || host == null) {
						protocol = (protocol == null) ? u.getProtocol() : protocol;
						host = (host == null) ? u.getAuthority() : host;
					}
					urlPath = u.getPath();
				}
				catch (MalformedURLException e) {
					// the URL only helps; without it the other arguments are the base
				}
			}
			path = (path == null) ? urlPath : path;
			path = stripQuery((path == null) ? "" : path);
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			this.protocol = protocol;
			this.host = host;
			// origin stays null unless both parts are known, and resolve then leaves every URL
			// unchanged.
			this.origin = (protocol != null && host != null) ? protocol + "://" + host : null;
			this.dir = path.substring(0, path.lastIndexOf('/') + 1);
			this.page = path;
			if (path.endsWith("/") && urlPath != null && urlPath.startsWith(dir) && urlPath.indexOf('/', dir.length()) == -1) {
				this.page = urlPath;
			}
		}

		/** Returns the absolute form of a URL, or null when it stays as it is. */
		String resolve(String ref)
		{
			String r = ref.trim();
			if (r.startsWith("#") || SCHEME.matcher(r).find()) {
				return null;
			}
			if (origin == null) {
				return null;
			}
			if (r.startsWith("//")) {
				return protocol + ":" + r;
			}
			if (r.startsWith("/")) {
				return origin + normalize(r);
			}
			if (r.length() == 0 || r.startsWith("?")) {
				return origin + page + r;
			}
			return origin + normalize(dir + r);
		}

		/** Returns the portal URL routing to an absolute URL. */
		String route(String absolute) throws UnsupportedEncodingException
		{
			StringBuffer sb = new StringBuffer(servletPath).append(servletPath.indexOf('?') == -1 ? '?' : '&');
			sb.append("GI_ID=").append(URLEncoder.encode(String.valueOf(id), "UTF-8"));
			sb.append("&URL=").append(URLEncoder.encode(absolute, "UTF-8"));
			if (linkFullPage) {
				sb.append("&FULLPAGE=branding");
			}
			if (wizardEntry) {
				sb.append("&STATE=WIZARD&WIZARD_STATE=RECORD");
			}
			return sb.toString();
		}

		/** Returns the hidden inputs a routed form carries. */
		String hiddenInputs(String absolute)
		{
			// Values are HTML-escaped by hidden, not URL-encoded, because the browser submits them
			// as form fields.
			StringBuffer sb = new StringBuffer();
			hidden(sb, "GI_ID", String.valueOf(id));
			hidden(sb, "URL", absolute);
			if (linkFullPage) {
				hidden(sb, "FULLPAGE", "branding");
			}
			if (wizardEntry) {
				hidden(sb, "STATE", "WIZARD");
				hidden(sb, "WIZARD_STATE", "RECORD");
			}
			return sb.toString();
		}

		/** Returns the rewritten form of a tag (the whole "&lt;...&gt;"), "" to drop it. */
		String rewriteTag(String tag) throws UnsupportedEncodingException
		{
			// Tags with no name or no closing '>' (end tags, declarations, cut-off tags) are
			// returned as read.
			Matcher nm = TAG_NAME.matcher(tag);
			if (!nm.find() || !tag.endsWith(">")) {
				return tag;
			}
			String name = nm.group(1).toLowerCase();
			boolean link = name.equals("a") || name.equals("area");
			boolean form = name.equals("form");
			// end marks where attributes stop: before "/>" or before ">".
			int end = tag.endsWith("/>") ? tag.length() - 2 : tag.length() - 1;

			// the attributes: start, end, name, decoded value (null when it has none)
			List attrs = new ArrayList();
			Matcher am = ATTRIBUTE.matcher(tag);
			// The region keeps the tag name and the closing characters out of attribute matching.
			am.region(nm.end(), end);
			while (am.find()) {
				String v = am.group(2) != null ? am.group(2) : am.group(3) != null ? am.group(3) : am.group(4);
				// Names are lower-cased and values decoded only for the decisions below; an
				// attribute that is not rewritten keeps its original text, because output is
				// spliced by start and end.
				attrs.add(new Attribute(am.start(), am.end(), am.group(1).toLowerCase(), (v == null) ? null : decode(v)));
			}

			// A non-null replacement[i] rewrites attribute i. added goes inside the tag before its
			// closing characters; after follows the whole tag.
			String[] replacement = new String[attrs.size()];
			String after = "";
			String added = "";
			boolean navigable = false;
			int target = -1;
			boolean hasAction = false;
			for (int i = 0; i < attrs.size(); i++) {
				Attribute a = (Attribute) attrs.get(i);
				String attr = a.name;
				String value = a.value;
				if (attr.equals("target")) {
					// Recorded before the null check, so a bare target without a value is still
					// replaced. When target appears twice, only the last one is replaced.
					target = i;
				}
				if (value == null) {
					continue;
				}
				// The href is resolved against the current base, so a relative <base href="sub/">
				// works. The tag is dropped even when its URL cannot be used.
				if (name.equals("base") && attr.equals("href")) {
					String abs = resolve(value);
					abs = (abs == null) ? value.trim() : abs;
					try {
						URL u = new URL(abs);
						setBase(u.getProtocol(), u.getAuthority(), u.getPath(), null);
					}
					catch (MalformedURLException e) {
						// not a usable base: keep the current one
					}
					return "";
				}
				if (form && attr.equals("action")) {
					hasAction = true;
					String abs = resolve(value);
					abs = (abs == null) ? value.trim() : abs;
					// Only http(s) actions are routed. Otherwise the attribute is rewritten only
					// when the resolved text differs from the original, which also happens when
					// only surrounding spaces were trimmed.
					if (redirURL && isHttp(abs)) {
						replacement[i] = attribute(attr, servletPath);
						// after is replaced, not appended, so a form with two routed actions
						// carries the inputs of the last one.
						after = hiddenInputs(abs);
					} else if (!abs.equals(value)) {
						replacement[i] = attribute(attr, abs);
					}
				} else if (attr.equals("href") || attr.equals("src") || attr.equals("background")) {
					String abs = resolve(value);
					String trimmed = value.trim().toLowerCase();
					if (link && attr.equals("href")) {
						// Decided from the original value, so a relative link is navigable and
						// gets a target when launchInSepWin is set.
						navigable = !trimmed.startsWith("#") && !trimmed.startsWith("javascript:");
						String full = (abs == null) ? value.trim() : abs;
						if (redirURL && isHttp(full)) {
							// Without a base a relative link is not http, so it is neither routed
							// nor changed.
							abs = route(full);
						}
					}
					if (abs != null) {
						replacement[i] = attribute(attr, abs);
					}
				}
			}
			// A form without an action would post to the portal page itself, so it gets the site
			// page's URL, routed or written as its action. Without a base nothing is added.
			if (form && !hasAction && origin != null) {
				String abs = origin + page;
				if (redirURL) {
					added = " " + attribute("action", servletPath);
					after = hiddenInputs(abs);
				} else {
					added = " " + attribute("action", abs);
				}
			}
			// A link without an href value leaves navigable false and gets no target.
			if (link && navigable && launchInSepWin) {
				if (target == -1) {
					added += " target=\"_blank\"";
				} else {
					replacement[target] = "target=\"_blank\"";
				}
			}

			StringBuffer sb = new StringBuffer();
			int last = 0;
			for (int i = 0; i < attrs.size(); i++) {
				if (replacement[i] != null) {
					Attribute a = (Attribute) attrs.get(i);
					sb.append(tag, last, a.start).append(replacement[i]);
					last = a.end;
				}
			}
			// Hidden inputs in after land right behind <form ...>, where the browser submits them
			// with the form.
			sb.append(tag, last, end).append(added).append(tag.substring(end)).append(after);
			return sb.toString();
		}
	}

	/** One attribute of a tag: where it is in the tag text, its lower-case name and decoded value. */
	private static class Attribute
	{
		final int start;
		final int end;
		final String name;
		final String value;

		Attribute(int start, int end, String name, String value)
		{
			this.start = start;
			this.end = end;
			this.name = name;
			this.value = value;
		}
	}

	/** Writes a script giving the browser the session's cookies for the site, when it can take them. */
	private static void writeCookieScript(BufferedWriter out, PortalSession session, String host, String baseDomain,
		String origin) throws IOException
	{
		// Nothing is written without a session, a known site base and the portal's host.
		if (session == null || origin == null || host == null || baseDomain == null) {
			return;
		}
		String siteHost = hostName(host);
		String portalHost = hostName(baseDomain);
		int last = siteHost.lastIndexOf('.');
		// Hosts without a dot, numeric IPv4 addresses and bracketed IPv6 addresses give no parent
		// domain.
		if (last <= 0 || siteHost.matches("[0-9.]+") || siteHost.startsWith("[")) {
			return;
		}
		String domain = siteHost.substring(siteHost.lastIndexOf('.', last - 1) + 1);
		if (!portalHost.equals(domain) && !portalHost.endsWith("." + domain)) {
			return;
		}
		Vector cookies;
		try {
			// The cookies are the ones PortalURL reports for the site root.
			cookies = new PortalURL(session, origin + "/").getCookies();
		}
		catch (MalformedURLException e) {
			return;
		}
		if (cookies.isEmpty()) {
			return;
		}
		out.write("<script type=\"text/javascript\">");
		for (int i = 0; i < cookies.size(); i++) {
			// Backslashes are escaped first so the later escapes are not doubled. '<' becomes \x3c
			// so the text cannot close the script element, and line breaks are removed because a
			// JavaScript string literal cannot hold them.
			String js = (cookies.get(i) + "; domain=." + domain + "; path=/").replace("\\", "\\\\")
				.replace("\"", "\\\"").replace("<", "\\x3c").replace("\r", "").replace("\n", "");
			out.write("document.cookie=\"" + js + "\";");
		}
		out.write("</script>");
	}

	/** Returns the lower-case host of "host[:port]". */
	private static String hostName(String hostPort)
	{
		// Removes only what follows the last ':' and only when the string does not end in ']'.
		// Example: "Portal.Example.com:8080" gives "portal.example.com", "[::1]" stays whole, and
		// "[::1]:8080" gives "[::1]".
		String h = hostPort.trim().toLowerCase();
		int colon = h.lastIndexOf(':');
		return (colon > 0 && !h.endsWith("]")) ? h.substring(0, colon) : h;
	}

	/** Returns the charset to read the page in: the given one, ISO-8859-1 when null or unknown. */
	private static Charset charset(String encoding)
	{
		if (encoding != null) {
			// Accepts header-style values: quotes are removed and anything after ';' is dropped.
			// Example: "'UTF-8'; x" gives UTF-8.
			String name = encoding.trim().replace("\"", "").replace("'", "");
			int cut = name.indexOf(';');
			name = (cut == -1) ? name : name.substring(0, cut).trim();
			try {
				if (Charset.isSupported(name)) {
					return Charset.forName(name);
				}
			}
			catch (IllegalArgumentException e) {
				// an illegal name: use the default
			}
		}
		return Charset.forName("ISO-8859-1");
	}

	/**
	 * After "&lt;!" copies a comment (&lt;!-- ... --&gt;) to out and returns true; otherwise pushes
	 * the characters back and returns false.
	 */
	private static boolean copyComment(PushbackReader r, BufferedWriter out) throws IOException
	{
		// b is read only after a '-'. "<!D" unreads one character and "<!-x" unreads two, in
		// reverse order, so they are read again in their original order.
		int a = r.read();
		int b = (a == '-') ? r.read() : -1;
		if (a != '-' || b != '-') {
			if (b != -1) {
				r.unread(b);
			}
			if (a != -1) {
				r.unread(a);
			}
			return false;
		}
		// Copied unchanged through "-->", so tags inside a comment are never rewritten.
		out.write("<!--");
		copyRaw(r, out, "-->");
		return true;
	}

	/** Reads the rest of a tag up to its '>' (outside quoted attribute values). */
	private static String readTag(PushbackReader r, StringBuffer tag) throws IOException
	{
		// A quote opens a value only right after '=', spaces allowed in between. So the '>' in
		// href="a>b" does not end the tag, while the apostrophe in title=x'y opens nothing.
		char quote = 0;
		char previous = tag.charAt(tag.length() - 1);
		int c;
		while ((c = r.read()) != -1) {
			tag.append((char) c);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
					previous = (char) c;
				}
				continue;
			}
			if (c == '>') {
				break;
			}
			if ((c == '"' || c == '\'') && previous == '=') {
				quote = (char) c;
			}
			if (!Character.isWhitespace((char) c)) {
				previous = (char) c;
			}
		}
		return tag.toString();
	}

	/** Copies characters unchanged up to and including <code>end</code> (compared without case). */
	private static void copyRaw(PushbackReader r, BufferedWriter out, String end) throws IOException
	{
		// Keeps the last end.length() characters in lower case and stops once they equal end.
		// Example: "</SCRIPT" matches "</script". At end of input everything read has been copied.
		StringBuffer window = new StringBuffer();
		int c;
		while ((c = r.read()) != -1) {
			out.write(c);
			window.append(Character.toLowerCase((char) c));
			if (window.length() > end.length()) {
				window.deleteCharAt(0);
			}
			if (window.toString().equals(end)) {
				return;
			}
		}
	}

	/** Writes a hidden input. */
	private static void hidden(StringBuffer sb, String name, String value)
	{
		sb.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
			.append(escape(value)).append("\">");
	}

	/** Returns name="value" with the value escaped. */
	private static String attribute(String name, String value)
	{
		return name + "=\"" + escape(value) + "\"";
	}

	/** Escapes '&amp;' and '"' for a double-quoted attribute value. */
	private static String escape(String value)
	{
		// '&' is replaced first so the '&' of &quot; is not escaped again.
		return value.replace("&", "&amp;").replace("\"", "&quot;");
	}

	/** Decodes the entity references of an attribute value. */
	private static String decode(String value)
	{
		// Example: "a.jsp?x=1&amp;y=&#50;" gives "a.jsp?x=1&y=2", while "&nbsp;" and a lone "&"
		// are kept.
		if (value.indexOf('&') == -1) {
			return value;
		}
		Matcher m = ENTITY.matcher(value);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String s;
			if (e.startsWith("#x") || e.startsWith("#X")) {
				// Digits beyond int range make parseInt throw NumberFormatException, and a code
				// point above Unicode's range makes toChars throw IllegalArgumentException;
				// neither is caught here.
				s = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
			} else if (e.startsWith("#")) {
				s = new String(Character.toChars(Integer.parseInt(e.substring(1))));
			} else {
				s = e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">" : e.equals("quot") ? "\"" : "'";
			}
			// quoteReplacement keeps a decoded '$' or '\' literal in the output.
			m.appendReplacement(sb, Matcher.quoteReplacement(s));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** Returns whether a URL is http or https. */
	private static boolean isHttp(String url)
	{
		String u = url.toLowerCase();
		return u.startsWith("http://") || u.startsWith("https://");
	}

	/** Returns the path without its query and fragment. */
	private static String stripQuery(String path)
	{
		int q = path.indexOf('?');
		int f = path.indexOf('#');
		// cut is the earlier of '?' and '#'. Example: "/a/b?x#y" gives "/a/b".
		int cut = (q == -1) ? f : (f == -1) ? q : Math.min(q, f);
		return (cut == -1) ? path : path.substring(0, cut);
	}

	/** Resolves the "." and ".." segments of an absolute path (query and fragment kept). */
	private static String normalize(String p)
	{
		// tail holds the query and fragment, which are put back unchanged.
		String path = stripQuery(p);
		String tail = p.substring(path.length());
		if (path.indexOf("/.") == -1) {
			return p;
		}
		String[] segments = path.split("/", -1);
		LinkedList out = new LinkedList();
		// Starts at 1 because an absolute path splits to an empty first segment. The -1 limit
		// keeps a trailing empty segment, so "/a/./" keeps its final '/'.
		for (int i = 1; i < segments.length; i++) {
			String s = segments[i];
			boolean last = i == segments.length - 1;
			if (s.equals(".") || s.equals("..")) {
				// ".." at the root is dropped, so "/../x" gives "/x". A final "." or ".." leaves a
				// trailing '/', so "/a/b/.." gives "/a/".
				if (s.equals("..") && !out.isEmpty()) {
					out.removeLast();
				}
				if (last) {
					out.add("");
				}
			} else {
				out.add(s);
			}
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < out.size(); i++) {
			sb.append('/').append(out.get(i));
		}
		// A path reduced to no segments gives "/".
		return ((sb.length() == 0) ? "/" : sb.toString()) + tail;
	}
}
