/*
 * Checks how the dump tool treats its command line, through Directory.run, which captures
 * SimplCon's console output. The first three tests need no server: a bad argument must print both
 * a specific message and the usage text, a missing properties file is written as a blank template,
 * and "-l file,out" must send the same messages to the console and to DumpLog's file. The last
 * test runs -x twice against a running Directory and then checks PortalConnection.getObjectType on
 * a present and an absent DN.
 */
package com.novell.vo.dump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;
import com.unboundid.ldap.sdk.schema.Schema;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dump tool's command line rules, and -x against the directory stand-in. */
class DumpCommandLineTest
{
	@TempDir
	File tmp;

	@Test
	void helpAndBadArgumentsPrintTheUsage() throws Exception
	{
		assertTrue(Directory.run("-?").contains("Usage:"));
		assertTrue(Directory.run("-h").contains("Usage:"));
		String out = Directory.run("bogus");
		assertTrue(out.contains("Invalid argument: [bogus]") && out.contains("Usage:"), out);
		out = Directory.run("-v", "-x");
		assertTrue(out.contains("Another mode has already been specified.") && out.contains("Usage:"), out);
		// -r takes the object name next, so an option in that place draws the order message rather
		// than a missing-parameter one.
		out = Directory.run("-r", "-f", "x.zip");
		assertTrue(out.contains("Check the order of parameters") && out.contains("Usage:"), out);
		out = Directory.run("-r");
		assertTrue(out.contains("Missing parameter: [portalObjectName]") && out.contains("Usage:"), out);
	}

	@Test
	void withoutAnyPropertiesATemplateIsWrittenAndTheMissingSettingNamed() throws Exception
	{
		// The file does not exist yet in the fresh temp folder; the tool writes the template
		// itself.
		File props = new File(tmp, "NPSDump.properties");
		String out = Directory.run("-x", "-p", props.getPath());
		assertTrue(out.contains("You must specify a server name in [" + props.getPath() + "]"), out);
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(props)) {
			p.load(in);
		}
		// Each setting is present in the template with an empty value.
		assertEquals("", p.getProperty("Server"));
		assertEquals("", p.getProperty("User"));
		assertEquals("", p.getProperty("Password"));
	}

	@Test
	void logToFileAndConsole() throws Exception
	{
		// The path comes from DumpLog's static field, so the finally block can delete the same
		// file.
		File log = new File(DumpLog.m_sLogFile);
		try {
			// The archive does not exist; the test only needs the view's opening message to be
			// logged.
			String out = Directory.run("-l", "file,out", "-v", "-f", new File(tmp, "missing.zip").getPath());
			DumpLog.close();
			assertTrue(out.contains("View portal report:"), out);
			String file = new String(Files.readAllBytes(log.toPath()), "UTF-8");
			assertTrue(file.contains("SimplCon: View portal report:"), file);
		} finally {
			// DumpLog's state is static, so console logging is restored for the tests that follow.
			DumpLog.init(DumpLog.LOG_OUT);
			log.delete();
		}
	}

	@Test
	void extendSchemaTwiceAndMissingObjectsThrow() throws Exception
	{
		try (Directory dir = new Directory(tmp)) {
			// Before -x the server's schema has no portal classes.
			assertTrue(dir.server.getSchema().getObjectClass("bhPortal") == null);
			assertTrue(dir.dump("-x").contains("Finished extending portal schema."));
			Schema first = dir.server.getSchema();
			assertTrue(first.getObjectClass("bhPortal") != null && first.getObjectClass("bhConfig") != null);
			String out = dir.dump("-x");
			assertTrue(out.contains("Finished extending portal schema.") && !out.contains("Exception"), out);
			// An unchanged schema entry shows that the second -x added nothing and raised no
			// error.
			assertEquals(first.getSchemaEntry(), dir.server.getSchema().getSchemaEntry());

			PortalConnection pc = dir.connect();
			assertEquals("inetOrgPerson", pc.getObjectType("cn=alice,ou=Users,o=example"));
			try {
				// An absent DN must raise PortalDirectoryException; the empty catch is the passing
				// path.
				pc.getObjectType("cn=nobody,o=example");
				throw new AssertionError("a missing object must throw");
			} catch (PortalDirectoryException expected) {
			} finally {
				// Logging out in finally runs whether the lookup threw or the AssertionError did.
				pc.logout();
			}
		}
	}
}
