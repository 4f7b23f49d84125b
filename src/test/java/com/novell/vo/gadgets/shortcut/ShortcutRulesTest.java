/*
 * Checks the shortcut gadget's building blocks without a running portal. A link's key table goes
 * into Link and must come back unchanged from serializeLink. fixUpAppPath must double lone
 * backslashes, and ShortcutSetting must carry every Setting property through convertToSetting.
 * Configuration must apply a submitted form only to the settings the user may change, and report
 * completion only once ConfigFinish arrives. The shared SESSION and the request helper, which
 * fakes an HttpServletRequest with a dynamic proxy, feed these checks.
 */
package com.novell.vo.gadgets.shortcut;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.novell.vo.configManager.ConfigData;
import com.novell.vo.configManager.ConfigSettings;
import com.novell.vo.configManager.Configuration;
import com.novell.vo.configManager.ConfigurationComplete;
import com.novell.vo.configManager.Setting;
import com.novell.vo.configManager.SettingValue;
import com.novell.vo.sessionManager.PortalSession;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/** The rules the shortcut gadget's jobs rest on. */
class ShortcutRulesTest
{
	/**
	 * One session shared by every check; Link takes it in its constructor, and the gadget is
	 * handed it through setSession before a link is built from it.
	 */
	static final PortalSession SESSION = new PortalSession("cn=u,o=x", "u", "pw", Locale.ENGLISH, "");

	@Test
	void aSerializedLinkIsReadBackByTheLinkConstructor()
	{
		Hashtable link = new Hashtable();
		link.put("HREF", "http://site/page");
		link.put("LINKPARAM", "q=%portaluser%");
		link.put("DESC", "Page");
		link.put("BIGDESC", "The page");
		link.put("IMAGE", "http://site/i.png");
		link.put("WIDTH", "640");
		link.put("HEIGHT", "480");
		link.put("DOPOST", "1");
		link.put("HIDELINK", "0");
		link.put("USESBASIC", "0");
		// At run time this text already has every backslash doubled, so the round trip compares
		// equal whether or not reading the link doubles lone backslashes.
		link.put("APP-PATH", "C:\\\\apps\\\\tool.exe");
		link.put("location", "1");
		ShortcutGadget gadget = new ShortcutGadget();
		gadget.setSession(SESSION);
		Hashtable back = new Link(link, SESSION, gadget, new Properties()).serializeLink();
		// Only the keys put in are compared, each key naming its own failure; extra keys
		// serializeLink may add are not checked.
		for (Object key : link.keySet())
			assertEquals(link.get(key), back.get(key), (String) key);
	}

	@Test
	void appPathsGetEverySingleBackslashDoubled()
	{
		// An anonymous subclass with updateParams emptied, so the empty table is never read by it
		// and only fixUpAppPath is exercised.
		Link link = new Link(new Hashtable(), SESSION, null, new Properties()) {
			@Override
			public void updateParams(Hashtable h)
			{
			}
		};
		// Worked case: the run-time input C:\dir\\x\a.exe has lone backslashes after C: and before
		// a, and a pair before x; the lone ones become pairs and the pair is kept as two, not
		// four, giving C:\\dir\\x\\a.exe.
		assertEquals("C:\\\\dir\\\\x\\\\a.exe", link.fixUpAppPath("C:\\dir\\\\x\\a.exe"));
		// A trailing lone backslash is doubled as well, and a string without any comes back
		// unchanged.
		assertEquals("dir\\\\", link.fixUpAppPath("dir\\"));
		assertEquals("plain", link.fixUpAppPath("plain"));
	}

	@Test
	void shortcutSettingsKeepEverySettingProperty()
	{
		Setting s = new Setting();
		s.setName("URL");
		s.setType(6);
		s.setDescription("d");
		s.setRangeDescription("r");
		s.setOrder(3);
		s.setMinimumRange(1);
		s.setMaximumRange(9);
		s.setAdminConfigurable(true);
		s.setUserConfigurable(true);
		s.setRequired(true);
		s.setAllowMultipleValues(true);
		Vector values = new Vector();
		values.add(new SettingValue("a"));
		values.add(new SettingValue("b"));
		// The same Vector serves as values and available values; the later checks read the second
		// value and the available count, so both lists must arrive with their two entries.
		s.setValues(values);
		s.setAvailableValues(values);
		Setting back = new ShortcutSetting(s).convertToSetting();
		assertEquals("URL", back.getName());
		assertEquals(6, back.getType());
		assertEquals("d", back.getDescription());
		assertEquals("r", back.getRangeDescription());
		assertEquals(3, back.getOrder());
		assertEquals(1, back.getMinimumRange());
		assertEquals(9, back.getMaximumRange());
		// The four flags set true must come back true, while advanced and cumulative, never set,
		// must come back false.
		assertEquals(true, back.getAdminConfigurable() && back.getUserConfigurable() && back.getRequired()
				&& back.getAllowMultipleValues() && !back.getAdvanced() && !back.getCumulative());
		assertEquals("b", ((SettingValue) back.getValues().get(1)).getValue());
		assertEquals(2, back.getAvailableValues().size());
	}

	@Test
	void configurationAppliesASubmittedFormToTheUsersSettings() throws Exception
	{
		// merged marks only TITLE as user configurable; current is the user's own record, the one
		// that completion hands back with the accepted values in it.
		ConfigSettings merged = new ConfigSettings();
		merged.setSetting("TITLE", "Old");
		merged.setSetting("URL", "http://old/");
		merged.getSingleSettingObject("TITLE").setUserConfigurable(true);
		ConfigSettings current = new ConfigSettings();
		current.setSetting("TITLE", "Old");
		current.setSetting("URL", "http://old/");
		// A one-element array lets the anonymous callback record the ConfigData it is handed,
		// since a local variable can't be reassigned from inside it.
		ConfigData[] done = new ConfigData[1];
		ConfigurationComplete callback = new ConfigurationComplete() {
			public void configureComplete(ConfigData data)
			{
				done[0] = data;
			}

			public void configureCancel()
			{
			}
		};
		Configuration c = new Configuration(callback, merged, current, false, SESSION);
		// No ConfigFinish in this post, so no completion may be reported yet.
		c.processRequest(request("TITLE", "New", "URL", "http://evil/"));
		assertNull(done[0]);
		c.processRequest(request("TITLE", "Newer", "ConfigFinish", "OK"));
		assertSame(current, done[0]);
		assertEquals("Newer", current.getSingleSetting("TITLE"));
		assertEquals("http://old/", current.getSingleSetting("URL"));
	}

	/**
	 * Pairs name, value, ... into a map, a repeated name keeping its last value, and answers
	 * through a proxy that serves only the parameter methods and getMethod as POST; any other
	 * method gets null.
	 */
	static HttpServletRequest request(String... params)
	{
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2)
			m.put(params[i], params[i + 1]);
		return (HttpServletRequest) Proxy.newProxyInstance(ShortcutRulesTest.class.getClassLoader(),
				new Class[] {HttpServletRequest.class}, (p, method, a) -> {
					switch (method.getName()) {
					case "getParameter": return m.get(a[0]);
					// Each name holds one value, so it is wrapped in a one-element array, and a
					// name not sent gives null.
					case "getParameterValues": return m.containsKey(a[0]) ? new String[] {m.get(a[0])} : null;
					case "getParameterNames": return Collections.enumeration(m.keySet());
					case "getParameterMap":
						Map<String, String[]> pm = new HashMap<String, String[]>();
						for (Map.Entry<String, String> e : m.entrySet())
							pm.put(e.getKey(), new String[] {e.getValue()});
						return pm;
					case "getMethod": return "POST";
					default: return null;
					}
				});
	}
}
