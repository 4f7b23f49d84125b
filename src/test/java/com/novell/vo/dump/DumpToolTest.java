/*
 * Tests the dump tool's read (-r), view (-v), write (-w) and set-password (-sp) jobs, and
 * DumpPortal's community migration, against a directory loaded with the sample portal.
 * readSamplePortal dumps that portal once into portal.zip, and most tests either inspect that
 * archive or feed it, or an edited copy, back to the tool. entries loads a zip into a name-sorted
 * map, edited overlays changed entries and writes a new zip, and objects turns an archive into
 * comparable text, so a write followed by a read can be checked for equality. The write tests
 * update the shared directory in place, while the set-password and migration tests start a
 * Directory of their own.
 */
package com.novell.vo.dump;

import static com.novell.vo.dump.Directory.PORTAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.configManager.CommunityConfig;
import com.novell.vo.configManager.ConfigData;
import com.novell.vo.configManager.ConfigManager;
import com.novell.vo.configManager.GadgetAssignment;
import com.novell.vo.configManager.Inheritance;
import com.novell.vo.configManager.ConfigSettings;
import com.novell.vo.configManager.ObjectConfig;
import com.novell.vo.configManager.ObjectConfigRecord;
import com.novell.vo.configManager.PCO;
import com.novell.vo.configManager.Scheme;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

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
	/**
	 * Static, so one folder is shared by every test of the class and removed after the last one.
	 */
	@TempDir
	static File tmp;
	static Directory dir;
	static File archive;
	/**
	 * The read's output, kept so that readWritesEveryObjectOfThePortal can check the counts it
	 * reports.
	 */
	static String readLog;

	@BeforeAll
	static void readSamplePortal() throws Exception
	{
		dir = new Directory(tmp).installPortal();
		archive = new File(tmp, "portal.zip");
		// Every read and write here passes the same +rw and +ss, so the archives compared later
		// were made the same way.
		readLog = dir.dump("-r", PORTAL, "-f", archive.getPath(), "+rw", "+ss");
	}

	@AfterAll
	static void stop()
	{
		// Only the shared directory needs stopping here; each test closes the directories it
		// starts.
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
		// Neither failure may leave an archive behind.
		assertFalse(out.exists());
	}

	@Test
	void viewWritesTheReportWithDecodedObjectSettings() throws Exception
	{
		// The report is written as npsdump.xml in the working directory; deleting it first keeps a
		// leftover report from passing the test.
		File report = new File("npsdump.xml");
		report.delete();
		String log = Directory.run("-v", "-f", archive.getPath());
		assertFalse(log.contains("Exception"), log);
		// Parsing the file proves the report is well-formed XML.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(report);
		String xml = new String(Files.readAllBytes(report.toPath()), "UTF-8");
		report.delete();
		assertEquals("PortalReport", doc.getDocumentElement().getTagName());
		for (String tag : new String[] {"Gadget", "Page", "Theme", "PageSet", "Community", "Module",
				"PortalGroup", "DynamicGroup", "Scheme", "GadgetAssignment"})
			assertTrue(doc.getElementsByTagName(tag).getLength() > 0, tag);
		// Only the start of each CDATA name is matched; names like URLLIST.0.URL show list and
		// table settings written as dotted, numbered entries.
		for (String name : new String[] {"URLLIST.0.URL", "SECTIONS.0", "LINK.0.HREF", "LINK.1.LINKPARAM"})
			assertTrue(xml.contains("<Name><![CDATA[" + name), name);
		assertTrue(xml.contains("http://localhost:8000/index.html"));
	}

	@Test
	void viewMasksTheHostPasswordAndWritesLinkValuesOfEveryType() throws Exception
	{
		Map<String, byte[]> e = entries(archive);
		Properties group = props(e.get("P0-PG0.pgroup"));
		// bindname is percent-encoded, so %2C must come out as the comma in the HostUserName
		// checked below, while the X-BINDPW value must be masked.
		group.setProperty("Query", "ldaps://ldap.example.com:636/ou=Users,o=example??sub?(ou=Sales)"
				+ "?bindname=cn=reader%2Co=example,X-BINDPW=group-secret");
		// Serialized with Java serialization and hex-encoded, this table replaces the value of the
		// page's type 7 LINK setting.
		Hashtable<String, Object> link = new Hashtable<>();
		link.put("HREF", "http://localhost:8000/index.html");
		link.put("WIDTH", 300);
		link.put("HIDELINK", Boolean.TRUE);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(link);
		}
		StringBuilder hex = new StringBuilder();
		// Two upper-case digits per byte; %X prints bytes unsigned, so the byte -84 becomes "AC".
		for (byte b : bytes.toByteArray())
			hex.append(String.format("%02X", b));
		Map<String, byte[]> changes = new HashMap<>();
		changes.put("P0-PG0.pgroup", bytes(group));
		// The page assigns a links gadget that is not in the archive, so its links are written as
		// decoded tables.
		changes.put("P0-PAGE0-RO-REC3.recordData", text(e, "P0-PAGE0-RO-REC3.recordData")
				.replace("cn=ShortcutGadget,", "cn=Links,").getBytes("UTF-8"));
		changes.put("P0-PAGE0-RO-REC4.recordData", text(e, "P0-PAGE0-RO-REC4.recordData")
				.replaceFirst("(<NAME>LINK</NAME><TYPE>7</TYPE><VALUE>)[0-9A-F]+", "$1" + hex).getBytes("UTF-8"));
		File report = new File("npsdump.xml");
		Directory.run("-v", "-f", edited("report.zip", changes).getPath());
		String xml = new String(Files.readAllBytes(report.toPath()), "UTF-8");
		report.delete();
		assertFalse(xml.contains("group-secret"));
		assertTrue(xml.contains("X-BINDPW=********"));
		assertTrue(xml.contains("<HostUserName><![CDATA[cn=reader,o=example]]></HostUserName>"));
		assertTrue(xml.contains("<WIDTH><![CDATA[300]]></WIDTH>") && xml.contains("<HIDELINK><![CDATA[true]]></HIDELINK>"));
		// The closing tag at the very end shows that the report was completely written.
		assertTrue(xml.endsWith("</PortalReport>"));
	}

	@Test
	void writeRestoresThePortalInAFreshDirectory() throws Exception
	{
		try (Directory fresh = new Directory(tmp)) {
			// A new directory lacks the portal classes, so -x must come before -w.
			fresh.dump("-x");
			String log = fresh.dump("-w", "newPassword", "-f", archive.getPath(), "+rw", "+ss");
			assertFalse(log.contains("Exception"), log);
			File again = new File(tmp, "again.zip");
			fresh.dump("-r", PORTAL, "-f", again.getPath(), "+rw", "+ss");
			// Compared by content, since user entries are numbered and creation times differ
			// between dumps.
			assertEquals(objects(archive), objects(again));
		}
	}

	@Test
	void writeOntoTheSourceDirectoryUpdatesInPlace() throws Exception
	{
		String log = dir.dump("-w", "portal-pw", "-f", archive.getPath(), "+rw", "+ss");
		// The portal already exists here, so the write reports updates rather than creations.
		assertTrue(log.contains("Updating page object"), log);
		assertFalse(log.contains("Exception"), log);
		File again = new File(tmp, "updated.zip");
		dir.dump("-r", PORTAL, "-f", again.getPath(), "+rw", "+ss");
		assertEquals(objects(archive), objects(again));
	}

	@Test
	void writeOfADynamicGroupDumpedWithoutGUIDKeepsTheDirectorysGUID() throws Exception
	{
		Properties group = props(entries(archive).get("P0-DG0.dgroup"));
		// Without GUID in the dump, the write has no GUID of its own to apply.
		group.remove("GUID");
		File noGUID = edited("noguid.zip", Collections.singletonMap("P0-DG0.dgroup", bytes(group)));
		String log = dir.dump("-w", "portal-pw", "-f", noGUID.getPath(), "+rw", "+ss");
		assertTrue(log.contains("Updating dynamic group object"), log);
		assertFalse(log.contains("Exception"), log);
		// The stored GUID must still be the one the directory held before the write.
		assertEquals("a1b2c3d4-0000-4000-8000-000000000010", new String(dir.server
				.getEntry("cn=MailUsers,ou=Portal,o=example").getAttributeValueBytes("bhObjectGUID"), "UTF-8"));
	}

	@Test
	void setPasswordChangesThePortalsPassword() throws Exception
	{
		// A separate directory leaves the shared portal's password, which the write tests pass,
		// unchanged.
		try (Directory other = new Directory(tmp).installPortal()) {
			other.dump("-sp", PORTAL, "-pwd", "newPassword");
			try (LDAPConnection c = other.server.getConnection()) {
				c.bind(PORTAL, "newPassword");
				// After the change only the new password binds; the old one is rejected.
				assertThrows(LDAPException.class, () -> c.bind(PORTAL, "portal-pw"));
			}
		}
	}

	@Test
	void migrateCommunitiesCreatesThemUnderTheNewContainer() throws Exception
	{
		try (Directory other = new Directory(tmp).installPortal()) {
			PortalConnection pc = other.connect();
			// This DumpPortal reads the portal from the directory; the next test builds one from
			// an archive instead.
			Scheme scheme = migrate(other, pc, new DumpPortal(pc, PORTAL, 0));
			ObjectConfig oc = new ObjectConfig(null, MIGRATED, "bhConfig");
			oc.read(pc);
			// The community's settings are taken from the first record of set 0.
			ConfigSettings cs = new ConfigSettings((ObjectConfigRecord) oc.getRecords(0).get(0));
			cs.readSettings();
			assertEquals("Sample Community", cs.getSingleSetting("CmName"));
			assertEquals("Sample Community", scheme.getSettings().getSingleSetting("Name"));
			assertEquals(8, scheme.getGadgetAssignments().size());
			pc.logout();
		}
	}

	@Test
	void migrateCommunitiesOfAnArchiveTakesTheBookmarksOfThePortalsPage() throws Exception
	{
		Map<String, byte[]> e = entries(archive);
		Map<String, byte[]> changes = new HashMap<>();
		// The page's links assignment is a bookmark gadget's, with a bookmark in its settings.
		changes.put("P0-PAGE0-RO-REC3.recordData", text(e, "P0-PAGE0-RO-REC3.recordData")
				.replace("cn=ShortcutGadget,", "cn=Bookmark,").getBytes("UTF-8"));
		changes.put("P0-PAGE0-RO-REC4.recordData", text(e, "P0-PAGE0-RO-REC4.recordData").replace("<SETTINGS>",
				"<SETTINGS><SETTING><NAME>Bookmark</NAME><TYPE>0</TYPE><VALUE>http://localhost:8000/</VALUE></SETTING>")
				.getBytes("UTF-8"));
		// The page's first scheme is another portal's; the community lists the theme after the page.
		changes.put("P0-PAGE0-RO-REC5.recordHeader", e.get("P0-PAGE0-RO-REC0.recordHeader"));
		changes.put("P0-PAGE0-RO-REC5.recordData", e.get("P0-PAGE0-RO-REC0.recordData"));
		// The GUID and SchemeID are changed so that REC0 no longer matches any scheme of this
		// portal.
		changes.put("P0-PAGE0-RO-REC0.recordHeader", text(e, "P0-PAGE0-RO-REC0.recordHeader")
				.replace("-000000000001", "-0000000000ff").replace("SchemeID=1001", "SchemeID=9001").getBytes("UTF-8"));
		// The record count must include the added REC5, or it would not be read.
		changes.put("P0-PAGE0.page", text(e, "P0-PAGE0.page").replace("NumRecordsRO=5", "NumRecordsRO=6").getBytes("UTF-8"));
		changes.put("P0-COMMUNITY0.community", (text(e, "P0-COMMUNITY0.community")
				+ "GUIDList1=a1b2c3d4-0000-4000-8000-000000000005\n").getBytes("UTF-8"));
		try (Directory other = new Directory(tmp).installPortal();
			ZipFile zip = new ZipFile(edited("bookmark.zip", changes))) {
			PortalConnection pc = other.connect();
			Scheme scheme = migrate(other, pc, new DumpPortal(zip, 0));
			boolean bookmarks = false;
			for (Object ga : scheme.getGadgetAssignments()) {
				ConfigData cd = ((GadgetAssignment) ga).getGadgetConfig();
				// Assignments without a gadget configuration are skipped; one match anywhere is
				// enough.
				bookmarks |= cd != null && "http://localhost:8000/".equals(cd.getSingleSetting("Bookmark"));
			}
			assertTrue(bookmarks);
			pc.logout();
		}
	}

	static final String MIGRATED = "cn=SampleCommunity,ou=Moved,o=example";

	/**
	 * Moves the portal's community container (the portal runs with its new configuration), migrates
	 * the communities of portal there and returns the scheme of the sample community's new page,
	 * listed last in its GUID list, which holds its assignments.
	 */
	static Scheme migrate(Directory other, PortalConnection pc, DumpPortal portal) throws Exception
	{
		// The new container must exist before communities can be created under it.
		other.server.add("dn: ou=Moved,o=example", "objectClass: organizationalUnit", "ou: Moved");
		// Written before ConfigManager.init, so the configuration it starts with already names the
		// new container.
		pc.writeStringAttribute(PORTAL, "bhCommunityContainer", "ou=Moved,o=example");
		ConfigManager.init(new PCO(pc, PORTAL));
		portal.migrateCommunities(pc, PORTAL, "ou=Communities,ou=Portal,o=example", "ou=Moved,o=example");
		assertEquals("bhCommunity", pc.getObjectType(MIGRATED));
		Vector pages = new CommunityConfig(pc, MIGRATED).getGUIDList();
		// The page's configuration entry is named by its GUID under the new container.
		ObjectConfig page = new ObjectConfig(null, "cn=" + pages.lastElement() + ",ou=Moved,o=example", "bhConfig");
		page.read(pc);
		Inheritance inh = new Inheritance();
		inh.readAll(null, null, page, true, true, true);
		return (Scheme) inh.getObjectSchemes().get(0);
	}

	/** A copy of the sample archive with the given entries replaced or added. */
	static File edited(String name, Map<String, byte[]> changes) throws Exception
	{
		// A fresh map on each call keeps one test's changes out of another test's copy; putAll
		// replaces entries of the same name and adds new ones.
		Map<String, byte[]> all = entries(archive);
		all.putAll(changes);
		// The copies share the class's temp folder, so each caller must use its own name.
		File out = new File(tmp, name);
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(out))) {
			for (Map.Entry<String, byte[]> e : all.entrySet()) {
				zos.putNextEntry(new ZipEntry(e.getKey()));
				zos.write(e.getValue());
			}
		}
		return out;
	}

	static String text(Map<String, byte[]> entries, String name) throws Exception
	{
		return new String(entries.get(name), "UTF-8");
	}

	static byte[] bytes(Properties p) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// store writes a leading comment line, which load skips, so only the entries matter.
		p.store(out, null);
		return out.toByteArray();
	}

	/** Every entry of an archive by name. */
	static Map<String, byte[]> entries(File zip) throws Exception
	{
		Map<String, byte[]> m = new TreeMap<>();
		try (ZipFile zf = new ZipFile(zip)) {
			for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
				ZipEntry ze = e.nextElement();
				try (InputStream in = zf.getInputStream(ze)) {
					// The buffer is sized from the entry's recorded size, and the loop keeps
					// reading because one read may return fewer bytes.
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
			// First pass: each user entry's number is mapped to the DN in its Object property, so
			// "P0-U3.user" maps P0-U3 to that DN.
			Matcher m = Pattern.compile("(P0-U\\d+)\\.user").matcher(e.getKey());
			if (m.matches())
				users.put(m.group(1), props(e.getValue()).getProperty("Object"));
		}
		Map<String, String> out = new TreeMap<>();
		for (Map.Entry<String, byte[]> e : raw.entrySet()) {
			String name = e.getKey();
			// Second pass: any entry starting with a user number followed by "." or "-" is renamed
			// with the DN, so "P0-U3-X.y" becomes "<DN>-X.y".
			Matcher m = Pattern.compile("(P0-U\\d+)([.-].*)").matcher(name);
			if (m.matches())
				name = users.get(m.group(1)) + m.group(2);
			// Entries whose names end in Data are compared as raw text, all others as properties.
			if (name.endsWith("Data")) {
				out.put(name, new String(e.getValue(), "UTF-8"));
			} else {
				Properties p = props(e.getValue());
				// The creation time differs between dumps, so it is left out of the comparison.
				p.remove("CreateTime");
				// A TreeMap makes the string list keys in sorted order, so equal properties give
				// equal strings.
				out.put(name, new TreeMap<>(p).toString());
			}
		}
		return out;
	}

	static Properties props(byte[] b) throws Exception
	{
		Properties p = new Properties();
		// Properties.load of a stream reads ISO 8859-1, matching what store wrote.
		p.load(new java.io.ByteArrayInputStream(b));
		return p;
	}
}
