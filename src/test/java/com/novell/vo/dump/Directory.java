/*
 * Starts an in-memory LDAP server rooted at o=example, loads base.ldif into it, and writes a
 * properties file naming its port, the administrator bind and the portal DN so the dump tool can
 * reach it with -p. Tests either call dump, which adds that -p option, or run, which drives
 * SimplCon.main inside the test's JVM and returns everything it printed. installPortal is meant to
 * follow construction, and close shuts the server down and removes the properties file.
 */
package com.novell.vo.dump;

import com.novell.vo.authentication.PortalConnection;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFChangeRecord;
import com.unboundid.ldif.LDIFReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Test helper: the directory stand-in of stubs/directory (UnboundID's in-memory server with the
 * standard schema and base.ldif), started on a free port, with a properties file for the dump tool
 * pointing at it. {@link #installPortal()} does what {@code stubs/directory/start portal} does.
 */
class Directory implements AutoCloseable
{
	static final String PORTAL = "cn=Portal,ou=Portal,o=example";
	/**
	 * A relative path, resolved against the working directory, so the tests must run from the
	 * project root.
	 */
	static final File STUBS = new File("stubs/directory");

	final InMemoryDirectoryServer server;
	final File properties;

	Directory(File dir) throws Exception
	{
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=example");
		// The administrator bind that the properties file and connect() repeat; changing it means
		// changing all three places.
		cfg.addAdditionalBindCredentials("cn=admin,o=example", "secret");
		// With the standard schema the server checks entries against it, so the portal object
		// classes stay unknown until the tool's -x adds them.
		cfg.setSchema(Schema.getDefaultStandardSchema());
		server = new InMemoryDirectoryServer(cfg);
		// The true argument clears any existing entries before the import.
		server.importFromLDIF(true, new File(STUBS, "base.ldif"));
		// The port is only known once the server listens, and the file name and properties below
		// read it.
		server.startListening();
		// The port in the name keeps several directories opened in one temp folder from
		// overwriting each other's file.
		properties = new File(dir, "directory-" + server.getListenPort() + ".properties");
		Properties p = new Properties();
		p.setProperty("Server", "localhost:" + server.getListenPort());
		p.setProperty("User", "cn=admin,o=example");
		p.setProperty("Password", "secret");
		p.setProperty("Portal", PORTAL);
		try (FileOutputStream out = new FileOutputStream(properties)) {
			p.store(out, null);
		}
	}

	/** Extends the schema with the dump tool's -x and adds the sample portal of portal.ldif. */
	Directory installPortal() throws Exception
	{
		// The schema comes first, because the entries of portal.ldif use object classes that only
		// -x defines.
		dump("-x");
		try (LDAPConnection c = server.getConnection();
			LDIFReader r = new LDIFReader(new File(STUBS, "portal.ldif"))) {
			LDIFChangeRecord rec;
			// With true, records that have no changetype are read as adds, so plain entries are
			// added as they are.
			while ((rec = r.readChangeRecord(true)) != null)
				rec.processChange(c);
		}
		return this;
	}

	/** A logged-in connection to this directory as its administrator. */
	PortalConnection connect() throws Exception
	{
		PortalConnection pc = new PortalConnection("localhost:" + server.getListenPort(), "cn=admin,o=example", "secret");
		pc.login();
		return pc;
	}

	/** Runs the dump tool with these arguments and -p this directory's properties; returns its output. */
	String dump(String... args) throws Exception
	{
		String[] all = new String[args.length + 2];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "-p";
		all[args.length + 1] = properties.getPath();
		return run(all);
	}

	/**
	 * Runs SimplCon.main as the command line does and returns what it printed. Each run starts as a
	 * new process would: the object types DumpPortal caches for the life of the class are dropped.
	 */
	static String run(String... args) throws Exception
	{
		// The cache is static, so without clearing it one run would reuse object types read from
		// an earlier directory.
		Field cache = DumpPortal.class.getDeclaredField("m_htObjectTypes");
		cache.setAccessible(true);
		cache.set(null, null);
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes sure every line printed during the run reaches the buffer.
		System.setOut(new PrintStream(buf, true));
		try {
			// Logging is reset to the console for each run, whatever an earlier run's -l chose.
			DumpLog.init(DumpLog.LOG_OUT);
			SimplCon.main(args);
		} finally {
			// Restored in finally so a failing run cannot leave System.out pointing at the buffer.
			System.setOut(old);
		}
		String out = buf.toString();
		// Echoed so the tool's output still shows in the test log.
		System.out.print(out);
		return out;
	}

	@Override
	public void close()
	{
		// The true argument also closes connections that are still open.
		server.shutDown(true);
		properties.delete();
	}
}
