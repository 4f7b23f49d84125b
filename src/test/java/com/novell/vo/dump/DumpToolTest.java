package com.novell.vo.dump;

import static com.novell.vo.dump.Directory.PORTAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.configManager.CommunityConfig;
import com.novell.vo.configManager.ConfigManager;
import com.novell.vo.configManager.Inheritance;
import com.novell.vo.configManager.ConfigSettings;
import com.novell.vo.configManager.ObjectConfig;
import com.novell.vo.configManager.ObjectConfigRecord;
import com.novell.vo.configManager.PCO;
import com.novell.vo.configManager.Scheme;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The dump tool's jobs, run as the command line runs them, against the directory stand-in loaded
 * with the sample portal.
 */
class DumpToolTest
{
	@TempDir
	static File tmp;
	static Directory dir;
	static File archive;
	static String readLog;

	@BeforeAll
	static void readSamplePortal() throws Exception
	{
		dir = new Directory(tmp).installPortal();
		archive = new File(tmp, "portal.zip");
		readLog = dir.dump("-r", PORTAL, "-f", archive.getPath(), "+rw", "+ss");
	}

	@AfterAll
	static void stop()
	{
		dir.close();
	}

	@Test
	void readWritesEveryObjectOfThePortal() throws Exception
	{
		for (String kind : new String[] {"gadgets", "users, groups, and containers", "portal groups",
				"dynamic groups", "pages", "themes", "page sets", "communities", "modules", "records"})
			assertTrue(Pattern.compile("Total number of " + kind + ": [1-9]").matcher(readLog).find(), kind);
		assertFalse(readLog.contains("Exception"), readLog);
		Map<String, byte[]> entries = entries(archive);
		for (String name : new String[] {"P0.portal", "P0-G0.gadget", "P0-G1.gadget", "P0-PAGE0.page",
				"P0-THEME0.theme", "P0-PAGESET0.pageset", "P0-COMMUNITY0.community", "P0-MODULE0.module",
				"P0-PG0.pgroup", "P0-DG0.dgroup"})
			assertNotNull(entries.get(name), name);
	}

	@Test
	void readOfAnObjectThatIsNoPortalOrMissingSaysSo() throws Exception
	{
		File out = new File(tmp, "none.zip");
		assertTrue(dir.dump("-r", "ou=Users,o=example", "-f", out.getPath()).contains("is not a portal object."));
		assertTrue(dir.dump("-r", "cn=Nothing,o=example", "-f", out.getPath()).contains("not found."));
		assertFalse(out.exists());
	}

	@Test
	void viewWritesTheReportWithDecodedObjectSettings() throws Exception
	{
		File report = new File("npsdump.xml");
		report.delete();
		String log = Directory.run("-v", "-f", archive.getPath());
		assertFalse(log.contains("Exception"), log);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(report);
		String xml = new String(Files.readAllBytes(report.toPath()), "UTF-8");
		report.delete();
		assertEquals("PortalReport", doc.getDocumentElement().getTagName());
		for (String tag : new String[] {"Gadget", "Page", "Theme", "PageSet", "Community", "Module",
				"PortalGroup", "DynamicGroup", "Scheme", "GadgetAssignment"})
			assertTrue(doc.getElementsByTagName(tag).getLength() > 0, tag);
		for (String name : new String[] {"URLLIST.0.URL", "SECTIONS.0", "LINK.0.HREF", "LINK.1.LINKPARAM"})
			assertTrue(xml.contains("<Name><![CDATA[" + name), name);
		assertTrue(xml.contains("http://localhost:8000/index.html"));
	}

	@Test
	void writeRestoresThePortalInAFreshDirectory() throws Exception
	{
		try (Directory fresh = new Directory(tmp)) {
			fresh.dump("-x");
			String log = fresh.dump("-w", "newPassword", "-f", archive.getPath(), "+rw", "+ss");
			assertFalse(log.contains("Exception"), log);
			File again = new File(tmp, "again.zip");
			fresh.dump("-r", PORTAL, "-f", again.getPath(), "+rw", "+ss");
			assertEquals(objects(archive), objects(again));
		}
	}

	@Test
	void writeOntoTheSourceDirectoryUpdatesInPlace() throws Exception
	{
		String log = dir.dump("-w", "portal-pw", "-f", archive.getPath(), "+rw", "+ss");
		assertTrue(log.contains("Updating page object"), log);
		assertFalse(log.contains("Exception"), log);
		File again = new File(tmp, "updated.zip");
		dir.dump("-r", PORTAL, "-f", again.getPath(), "+rw", "+ss");
		assertEquals(objects(archive), objects(again));
	}

	@Test
	void setPasswordChangesThePortalsPassword() throws Exception
	{
		try (Directory other = new Directory(tmp).installPortal()) {
			other.dump("-sp", PORTAL, "-pwd", "newPassword");
			try (LDAPConnection c = other.server.getConnection()) {
				c.bind(PORTAL, "newPassword");
				assertThrows(LDAPException.class, () -> c.bind(PORTAL, "portal-pw"));
			}
		}
	}

	@Test
	void migrateCommunitiesCreatesThemUnderTheNewContainer() throws Exception
	{
		try (Directory other = new Directory(tmp).installPortal()) {
			PortalConnection pc = new PortalConnection("localhost:" + other.server.getListenPort(),
					"cn=admin,o=example", "secret");
			pc.login();
			DumpPortal portal = new DumpPortal(pc, PORTAL, 0);
			// The portal's community container moves; the portal runs with its new configuration.
			other.server.add("dn: ou=Moved,o=example", "objectClass: organizationalUnit", "ou: Moved");
			pc.writeStringAttribute(PORTAL, "bhCommunityContainer", "ou=Moved,o=example");
			ConfigManager.init(new PCO(pc, PORTAL));
			portal.migrateCommunities(pc, PORTAL, "ou=Communities,ou=Portal,o=example", "ou=Moved,o=example");
			String dn = "cn=SampleCommunity,ou=Moved,o=example";
			assertEquals("bhCommunity", pc.getObjectType(dn));
			ObjectConfig oc = new ObjectConfig(null, dn, "bhConfig");
			oc.read(pc);
			ConfigSettings cs = new ConfigSettings((ObjectConfigRecord) oc.getRecords(0).get(0));
			cs.readSettings();
			assertEquals("Sample Community", cs.getSingleSetting("CmName"));
			// The community's new page, listed last in its GUID list, holds its scheme and assignments.
			Vector pages = new CommunityConfig(pc, dn).getGUIDList();
			ObjectConfig page = new ObjectConfig(null, "cn=" + pages.lastElement() + ",ou=Moved,o=example", "bhConfig");
			page.read(pc);
			Inheritance inh = new Inheritance();
			inh.readAll(null, null, page, true, true, true);
			Scheme scheme = (Scheme) inh.getObjectSchemes().get(0);
			assertEquals("Sample Community", scheme.getSettings().getSingleSetting("Name"));
			assertEquals(8, scheme.getGadgetAssignments().size());
			pc.logout();
		}
	}

	/** Every entry of an archive by name. */
	static Map<String, byte[]> entries(File zip) throws Exception
	{
		Map<String, byte[]> m = new TreeMap<>();
		try (ZipFile zf = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
				ZipEntry ze = e.nextElement();
				try (InputStream in = zf.getInputStream(ze)) {
					byte[] b = new byte[(int) ze.getSize()];
					int off = 0;
					for (int n; off < b.length && (n = in.read(b, off, b.length - off)) > 0;)
						off += n;
					m.put(ze.getName(), b);
				}
			}
		}
		return m;
	}

	/**
	 * The objects of an archive compared by content: each entry (users named by their DN instead of
	 * their number), properties without the creation time.
	 */
	static Map<String, String> objects(File zip) throws Exception
	{
		Map<String, byte[]> raw = entries(zip);
		Map<String, String> users = new TreeMap<>();
		for (Map.Entry<String, byte[]> e : raw.entrySet()) {
			Matcher m = Pattern.compile("(P0-U\\d+)\\.user").matcher(e.getKey());
			if (m.matches())
				users.put(m.group(1), props(e.getValue()).getProperty("Object"));
		}
		Map<String, String> out = new TreeMap<>();
		for (Map.Entry<String, byte[]> e : raw.entrySet()) {
			String name = e.getKey();
			Matcher m = Pattern.compile("(P0-U\\d+)([.-].*)").matcher(name);
			if (m.matches())
				name = users.get(m.group(1)) + m.group(2);
			if (name.endsWith("Data")) {
				out.put(name, new String(e.getValue(), "UTF-8"));
			} else {
				Properties p = props(e.getValue());
				p.remove("CreateTime");
				out.put(name, new TreeMap<>(p).toString());
			}
		}
		return out;
	}

	static Properties props(byte[] b) throws Exception
	{
		Properties p = new Properties();
		p.load(new java.io.ByteArrayInputStream(b));
		return p;
	}
}
