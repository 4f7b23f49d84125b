/*
 * Checks the shortcut gadget end to end, through the portal and the fixture's page server, with
 * the sample gadget's links. The checks cover which links show and how, and opening a link by
 * number with parameters, Basic credentials or another gadget. They also cover the link editor
 * adding, editing, duplicating, moving, hiding and removing links, plus cancelling and resetting
 * stored secrets. Setup first rewrites every sample address in the stored links to the page
 * server's. Each check then works through its own Browser. edit posts the editor's steps under the
 * ShowUserConfig action. Settings a check changes with configure are put back in finally.
 */
package com.novell.vo.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.novell.vo.configManager.Setting;
import com.novell.vo.configManager.SettingValue;
import com.novell.vo.gadgets.shortcut.ShortcutSetting;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The shortcut gadget's jobs, through the portal start, with the sample gadget's links. */
class ShortcutGadgetJobsTest
{
	/**
	 * Directory name of the shortcut gadget object whose LINK setting is rewritten at setup.
	 */
	static final String GADGET = "cn=ShortcutGadget,ou=Portal,o=example";
	static PortalFixture f;

	@BeforeAll
	static void start() throws Exception
	{
		f = new PortalFixture();
		f.pages.put("/tables.html", "<html><body><table><tr><td>Sales</td></tr></table></body></html>");
		f.pages.put("/index.html", "<html><body><a href=\"tables.html\">Tables</a></body></html>");
		// the sample's links and its gadget link's settings name the sample site: point them here
		String site = f.site("");
		f.configure(GADGET, cs -> {
			// LINK holds one Hashtable per link; each is changed in place and the array stored
			// back.
			Object[] links = cs.getObjectSetting("LINK");
			for (Object link : links)
				rehost((Hashtable) link, site);
			cs.setObjectSetting("LINK", links);
		});
	}

	@AfterAll
	static void stop() throws Exception
	{
		f.close();
	}

	/** Replaces the sample site's address by the test's in a link and its gadget settings. */
	static void rehost(Hashtable link, String site)
	{
		// Iterates over a copy of the keys while values are put back.
		for (Object key : link.keySet().toArray()) {
			Object v = link.get(key);
			if (v instanceof String)
				link.put(key, ((String) v).replace("http://localhost:8000", site));
			else if (v instanceof Hashtable) {
				for (Object e : ((Hashtable) v).entrySet()) {
					Map.Entry entry = (Map.Entry) e;
					Setting s = ((ShortcutSetting) entry.getValue()).convertToSetting();
					Vector values = new Vector();
					for (Object sv : s.getValues())
						values.add(new SettingValue(((SettingValue) sv).getValue().replace("http://localhost:8000", site)));
					s.setValues(values);
					// setValue writes through to the nested Hashtable, so the rebuilt setting
					// replaces the old one in place.
					entry.setValue(new ShortcutSetting(s));
				}
			}
		}
	}

	/** Posts a step of the link editor. */
	static String edit(PortalFixture.Browser b, String... params) throws Exception
	{
		// The four fixed leading parameters open the link editor on the gadget; the step's own
		// parameters follow.
		String[] all = new String[params.length + 4];
		System.arraycopy(new String[] {"GI_ID", "ShortcutGadget", "NPAction", "ShowUserConfig"}, 0, all, 0, 4);
		System.arraycopy(params, 0, all, 4, params.length);
		return b.post(all);
	}

	@Test
	void showsItsVisibleLinksWithImagesAndWindowFeatures() throws Exception
	{
		String page = f.browser().get("GI_ID", "ShortcutGadget");
		// The visible links by name; Notes is hidden in the sample, so it must not appear.
		for (String name : new String[] {"Intranet", "My figures", "Staff area", "Figures in the portal"})
			assertTrue(page.contains(name), name);
		assertFalse(page.contains("Notes"), page);
		// The image keeps its rehosted address and the window width 900 appears; the vertical
		// layout renders a list, the horizontal one separates links with bars.
		assertTrue(page.contains("<img src=\"" + f.site("/logo.svg")) && page.contains("width=900"), page);
		assertTrue(page.contains("<ul>") && !page.contains(" | <span"), page);
		// LAYOUT horizontal holds for one look only, and vertical is restored in finally so other
		// checks see the list layout.
		f.configure(GADGET, cs -> cs.setSetting("LAYOUT", "horizontal"));
		try {
			page = f.browser().get("GI_ID", "ShortcutGadget");
			assertTrue(!page.contains("<ul>") && page.contains(" | <span"), page);
		} finally {
			f.configure(GADGET, cs -> cs.setSetting("LAYOUT", "vertical"));
		}
	}

	@Test
	void opensLinksWithParametersBasicCredentialsAndGadgets() throws Exception
	{
		PortalFixture.Browser b = f.browser();
		b.get("GI_ID", "ShortcutGadget");
		// With CUSTOM_CONTENT_TYPE the portal redirects; link 1's parameters are filled with the
		// portal user's name and password plus a fixed source, as Location shows.
		b.get("GI_ID", "ShortcutGadget", "FULLPAGE", "branding", "CUSTOM_CONTENT_TYPE", "yes", "LINKNUMBER", "1");
		assertEquals(f.site("/tables.html?user=Public&pass=public-pw&source=portal"), b.location);

		// Link 2 uses Basic, and with nothing stored the login form is shown.
		String login = b.get("GI_ID", "ShortcutGadget", "FULLPAGE", "branding", "LINKNUMBER", "2");
		assertTrue(login.contains("name=\"PASSWORD\""), login);
		// The posted credentials go before the host as user:password@ in the address the page
		// sends on with URL=.
		String go = b.post("GI_ID", "ShortcutGadget", "ENTRY", "Staff area", "FULLPAGE", "branding",
				"USERNAME", "staff", "PASSWORD", "staff-pw", "SSLogin", "Log in");
		assertTrue(go.contains("URL=" + f.site("/secret/").replace("http://", "http://staff:staff-pw@")), go);

		// Link 3 opens another gadget, so Location is a portal address for it, still in full page.
		b.get("GI_ID", "ShortcutGadget", "FULLPAGE", "branding", "CUSTOM_CONTENT_TYPE", "yes", "LINKNUMBER", "3");
		assertTrue(b.location.contains("/portal?GI_ID=") && b.location.contains("FULLPAGE=branding"), b.location);
		// The query after ? is split on = and & into name, value pairs and replayed as a GET; the
		// opened gadget's page shows the Sales table.
		String gadget = b.get(b.location.substring(b.location.indexOf('?') + 1).split("[=&]"));
		assertTrue(gadget.contains("Sales"), gadget);
	}

	@Test
	void aLinkOpenedByNumberGivesItsFormWithTheForwardedParametersOnce() throws Exception
	{
		// ForwardParameters names request parameters passed on to the link's form; set for this
		// check only and cleared in finally.
		f.configure(GADGET, cs -> cs.setSetting("ForwardParameters", "from"));
		try {
			PortalFixture.Browser b = f.browser();
			String form = b.get("GI_ID", "ShortcutGadget", "FULLPAGE", "branding", "LINKNUMBER", "1", "from", "home");
			// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one
			// counts every occurrence: exactly one hidden field from=home.
			assertEquals(1, form.split("name=\"from\" value=\"home\"", -1).length - 1, form);
			// the first link has no parameters
			form = b.get("GI_ID", "ShortcutGadget", "FULLPAGE", "branding", "LINKNUMBER", "0");
			// Link 0's form posts to its own address, index.html.
			assertTrue(form.contains("action=\"" + f.site("/index.html") + "\""), form);
		} finally {
			f.configure(GADGET, cs -> cs.setSetting("ForwardParameters", null));
		}
	}

	@Test
	void savingANewBasicLinkWithSeveralParametersSendsEachOne() throws Exception
	{
		PortalFixture.Browser b = f.browser();
		b.get("GI_ID", "ShortcutGadget", "NPAction", "Configurable");
		// number 5 is one past the sample's links: saving it adds the link
		edit(b, "WIZARD_STATE", "EDIT", "LINKNUMBER", "5", "userCreated", "1", "DESC", "Team", "HREF", f.site("/secret/"),
				"LINKPARAM", "a=1&b=x y", "USESBASIC", "1", "WIDTH", "800", "HEIGHT", "600", "SAVE", "x");
		// The SHOW fields list the rows kept visible; 4 is left out, which keeps the sample's
		// Notes hidden, and 5 is the new link.
		edit(b, "doAction", "1", "SHOW0", "1", "SHOW1", "1", "SHOW2", "1", "SHOW3", "1", "SHOW5", "1", "SHORTCUTFINISH", "Save");
		b.get("GI_ID", "ShortcutGadget", "FULLPAGE", "branding", "LINKNUMBER", "5");
		// The login sends u and pw; the address carries them before the host, with the parameters
		// appended and b=x y encoded as x+y.
		String go = b.post("GI_ID", "ShortcutGadget", "ENTRY", "Team", "FULLPAGE", "branding",
				"USERNAME", "u", "PASSWORD", "pw", "SSLogin", "Log in");
		String to = "URL=" + f.site("/secret/?a=1&b=x+y").replace("http://", "http://u:pw@");
		assertTrue(go.contains(to), go);
		// Opened again with custom content, the stored credentials give the same address without
		// asking.
		String page = b.get("GI_ID", "ShortcutGadget", "FULLPAGE", "branding", "CUSTOM_CONTENT_TYPE", "yes", "LINKNUMBER", "5");
		assertTrue(page.contains(to), page);
	}

	@Test
	void aPostingLinkGivesTheFormThatPostsIt() throws Exception
	{
		PortalFixture.Browser b = f.browser();
		b.get("GI_ID", "ShortcutGadget", "NPAction", "Configurable");
		// WEBLINK starts recording a web link.
		edit(b, "doAction", "1", "SHOW0", "1", "SHOW1", "1", "SHOW2", "1", "SHOW3", "1", "WEBLINK", "x");
		edit(b, "WIZARD_STATE", "STARTRECORD", "URL", f.site("/index.html"), "START", "x");
		// A recorded POST with %portaluser% in a field makes the wizard offer the link with DOPOST
		// checked.
		String recorded = b.post("GI_ID", "ShortcutGadget", "URL", f.site("/echo"), "STATE", "WIZARD",
				"WIZARD_STATE", "RECORD", "item", "%portaluser% books");
		assertTrue(recorded.contains("name=\"DOPOST\" value=\"1\" checked"), recorded);
		edit(b, "WIZARD_STATE", "EDIT", "LINKNUMBER", "5", "userCreated", "1", "DESC", "Order", "HREF", f.site("/echo"),
				"LINKPARAM", "item=%portaluser% books", "DOPOST", "1", "WIDTH", "800", "HEIGHT", "600", "SAVE", "x");
		edit(b, "doAction", "1", "SHOW0", "1", "SHOW1", "1", "SHOW2", "1", "SHOW3", "1", "SHOW5", "1", "SHORTCUTFINISH", "Save");
		String form = b.get("GI_ID", "ShortcutGadget", "FULLPAGE", "branding", "LINKNUMBER", "5");
		// The saved form posts to /echo, and %portaluser% in its parameter is filled with the
		// portal user's name, Public.
		assertTrue(form.contains("method=\"post\"") && form.contains("action=\"" + f.site("/echo") + "\"")
				&& form.contains("value=\"Public books\""), form);
	}

	@Test
	void configuringAddsEditsMovesAndRemovesLinks() throws Exception
	{
		PortalFixture.Browser b = f.browser();
		// A SHOW4 field appears, the fifth row being Notes.
		assertTrue(b.get("GI_ID", "ShortcutGadget", "NPAction", "Configurable").contains("name=\"SHOW4\""));
		// Keeps rows 0 to 3 visible; the edit calls split the joined string on = and & into name,
		// value pairs.
		String show = "doAction=1&SHOW0=1&SHOW1=1&SHOW2=1&SHOW3=1";
		// a gadget link, set up with the HTML gadget's own settings form
		edit(b, (show + "&GADGETLINK=x").split("[=&]"));
		// Choosing HTML gives that gadget's own settings form, ending in ConfigFinish; finishing
		// it leads back to the link form with GADGETCONFIG.
		assertTrue(edit(b, "WIZARD_STATE", "STARTNEWGADGET", "GADGET", "HTML", "NEXT", "x").contains("ConfigFinish"));
		assertTrue(edit(b, "URL", f.site("/tables.html"), "TITLE", "Tables", "ConfigFinish", "OK").contains("name=\"GADGETCONFIG\""));
		edit(b, "WIZARD_STATE", "EDIT", "LINKNUMBER", "5", "userCreated", "1", "DESC", "Tables gadget", "GADGET", "HTML",
				"WIDTH", "800", "HEIGHT", "600", "SAVE", "x");
		// a web link recorded with the wizard
		edit(b, (show + "&SHOW5=1&WEBLINK=x").split("[=&]"));
		edit(b, "WIZARD_STATE", "STARTRECORD", "URL", f.site("/index.html"), "START", "x");
		// A GET while recording, with q=%portaluser%, becomes the recorded step, so finishing
		// fills HREF with tables.html.
		b.get("GI_ID", "ShortcutGadget", "URL", f.site("/tables.html"), "STATE", "WIZARD", "WIZARD_STATE", "RECORD", "q", "%portaluser%");
		String recorded = edit(b, "WIZARD_STATE", "RECORD", "FINISHRECORD", "x");
		assertTrue(recorded.contains("name=\"HREF\" value=\"" + f.site("/tables.html") + "\""), recorded);
		edit(b, "WIZARD_STATE", "EDIT", "LINKNUMBER", "6", "userCreated", "1", "DESC", "Recorded", "HREF", f.site("/tables.html"),
				"LINKPARAM", "q=%portaluser%", "WIDTH", "800", "HEIGHT", "600", "SAVE", "x");
		// a local application
		edit(b, (show + "&SHOW5=1&SHOW6=1&APPLINK=x").split("[=&]"));
		edit(b, "WIZARD_STATE", "EDIT", "LINKNUMBER", "7", "userCreated", "1", "DESC", "Notepad", "APP-PATH", "C:\\notepad.exe",
				"WIDTH", "800", "HEIGHT", "600", "SAVE", "x");
		// edit, duplicate, move, hide and remove
		edit(b, "WIZARD_STATE", "EDIT", "LINKNUMBER", "6", "userCreated", "1", "DESC", "Recorded again", "HREF", f.site("/tables.html"),
				"LINKPARAM", "q=%portaluser%", "WIDTH", "800", "HEIGHT", "600", "SAVE", "x");
		// rows now: Intranet, My figures, Staff area, Figures in the portal, Notes (hidden), Tables gadget,
		// Recorded again, Notepad; duplicate the first, move Tables gadget above Notes, remove My figures
		edit(b, (show + "&SHOW5=1&SHOW6=1&SHOW7=1&dup0=x").split("[=&]"));
		edit(b, (show + "&SHOW4=1&SHOW6=1&SHOW7=1&SHOW8=1&moveup6=x").split("[=&]"));
		// After moveup6, Tables gadget is row 5 and Notes row 6, so SHOW6 is left out, and remove2
		// drops My figures, now the third row.
		String list = edit(b, (show + "&SHOW4=1&SHOW5=1&SHOW7=1&SHOW8=1&remove2=x").split("[=&]"));
		assertTrue(list.indexOf("Tables gadget") < list.indexOf("Notes") && !list.contains("My figures"), list);
		// save with Staff area hidden and Notes shown
		edit(b, "doAction", "1", "SHOW0", "1", "SHOW1", "1", "SHOW3", "1", "SHOW4", "1", "SHOW5", "1", "SHOW6", "1",
				"SHOW7", "1", "SHORTCUTFINISH", "Save");

		String page = b.get("GI_ID", "ShortcutGadget");
		for (String name : new String[] {"Figures in the portal", "Tables gadget", "Notes", "Recorded again", "Notepad"})
			assertTrue(page.contains(name), name + page);
		assertFalse(page.contains("Staff area") || page.contains("My figures"), page);
		// Two occurrences of > Intranet< show the duplicate was saved.
		assertEquals(2, page.split("> Intranet<", -1).length - 1, page);
	}

	@Test
	void cancellingLeavesTheLinksAndABrokenGadgetShowsTheError() throws Exception
	{
		PortalFixture.Browser b = f.browser();
		b.get("GI_ID", "ShortcutGadget", "NPAction", "Configurable");
		// A gadget name with no gadget behind it gives the creation error.
		String error = edit(b, "WIZARD_STATE", "STARTNEWGADGET", "GADGET", "Nothing", "NEXT", "x");
		assertTrue(error.contains("The gadget chosen cannot be created"), error);
		// remove0 drops Intranet from the list being edited.
		assertFalse(edit(b, "doAction", "1", "SHOW0", "1", "SHOW1", "1", "SHOW2", "1", "SHOW3", "1", "remove0", "x")
				.contains("> Intranet<"));
		// ConfigurableCancel drops the unsaved editing, so Intranet is shown again.
		b.get("GI_ID", "ShortcutGadget", "NPAction", "ConfigurableCancel");
		assertTrue(b.get("GI_ID", "ShortcutGadget").contains("> Intranet<"));
	}

	@Test
	void resettingTheStoredSecretsAsksAgain() throws Exception
	{
		PortalFixture.Browser b = f.browser();
		b.get("GI_ID", "ShortcutGadget", "FULLPAGE", "branding", "LINKNUMBER", "2");
		b.post("GI_ID", "ShortcutGadget", "ENTRY", "Staff area", "FULLPAGE", "branding",
				"USERNAME", "staff", "PASSWORD", "staff-pw", "SSLogin", "Log in");
		// With the staff credentials stored, opening link 2 no longer asks for them.
		assertFalse(b.get("GI_ID", "ShortcutGadget", "FULLPAGE", "branding", "LINKNUMBER", "2").contains("name=\"PASSWORD\""));
		// ResetGadgetSS lists the links that have stored secrets, each with a secretN button;
		// secret2 resets link 2's, RESETFINISH ends, and link 2 asks for credentials again.
		String list = b.get("GI_ID", "ShortcutGadget", "NPAction", "ResetGadgetSS");
		assertTrue(list.contains("Staff area") && list.contains("name=\"secret2\""), list);
		b.post("GI_ID", "ShortcutGadget", "RESETSECRETS", "1", "doAction", "1", "secret2", "Reset");
		b.post("GI_ID", "ShortcutGadget", "RESETSECRETS", "1", "doAction", "1", "RESETFINISH", "Done");
		assertTrue(b.get("GI_ID", "ShortcutGadget", "FULLPAGE", "branding", "LINKNUMBER", "2").contains("name=\"PASSWORD\""));
	}
}
