/*
 * Checks the HTML gadget end to end, through the portal servlet, against the fixture's page
 * server. The checks cover rewritten links, chosen sections, replacement strings, caching until a
 * refresh event, errors, following links and forms, document delivery, Basic authentication and
 * the configuration wizard. One PortalFixture serves the whole class. Each check first calls
 * gadgetShowing, which rewrites the gadget's stored settings, restarts the portal and returns a
 * fresh Browser. That Browser then drives the gadget by GET and POST parameters. The checks share
 * the page server's pages, hit count and record of the last request.
 */
package com.novell.vo.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.vo.configManager.RefreshPortalGadgetDataEvent;
import com.novell.vo.event.PortalEventManager;
import com.novell.vo.gadgets.html.HTMLGadgetUtil;
import com.novell.vo.gadgets.html.SetupEntry;

import java.time.Duration;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The HTML gadget's jobs, through the portal start, against pages served by the test. */
class HTMLGadgetJobsTest
{
	/**
	 * Directory name of the HTML gadget object whose settings record configure rewrites before
	 * each check.
	 */
	static final String GADGET = "cn=HTMLGadget,ou=Portal,o=example";
	/** Every section of a page (the wizard's "all sections"). */
	static final Vector ALL = new Vector(java.util.Collections.singletonList(Integer.valueOf(HTMLGadgetUtil.GET_ALL_SUBDIVISIONS)));
	static PortalFixture f;

	@BeforeAll
	static void start() throws Exception
	{
		f = new PortalFixture();
		// Index links one page and one text document and holds a form posting to /echo; the link,
		// document and form checks follow these from it.
		f.pages.put("/index.html", "<html><body><h1>Index</h1><a href=\"next.html\">Next</a><img src=\"pic.png\">"
				+ "<a href=\"notes.txt\">Notes</a><form method=\"post\" action=\"/echo\"><input name=\"q\"></form></body></html>");
		f.pages.put("/next.html", "<html><body><p>The next page</p></body></html>");
		f.pages.put("/notes.txt", "plain notes");
		f.pages.put("/plan.txt", "the plan");
		// Two tables, two sections: the section checks keep index 1, the second, so Staff shows
		// and Sales does not.
		f.pages.put("/tables.html", "<table><tr><td>Sales</td></tr></table><table><tr><td>Staff</td></tr></table>");
		// Under /secret/, so the page server serves it only with the fixture's basic credentials.
		f.pages.put("/secret/page.html", "<html><body><p>Behind the door</p></body></html>");
	}

	@AfterAll
	static void stop() throws Exception
	{
		f.close();
	}

	/** Gives the HTML gadget this URL and these settings (name, value, ...), the rest cleared. */
	static PortalFixture.Browser gadgetShowing(String url, String... settings) throws Exception
	{
		return gadgetShowing(url, null, settings);
	}

	/** The same, the URL recorded as the wizard does with these sections of it chosen. */
	static PortalFixture.Browser gadgetShowing(String url, Vector sections, String... settings) throws Exception
	{
		f.configure(GADGET, d -> {
			Vector list = null;
			// With sections, URLLIST gets one SetupEntry for the URL, as the wizard records it;
			// without, URLLIST is set to null and left plain.
			if (sections != null) {
				list = new Vector();
				list.add(new SetupEntry(url, new Properties(), false));
			}
			d.setObjectSetting("URLLIST", list);
			if (list != null) {
				// as the sample has it: a frame-select setting the user may change
				d.getSingleSettingObject("URLLIST").setType(6);
				d.getSingleSettingObject("URLLIST").setUserConfigurable(true);
			}
			d.setObjectSetting("SECTIONS", sections);
			// Every optional setting a check may give is cleared first, so nothing set by an
			// earlier check survives the restart.
			for (String name : new String[] {"SECTIONLEVEL", "REPLACEMENT", "CACHE", "BASICUSESPORTALUSER", "BASICUSESPORTALPASS",
					"CONFIGBASICUSER", "CONFIGBASICPASS"})
				d.setSetting(name, null);
			d.setSetting("URL", url);
			// Extra pairs are applied after URL, so a pair naming URL overrides it, as the
			// cancelling check does.
			for (int i = 0; i < settings.length; i += 2)
				d.setSetting(settings[i], settings[i + 1]);
		});
		return f.browser();
	}

	@Test
	void showsItsPageWithUrlsAbsoluteAndRoutedThroughThePortal() throws Exception
	{
		String page = gadgetShowing(f.site("/index.html")).get("GI_ID", "HTMLGadget");
		assertTrue(page.contains("<h1>Index</h1>"), page);
		// The page server's origin URL-encoded, as the portal puts it in the URL parameter of a
		// rewritten link; the link to next.html must go through /portal with &amp; between
		// parameters, while the image keeps a direct absolute address.
		String site = "http%3A%2F%2Flocalhost%3A" + f.web.getAddress().getPort();
		assertTrue(page.contains("/portal?GI_ID=HTMLGadget&amp;URL=" + site + "%2Fnext.html"), page);
		assertTrue(page.contains("src=\"" + f.site("/pic.png") + "\""), page);
	}

	@Test
	void showsOnlyTheChosenSections() throws Exception
	{
		Vector sections = new Vector();
		sections.add(Integer.valueOf(1));
		// SECTIONLEVEL 1 with section index 1 keeps the second table only.
		String page = gadgetShowing(f.site("/tables.html"), sections, "SECTIONLEVEL", "1").get("GI_ID", "HTMLGadget");
		assertTrue(page.contains("Staff") && !page.contains("Sales"), page);
	}

	@Test
	void replacesTheReplacementStrings() throws Exception
	{
		// The REPLACEMENT setting is a quoted pair, "old"="new", so every next in the page becomes
		// following.
		String page = gadgetShowing(f.site("/next.html"), "REPLACEMENT", "\"next\"=\"following\"").get("GI_ID", "HTMLGadget");
		assertTrue(page.contains("The following page"), page);
	}

	@Test
	void cachedPageServedUntilARefreshEvent() throws Exception
	{
		// CACHE 1: the first get fills the cache and hits is read after it. The second get must
		// not reach the page server. After RefreshPortalGadgetDataEvent the next get fetches
		// again, exactly one hit more.
		PortalFixture.Browser b = gadgetShowing(f.site("/next.html"), "CACHE", "1");
		b.get("GI_ID", "HTMLGadget");
		int hits = f.hits;
		assertTrue(b.get("GI_ID", "HTMLGadget").contains("The next page"));
		assertEquals(hits, f.hits);
		PortalEventManager.fireEvent(new RefreshPortalGadgetDataEvent());
		assertTrue(b.get("GI_ID", "HTMLGadget").contains("The next page"));
		assertEquals(hits + 1, f.hits);
	}

	@Test
	void anUnreachableUrlShowsTheError() throws Exception
	{
		// Nothing answers at this address, so opening it fails and the gadget shows its error text
		// in place of a page.
		String page = gadgetShowing("http://localhost:1/none.html").get("GI_ID", "HTMLGadget");
		assertTrue(page.contains("could not be opened"), page);
	}

	@Test
	void followsLinksSubmitsFormsAndDeliversDocuments() throws Exception
	{
		PortalFixture.Browser b = gadgetShowing(f.site("/index.html"));
		b.get("GI_ID", "HTMLGadget");
		// URL names the page to show; next.html was linked from index, so it is followed.
		assertTrue(b.get("GI_ID", "HTMLGadget", "URL", f.site("/next.html")).contains("The next page"));
		// The form's POST body reaches /echo, whose reply reads method, path, a null query and the
		// body.
		assertTrue(b.post("GI_ID", "HTMLGadget", "URL", f.site("/echo"), "q", "hello").contains("POST /echo null q=hello"));
		String echo = b.get("GI_ID", "HTMLGadget", "URL", f.site("/echo"), "q", "hi");
		assertTrue(echo.contains("GET") && echo.contains("q=hi"), echo);
		// notes.txt, linked from index, is delivered as it is, with its text/plain type, not
		// wrapped in a portal page.
		String doc = b.get("GI_ID", "HTMLGadget", "URL", f.site("/notes.txt"));
		assertEquals("plain notes", doc);
		assertTrue(b.contentType.startsWith("text/plain"), b.contentType);
		// a document that no page of the gadget linked is not fetched
		String other = b.get("GI_ID", "HTMLGadget", "URL", f.site("/plan.txt"));
		// The refusal is a 403 status, and the document's text must not appear.
		assertTrue(b.status == 403 && !other.contains("the plan"), b.status + other);
		// a custom-content request sends the browser to the URL
		b.get("GI_ID", "HTMLGadget", "CUSTOM_CONTENT_TYPE", "yes", "URL", f.site("/next.html"));
		// The redirect is read from Location, as the Browser never follows redirects.
		assertEquals(f.site("/next.html"), b.location);
	}

	@Test
	void basicAuthenticationAsksForCredentialsThenShowsThePage() throws Exception
	{
		String url = f.site("/secret/page.html");
		PortalFixture.Browser b = gadgetShowing(url);
		// Without credentials the site answers 401, and the gadget shows a login form in place of
		// the page.
		String form = b.get("GI_ID", "HTMLGadget");
		assertTrue(form.contains("name=\"PASSWORD\"") && !form.contains("Behind the door"), form);
		// SSLogin posts the entered user and password for ENTRY localhost as Basic credentials;
		// they match the page server's user:pw.
		String page = b.post("GI_ID", "HTMLGadget", "SSLogin", "1", "ENTRY", "localhost", "BASIC", "true",
				"USERNAME", "user", "PASSWORD", "pw");
		assertTrue(page.contains("Behind the door"), page);
		// configured credentials that the site refuses: the user is asked, the request not repeated for ever
		String again = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> gadgetShowing(url,
				"CONFIGBASICUSER", "user", "CONFIGBASICPASS", "wrong").get("GI_ID", "HTMLGadget"));
		assertTrue(again.contains("name=\"PASSWORD\""), again);
	}

	@Test
	void basicAuthenticationWithThePortalUsersCredentials() throws Exception
	{
		// The page server is made to take the portal user's name and password, then restored in
		// finally so later checks find user:pw again.
		f.basic = "Public:public-pw";
		try {
			String page = gadgetShowing(f.site("/secret/page.html"), "BASICUSESPORTALUSER", "1",
					"BASICUSESPORTALPASS", "1").get("GI_ID", "HTMLGadget");
			assertTrue(page.contains("Behind the door"), page);
		} finally {
			f.basic = "user:pw";
		}
	}

	@Test
	void configurationWizardRecordsEditsSubdividesAndStoresTheSettings() throws Exception
	{
		// One recorded URL with all sections chosen makes the Configurable dialog offer the
		// URLLIST edit button.
		PortalFixture.Browser b = gadgetShowing(f.site("/next.html"), ALL);
		String dialog = b.get("GI_ID", "HTMLGadget", "NPAction", "Configurable");
		assertTrue(dialog.contains("ConfigEdit_URLLIST"), dialog);
		b.post("GI_ID", "HTMLGadget", "ConfigEdit_URLLIST", "Edit");
		// RESTART clears the recorded pages, and the wizard offers START again.
		assertTrue(wizard(b, "SUMMARY", "RESTART", "x").contains("name=\"START\""));
		assertTrue(wizard(b, "STARTRECORD", "URL", f.site("/index.html"), "START", "x").contains("<h1>Index</h1>"));
		assertTrue(wizard(b, "RECORD", "URL", f.site("/next.html")).contains("The next page"));
		// A form post while recording, with q=Q2, becomes the third recorded step, whose
		// parameters the summary lists as PARAMS2.
		b.post("GI_ID", "HTMLGadget", "STATE", "WIZARD", "WIZARD_STATE", "RECORD", "URL", f.site("/tables.html"), "q", "Q2");
		String summary = wizard(b, "RECORD", "FINISHRECORD", "x");
		assertTrue(summary.contains(f.site("/next.html")) && summary.contains("PARAMS2"), summary);
		assertTrue(wizard(b, "SUMMARY", "PARAMS2", "x").contains("Q2"));
		// UPDATE at POSITION 2 changes that step's q to Q1, which is what the final page fetch is
		// seen to post.
		wizard(b, "SUMMARY", "UPDATE", "x", "POSITION", "2", "item-q", "Q1");
		// DELETE1 removes the second step, next.html.
		assertFalse(wizard(b, "SUMMARY", "DELETE1", "x").contains(f.site("/next.html")));
		String sections = wizard(b, "SUMMARY", "SUBDIVIDE", "x");
		assertTrue(sections.contains("Sales") && sections.contains("Staff"), sections);
		// Keeps only section 1 at division level 1 of the two sections offered.
		wizard(b, "SUMMARY", "SUBDIVIDE", "x", "SECTIONFINISH", "x", "DIVISIONLEVEL", "1", "TOTALSECTIONS", "2", "item1", "on");
		assertTrue(wizard(b, "SUMMARY", "FINISH", "x").contains("ConfigFinish"));
		// ConfigFinish stores the settings; the gadget then replays the steps, the last a POST of
		// q=Q1 to tables.html, which the page server's last record holds.
		b.post("GI_ID", "HTMLGadget", "ConfigFinish", "Finish");
		String page = b.get("GI_ID", "HTMLGadget");
		assertTrue(page.contains("Staff") && !page.contains("Sales"), page);
		assertEquals("POST /tables.html null q=Q1", f.last);
	}

	@Test
	void cancellingTheWizardLeavesTheSettings() throws Exception
	{
		// URLLIST records tables.html while the trailing pair sets URL to next.html, so the page
		// shown after cancelling tells which setting stayed in force.
		PortalFixture.Browser b = gadgetShowing(f.site("/tables.html"), ALL, "SECTIONLEVEL", "1", "URL", f.site("/next.html"));
		b.get("GI_ID", "HTMLGadget", "NPAction", "Configurable");
		b.post("GI_ID", "HTMLGadget", "ConfigEdit_URLLIST", "Edit");
		wizard(b, "SUMMARY", "RESTART", "x");
		wizard(b, "STARTRECORD", "URL", f.site("/index.html"), "START", "x");
		assertTrue(wizard(b, "RECORD", "CANCEL", "x").contains("ConfigCancel"));
		b.post("GI_ID", "HTMLGadget", "ConfigCancel", "Cancel");
		String page = b.get("GI_ID", "HTMLGadget");
		// the wizard's restart cleared the recorded pages; cancelled, they are still shown
		assertTrue(page.contains("Sales") && page.contains("Staff") && !page.contains("next page"), page);
	}

	/** Posts a step of the HTML gadget's wizard. */
	static String wizard(PortalFixture.Browser b, String state, String... params) throws Exception
	{
		// The six fixed leading parameters name the gadget, the wizard and the step; the step's
		// own parameters follow them in order.
		String[] all = new String[params.length + 6];
		System.arraycopy(new String[] {"GI_ID", "HTMLGadget", "STATE", "WIZARD", "WIZARD_STATE", state}, 0, all, 0, 6);
		System.arraycopy(params, 0, all, 6, params.length);
		return b.post(all);
	}
}
