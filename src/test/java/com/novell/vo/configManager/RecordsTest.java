/*
 * Checks configuration storage end to end. Records of two portals are written to an in-memory LDAP
 * server through PortalConnection and read back with ObjectConfig. Settings holding objects must
 * survive the hex format, and Inheritance must rebuild schemes with their gadget assignments from
 * grouped records. Each test builds data with setters, writes or converts it, and compares what
 * comes back.
 */
package com.novell.vo.configManager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.vo.authentication.PortalConnection;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The record and settings formats read back what was written, and Inheritance groups them. */
class RecordsTest
{
	/**
	 * Builds a record of the given type, scheme, gadget and portal with the settings' serialized
	 * data and a fixed object GUID, which the raw attribute check below expects.
	 */
	static ObjectConfigRecord record(int type, int scheme, int gadget, String pco, ConfigSettings data)
	{
		ObjectConfigRecord r = new ObjectConfigRecord();
		r.setType(type);
		r.setSchemeID(scheme);
		r.setGadgetID(gadget);
		r.setPCO(pco);
		r.setObjectGUID("obj-1");
		r.setRecordData(data.getRecordData());
		return r;
	}

	@Test
	void recordsOfOnePortalAreWrittenAndReadBackBesideAnotherPortals() throws Exception
	{
		// An in-process LDAP server with o=example as base and a bind user, so no outside
		// directory is needed; it is shut down in the finally block.
		InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("o=example");
		cfg.addAdditionalBindCredentials("cn=admin,o=example", "secret");
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(cfg);
		server.startListening();
		try {
			server.add("dn: o=example", "objectClass: organization", "o: example");
			server.add("dn: cn=u,o=example", "objectClass: person", "cn: u", "sn: u");
			PortalConnection pc = new PortalConnection("localhost:" + server.getListenPort(), "cn=admin,o=example", "secret");
			pc.login();
			pc.extendSchema();
			ConfigSettings s = new ConfigSettings();
			// Markup characters, quotes and a newline check that the settings format restores the
			// value exactly.
			s.setSetting("Name", "a <b> & \"c\"\nline two");
			// A portal-B record is written first so the later read of portal-A can be shown to
			// skip it.
			ObjectConfig other = new ObjectConfig("portal-B", "cn=u,o=example", "bhConfig");
			other.addRecord(record(0, 0, 0, "portal-B", s));
			other.writePortalRecords(pc);
			ObjectConfig oc = new ObjectConfig("portal-A", "cn=u,o=example", "bhConfig");
			oc.addRecord(record(1, 7, 0, "portal-A", s));
			oc.addRecord(record(3, 7, 9, "portal-A", s));
			oc.writePortalRecords(pc);

			ObjectConfig back = new ObjectConfig("portal-A", "cn=u,o=example", "bhConfig");
			back.read(pc);
			// Only portal-A's two records come back, though the attribute now holds three.
			assertEquals(2, back.getRecordCount());
			ObjectConfigRecord r = (ObjectConfigRecord) back.getRecords(3).get(0);
			assertEquals(7, r.getSchemeID());
			assertEquals(9, r.getGadgetID());
			assertEquals("portal-A", r.getPCO());
			assertEquals("obj-1", r.getObjectGUID());
			ConfigSettings read = new ConfigSettings(r);
			read.readSettings();
			assertEquals("a <b> & \"c\"\nline two", read.getSingleSetting("Name"));
			// Type 0 exists only for portal-B, so portal-A has no group for it and null is
			// returned.
			assertNull(back.getRecords(0));
			// A null portal reads the records of every portal: 1 + 2 = 3.
			ObjectConfig all = new ObjectConfig(null, "cn=u,o=example", "bhConfig");
			all.read(pc);
			assertEquals(3, all.getRecordCount());
			// The raw value is the header type#scheme#gadget#pco#guid, a newline, then the UTF-8
			// settings data.
			assertTrue(pc.readMultiStringAttribute("cn=u,o=example", "bhConfig").contains(
					"1#7#0#portal-A#obj-1\n" + new String(s.getRecordData(), "UTF-8")));
			pc.logout();
		} finally {
			server.shutDown(true);
		}
	}

	@Test
	void objectSettingsAreUpperCaseHexOfSerializedObjects()
	{
		Hashtable link1 = new Hashtable();
		link1.put("HREF", "http://localhost/a");
		Hashtable link2 = new Hashtable();
		link2.put("DESC", "second");
		ConfigSettings s = new ConfigSettings();
		s.setObjectSetting("LINK", new Object[] {link1, link2});
		Vector sections = new Vector();
		sections.add(Integer.valueOf(2));
		s.setObjectSetting("SECTIONS", sections);

		ObjectConfigRecord r = new ObjectConfigRecord();
		r.setRecordData(s.getRecordData());
		ConfigSettings read = new ConfigSettings(r);
		read.readSettings();
		String[] hex = read.getSetting("LINK");
		assertEquals(2, hex.length);
		// Each array element becomes one hex string; a Java serialization stream starts with the
		// bytes AC ED, written here in upper case.
		assertTrue(hex[0].matches("ACED[0-9A-F]+"), hex[0]);
		// The deserialized copies compare equal to the originals element by element.
		assertArrayEquals(new Object[] {link1, link2}, read.getObjectSetting("LINK"));
		assertEquals(sections, read.getSingleObjectSetting("SECTIONS"));
		// Setting a null object value removes the setting.
		read.setObjectSetting("SECTIONS", null);
		assertNull(read.getSingleObjectSetting("SECTIONS"));
	}

	@Test
	void inheritanceGroupsRecordsIntoSchemesAndAssignments() throws Exception
	{
		Scheme page = new Scheme();
		page.setSchemeID(11);
		ConfigSettings ps = new ConfigSettings();
		ps.setSetting("Name", "Home");
		page.setSettings(ps);
		Vector v = new Vector();
		for (int id = 1; id <= 2; id++) {
			GadgetAssignment ga = new GadgetAssignment();
			ga.setGadgetAssignmentID(id);
			ga.setAssignmentName("gadget " + id);
			HashMap names = new HashMap();
			names.put("de", "Gadget " + id);
			ga.setAssignmentDisplayNameMap(names);
			ga.setColumn("Column " + id);
			ConfigSettings gs = new ConfigSettings();
			gs.setSetting("URL", "http://localhost/" + id);
			ga.setGadgetConfig(gs);
			v.add(ga);
		}
		page.setGadgetAssignments(v);
		Scheme brand = new Scheme();
		brand.setSchemeID(12);
		brand.setSchemeType(2);
		ObjectConfig oc = new ObjectConfig("P", "cn=x", "bhConfig");
		// Both schemes add their records to the same ObjectConfig under portal P and X.
		page.addRecords(oc, "P", "X");
		brand.addRecords(oc, "P", "X");
		// The first type 4 record holds gadget 1's assignment, and its display-name map is read
		// back per language.
		ConfigSettings assignment = new ConfigSettings((ObjectConfigRecord) oc.getRecords(4).get(0));
		assignment.readSettings();
		assertEquals("Gadget 1", ((SettingValue) assignment.getSingleSettingObject("Assignment.Name")
				.getValues().get(0)).getDisplayValueMap().get("de"));

		Inheritance inh = new Inheritance();
		inh.readAll("P", "X", oc, true, true, true);
		// The branding scheme of type 2 is not listed among the object schemes, so only scheme 11
		// is.
		assertEquals(1, inh.getObjectSchemes().size());
		Scheme s = (Scheme) inh.getObjectSchemes().get(0);
		assertEquals(11, s.getSchemeID());
		assertEquals("Home", s.getSettings().getSingleSetting("Name"));
		assertEquals(2, s.getGadgetAssignments().size());
		// Assignments keep the Vector's order, so index 1 is gadget 2.
		GadgetAssignment second = (GadgetAssignment) s.getGadgetAssignments().get(1);
		assertEquals("gadget 2", second.getAssignmentName());
		assertEquals("Column 2", second.getColumn());
		assertEquals("http://localhost/2", second.getGadgetConfig().getSingleSetting("URL"));
		assertEquals(12, inh.getBrandingAreaScheme().getSchemeID());
		// The branding scheme had no assignments set and reads back with an empty list rather than
		// null.
		assertEquals(0, inh.getBrandingAreaScheme().getGadgetAssignments().size());
	}
}
