/*
 * Brings up a directory loaded from the stub LDIF files, then the page server, then the portal.
 * The portal needs the portal connection logged in, the schema extended and the portal entries
 * written before it starts. configure edits a gadget's stored settings and restarts the portal on
 * a new port, so browser must be called after it. The page server counts requests in hits and
 * records the latest in last, both read by the tests. close stops the three in reverse order.
 */
package com.novell.vo.portal;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.configManager.ObjectConfig;
import com.novell.vo.configManager.ObjectConfigRecord;
import com.novell.vo.configManager.ConfigSettings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFChangeRecord;
import com.unboundid.ldif.LDIFReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Test helper: the directory stand-in with the sample portal, the portal start in Jetty on a free
 * port, and a page server made here (com.sun.net.httpserver) standing in for the outside web sites.
 * Pages are put in {@link #pages}; {@code /secret/...} answers a Basic challenge unless the
 * request carries {@link #basic}; {@code /echo} shows the method and the query or body it got.
 */
class PortalFixture implements AutoCloseable
{
	static final String PORTAL = "cn=Portal,ou=Portal,o=example";

	final InMemoryDirectoryServer directory;
	final HttpServer web;
	final PortalConnection pc;
	Server portal;
	final Map<String, String> pages = new HashMap<String, String>();
	/**
	 * Counts every request the page server answers, 401 and 404 replies included.
	 */
	int hits;
	/** The method, path, query and body of the page server's last request. */
	String last;
	/** The user:password the page server's /secret/ pages take. */
	String basic = "user:pw";

	PortalFixture() throws Exception
	{
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=example");
		cfg.addAdditionalBindCredentials("cn=admin,o=example", "secret");
		cfg.setSchema(Schema.getDefaultStandardSchema());
		directory = new InMemoryDirectoryServer(cfg);
		// base.ldif is imported, clearing the directory first, before it listens; the connection
		// then extends the schema, and only after that are portal.ldif's change records applied.
		directory.importFromLDIF(true, new File("stubs/directory/base.ldif"));
		directory.startListening();
		pc = new PortalConnection("localhost:" + directory.getListenPort(), "cn=admin,o=example", "secret");
		pc.login();
		pc.extendSchema();
		try (LDAPConnection c = directory.getConnection();
			LDIFReader r = new LDIFReader(new File("stubs/directory/portal.ldif"))) {
			LDIFChangeRecord rec;
			while ((rec = r.readChangeRecord(true)) != null)
				rec.processChange(c);
		}
		// Port 0 asks for a free port; site reads the one actually bound.
		web = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		web.createContext("/", this::serve);
		web.start();
		// Port 0 here too; browser reads the bound port from the portal's first connector.
		portal = PortalServlet.start(new PortalServlet(pc, PORTAL), 0);
	}

	private void serve(HttpExchange ex) throws java.io.IOException
	{
		hits++;
		String path = ex.getRequestURI().getPath();
		byte[] in = read(ex.getRequestBody());
		// last is set for every request, before the reply is chosen, so /echo can print it; the
		// raw query is null when there is none.
		last = ex.getRequestMethod() + " " + path + " " + ex.getRequestURI().getRawQuery() + " " + new String(in, "UTF-8");
		String body = pages.get(path);
		int status = 200;
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// The expected header is Basic followed by the base64 of basic; a missing or different
		// header gives 401 with a challenge, even for a /secret/ path with no page.
		if (path.startsWith("/secret/") && !("Basic " + Base64.getEncoder().encodeToString(basic.getBytes())).equals(auth)) {
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
			status = 401;
			body = "denied";
		} else if (path.equals("/echo")) {
			body = "<html><body><p>" + last + "</p></body></html>";
		} else if (body == null) {
			status = 404;
			body = "missing";
		}
		// .txt paths get text/plain and all others text/html, whatever the status.
		ex.getResponseHeaders().add("Content-Type", path.endsWith(".txt") ? "text/plain" : "text/html");
		byte[] b = body.getBytes("UTF-8");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	/** The address of a page of the page server. */
	String site(String path)
	{
		return "http://localhost:" + web.getAddress().getPort() + path;
	}

	/**
	 * Changes a gadget object's settings record in the directory, as an administrator would, and
	 * starts the portal again so that it reads them.
	 */
	void configure(String gadgetDN, Consumer<ConfigSettings> change) throws Exception
	{
		// Reads the gadget's bhConfig records; the first record that getRecords(3) returns is the
		// one edited and written back.
		ObjectConfig oc = new ObjectConfig(null, gadgetDN, "bhConfig");
		oc.read(pc);
		ObjectConfigRecord r = (ObjectConfigRecord) oc.getRecords(3).get(0);
		ConfigSettings cs = new ConfigSettings(r);
		cs.readSettings();
		change.accept(cs);
		// The edited settings go back into that same record before the records are written to the
		// directory.
		r.setRecordData(cs.getRecordData());
		oc.writePortalRecords(pc);
		// The running portal is stopped and a new one started so the settings are read again; the
		// new one has its own port.
		portal.stop();
		portal = PortalServlet.start(new PortalServlet(pc, PORTAL), 0);
	}

	/** A new browser session against the portal. */
	Browser browser()
	{
		return new Browser("http://localhost:" + ((ServerConnector) portal.getConnectors()[0]).getLocalPort());
	}

	static byte[] read(InputStream in) throws java.io.IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// Copies in 4096-byte chunks until read reports no more bytes.
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	@Override
	public void close() throws Exception
	{
		portal.stop();
		web.stop(0);
		directory.shutDown(true);
	}

	/** A browser: keeps the session cookie, does not follow redirects. */
	static class Browser
	{
		final String base;
		/**
		 * Only the first name=value part of the latest Set-Cookie header is kept and sent back,
		 * enough to keep one session.
		 */
		String cookie;
		/**
		 * status, location and contentType always describe the latest response only.
		 */
		int status;
		String location;
		String contentType;

		Browser(String base)
		{
			this.base = base;
		}

		/** GETs /portal with these parameters (name, value, name, value, ...). */
		String get(String... params) throws Exception
		{
			return send("GET", params);
		}

		/** POSTs these parameters to /portal. */
		String post(String... params) throws Exception
		{
			return send("POST", params);
		}

		private String send(String method, String... params) throws Exception
		{
			StringBuilder q = new StringBuilder();
			// Pairs become name=value joined by &, each side URL-encoded as UTF-8, so a space
			// becomes +; an odd count fails on the missing value.
			for (int i = 0; i < params.length; i += 2)
				q.append(i == 0 ? "" : "&").append(URLEncoder.encode(params[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(params[i + 1], "UTF-8"));
			// A GET carries the query on the /portal URL, with no ? when there are no pairs; a
			// POST sends it as a form body instead.
			HttpURLConnection c = (HttpURLConnection) new URL(base + "/portal"
					+ (method.equals("GET") && q.length() > 0 ? "?" + q : "")).openConnection();
			// Redirects aren't followed, so a check can read Location itself.
			c.setInstanceFollowRedirects(false);
			c.setRequestMethod(method);
			if (cookie != null)
				c.setRequestProperty("Cookie", cookie);
			if (method.equals("POST")) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = c.getOutputStream()) {
					out.write(q.toString().getBytes("UTF-8"));
				}
			}
			status = c.getResponseCode();
			location = c.getHeaderField("Location");
			contentType = c.getContentType();
			String set = c.getHeaderField("Set-Cookie");
			if (set != null)
				cookie = set.split(";")[0];
			// From 400 up the body comes from the error stream, which may be null; either way no
			// body reads as an empty string.
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			return in == null ? "" : new String(read(in), "UTF-8");
		}
	}
}
