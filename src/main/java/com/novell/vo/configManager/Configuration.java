/*
 * Drives a gadget's settings form over repeated requests. processRequest applies a submitted form
 * to the current settings, and writeConfigDataXML renders the next page; both use three flags to
 * decide whether the form or the Configurable gadget's wizard is active. The instance implements
 * ConfigurationComplete so the gadget reports back to it, while the final finish or cancel goes on
 * to its own callback. usingWizard is raised before the gadget starts, writing covers the span in
 * which the gadget writes XML, and wizardEnded records an ending inside that span so the switch
 * back to the form waits for the next request. Edits go into currentConfig in place; mergedConfig
 * is only read.
 */
package com.novell.vo.configManager;

import com.novell.vo.gadgetManager.GadgetInstance;
import com.novell.vo.gadgetManager.GadgetInstanceException;
import com.novell.vo.gadgetManager.XmlUtil;
import com.novell.vo.sessionManager.PortalSession;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * The settings form of a gadget: writes the settings as XML for a stylesheet to render as a form,
 * and applies the submitted form to the gadget's current settings.
 * <p>
 * The settings shown are those of the merged settings (the gadget's available settings with their
 * defaults), in their order; their values come from the current settings, or from the merged ones
 * when the current settings lack them. A setting may be changed by a user when it is
 * user-configurable, by an administrator when it is admin- or user-configurable. The XML is
 * <pre>
 * &lt;CONFIGURATION&gt;&lt;ADMIN&gt;true|false&lt;/ADMIN&gt;
 *   &lt;SETTING&gt;&lt;NAME&gt;..&lt;/NAME&gt;&lt;TYPE&gt;n&lt;/TYPE&gt;&lt;DESCRIPTION&gt;..&lt;/DESCRIPTION&gt;
 *     [&lt;RANGEDESCRIPTION&gt;..&lt;/RANGEDESCRIPTION&gt;] [&lt;REQUIRED&gt;true&lt;/REQUIRED&gt;] [&lt;MULTIPLE&gt;true&lt;/MULTIPLE&gt;]
 *     [&lt;ADVANCED&gt;true&lt;/ADVANCED&gt;] [&lt;READONLY&gt;true&lt;/READONLY&gt;]
 *     &lt;VALUE&gt;..&lt;/VALUE&gt;...                      (not for types 6 and 7)
 *     &lt;AVAILABLEVALUE&gt;&lt;VALUE&gt;..&lt;/VALUE&gt;&lt;DISPLAY&gt;..&lt;/DISPLAY&gt;&lt;/AVAILABLEVALUE&gt;...
 *     (type 6:) &lt;TEXT&gt;..&lt;/TEXT&gt; &lt;EDIT&gt;ConfigEdit_name&lt;/EDIT&gt;
 *   &lt;/SETTING&gt;...
 * &lt;/CONFIGURATION&gt;
 * </pre>
 * (strings as CDATA; DISPLAY is the available value's display name in the session's language,
 * else the value). The form posts:
 * <ul>
 * <li>one parameter per changeable setting, named as the setting, holding its value(s); a
 * single-valued setting takes the last value sent, so a form may post a hidden "0" before a
 * check box "1"; a setting whose parameter is absent is not changed, nor are settings of type 6
 * or 7 (object settings);</li>
 * <li><code>ConfigFinish</code>: apply the values and call the callback's
 * <code>configureComplete(currentConfig)</code> (any other submission applies them only);
 * <code>ConfigCancel</code>: call <code>configureCancel()</code>, nothing applied;</li>
 * <li><code>ConfigEdit_&lt;name&gt;</code> for a type-6 setting: apply the values, then hand the
 * setting to the {@link Configurable} gadget (<code>configureSetting(name, currentConfig, isAdmin,
 * this)</code>). Until the gadget calls back, {@link #getUsingWizard()} is true: the XML written is
 * the gadget's own (its <code>getConfigData</code>) and requests go to its
 * <code>onConfigAction</code>. When the gadget's wizard ends while it writes its XML, the form
 * is written after it and getUsingWizard() stays true until the next {@link #processRequest},
 * so a caller asking before and after writing gets the same answer.</li>
 * </ul>
 * Image buttons may send "name.x" instead of "name".
 */
public class Configuration implements ConfigurationComplete
{
	/** Parameter prefix of the edit button of a type-6 setting. */
	private static final String EDIT = "ConfigEdit_";
	/** The type of settings the Configurable gadget edits, and of object settings. */
	private static final int TYPE_CONFIGURABLE = 6;
	private static final int TYPE_OBJECT = 7;

	/**
	 * Receives the final finish or cancel of the whole form; the gadget's wizard reports to this
	 * object instead.
	 */
	private final ConfigurationComplete callback;
	/**
	 * Read only: it supplies the settings listed, their order, their metadata and the fallback
	 * values.
	 */
	private final ConfigData mergedConfig;
	/**
	 * Not final: configureComplete replaces it with the settings a finished wizard hands back, and
	 * later requests and XML then use that object.
	 */
	private ConfigData currentConfig;
	private final boolean isAdmin;
	private final Configurable configurable;
	private final PortalSession session;
	/**
	 * Raised by processRequest just before the gadget's wizard starts; while true, requests and
	 * XML go to the gadget.
	 */
	private boolean usingWizard = false;
	/**
	 * True only while the gadget writes its XML inside writeConfigDataXML; a wizard that ends
	 * during that span is deferred through wizardEnded.
	 */
	private boolean writing = false;
	/**
	 * Set when the wizard ends during writing; the next processRequest clears it together with
	 * usingWizard, and writeConfigDataXML checks it to write the form after the gadget's XML.
	 */
	private boolean wizardEnded = false;

	/**
	 * @param callback      told when the user finishes or cancels
	 * @param mergedConfig  the available settings with their defaults
	 * @param currentConfig the settings being edited (changed in place)
	 * @param isAdmin       true when an administrator configures
	 * @param configurable  the gadget editing the type-6 settings, may be null
	 * @param session       the user's session (its locale picks display names)
	 */
	public Configuration(ConfigurationComplete callback, ConfigData mergedConfig, ConfigData currentConfig,
		boolean isAdmin, Configurable configurable, PortalSession session)
	{
		this.callback = callback;
		this.mergedConfig = mergedConfig;
		this.currentConfig = currentConfig;
		this.isAdmin = isAdmin;
		this.configurable = configurable;
		this.session = session;
	}

	/**
	 * A settings form without a Configurable gadget: type-6 settings are shown but not edited.
	 */
	public Configuration(ConfigurationComplete callback, ConfigData mergedConfig, ConfigData currentConfig,
		boolean isAdmin, PortalSession session)
	{
		this(callback, mergedConfig, currentConfig, isAdmin, null, session);
	}

	/**
	 * @return true while the Configurable gadget's own wizard edits a type-6 setting
	 */
	public boolean getUsingWizard()
	{
		return usingWizard;
	}

	/**
	 * Applies a request: see the class description for the parameters.
	 *
	 * @param req the request
	 * @throws GadgetInstanceException when the gadget's wizard fails
	 */
	public void processRequest(HttpServletRequest req) throws GadgetInstanceException
	{
		// Completes a deferred wizard end first, so this request is read as a form submission
		// rather than passed to the gadget.
		if (wizardEnded) {
			wizardEnded = false;
			usingWizard = false;
		}
		// The cast cannot fail: usingWizard is only raised after canEditWithGadget has checked
		// that configurable is a GadgetInstance.
		if (usingWizard) {
			((GadgetInstance) configurable).onConfigAction(req);
			return;
		}
		// Cancel is checked before any value is applied, so a cancelled form leaves currentConfig
		// untouched.
		if (param(req, "ConfigCancel") != null) {
			callback.configureCancel();
			return;
		}
		// Types 6 and 7 are skipped because the form posts no values for them; a setting whose
		// parameter is missing keeps its value, since apply returns on null.
		for (Iterator it = mergedConfig.getSettingsCollection().iterator(); it.hasNext(); ) {
			Setting s = (Setting) it.next();
			if (isEditable(s) && s.getType() != TYPE_CONFIGURABLE && s.getType() != TYPE_OBJECT) {
				apply(s, req.getParameterValues(s.getName()));
			}
		}
		// Runs after the values are applied so the gadget's wizard starts from the user's unsaved
		// edits; only the first setting whose edit button was sent is handled.
		for (Iterator it = mergedConfig.getSettingsCollection().iterator(); it.hasNext(); ) {
			Setting s = (Setting) it.next();
			if (s.getType() == TYPE_CONFIGURABLE && canEditWithGadget(s) && param(req, EDIT + s.getName()) != null) {
				// Raised before the call: if the gadget completes or cancels at once, wizardDone
				// (with writing false) lowers the flag again, and raising it afterwards would undo
				// that.
				usingWizard = true;
				configurable.configureSetting(s.getName(), currentConfig, isAdmin, this);
				// Returning here skips ConfigFinish, so the form stays open while the wizard runs.
				return;
			}
		}
		// Any other submission, such as one from a button that neither finishes nor cancels,
		// applies the values and leaves the form open.
		if (param(req, "ConfigFinish") != null) {
			callback.configureComplete(currentConfig);
		}
	}

	/**
	 * Writes the settings form as XML, or the Configurable gadget's XML while its wizard runs.
	 *
	 * @param req          the request
	 * @param out          where the XML goes
	 * @param showAdvanced also list the advanced settings
	 * @param showReadOnly also list the settings the user may not change, marked READONLY
	 * @throws IOException             when writing fails
	 * @throws GadgetInstanceException when the gadget's wizard fails
	 */
	public void writeConfigDataXML(HttpServletRequest req, BufferedWriter out, boolean showAdvanced, boolean showReadOnly)
		throws IOException, GadgetInstanceException
	{
		// If the wizard ended during an earlier write and no request has come since, the gadget is
		// not asked again and the form is written straight away.
		if (usingWizard && !wizardEnded) {
			// While this is true, a completion or cancel from the gadget only sets wizardEnded, so
			// usingWizard keeps its value for the rest of this write.
			writing = true;
			try {
				((GadgetInstance) configurable).getConfigData(req, out, null);
			}
			finally {
				// Reset in finally so that an exception from the gadget does not leave later
				// wizard endings deferred.
				writing = false;
			}
			// The wizard ended while writing, so the form follows the gadget's XML in the same
			// output.
			if (!wizardEnded) {
				return;
			}
		}
		XmlUtil.writeStartTag("CONFIGURATION", out);
		XmlUtil.writeTag("ADMIN", String.valueOf(isAdmin), out);
		for (Iterator it = mergedConfig.getSettingsCollection().iterator(); it.hasNext(); ) {
			Setting s = (Setting) it.next();
			boolean editable = isEditable(s);
			// Example: an advanced, user-configurable setting is listed only with showAdvanced. A
			// setting that only administrators may change, shown to a user, is listed only with
			// showReadOnly and is then marked READONLY.
			if ((s.getAdvanced() && !showAdvanced) || (!editable && !showReadOnly)) {
				continue;
			}
			XmlUtil.writeStartTag("SETTING", out);
			XmlUtil.writeCDataTag("NAME", s.getName(), out);
			XmlUtil.writeTag("TYPE", String.valueOf(s.getType()), out);
			XmlUtil.writeCDataTag("DESCRIPTION", s.getDescription(), out);
			if (s.getRangeDescription() != null) {
				XmlUtil.writeCDataTag("RANGEDESCRIPTION", s.getRangeDescription(), out);
			}
			flag("REQUIRED", s.getRequired(), out);
			flag("MULTIPLE", s.getAllowMultipleValues(), out);
			flag("ADVANCED", s.getAdvanced(), out);
			flag("READONLY", !editable, out);
			// Current values win. For example, merged default "blue" with no current value gives
			// VALUE blue, while a current "red" gives VALUE red.
			String[] values = currentConfig.getSetting(s.getName());
			if (values == null) {
				values = mergedConfig.getSetting(s.getName());
			}
			// Object settings carry no plain values; a type-6 setting is described by TEXT below
			// instead.
			if (s.getType() == TYPE_CONFIGURABLE || s.getType() == TYPE_OBJECT) {
				values = null;
			}
			for (int i = 0; values != null && i < values.length; i++) {
				XmlUtil.writeCDataTag("VALUE", values[i], out);
			}
			Vector available = s.getAvailableValues();
			for (int i = 0; i < available.size(); i++) {
				SettingValue v = (SettingValue) available.get(i);
				XmlUtil.writeStartTag("AVAILABLEVALUE", out);
				XmlUtil.writeCDataTag("VALUE", v.getValue(), out);
				XmlUtil.writeCDataTag("DISPLAY", display(v), out);
				XmlUtil.writeEndTag("AVAILABLEVALUE", out);
			}
			// Without a Configurable gadget, a type-6 setting is written with its name and
			// metadata only, without TEXT or EDIT.
			if (s.getType() == TYPE_CONFIGURABLE && configurable != null) {
				XmlUtil.writeCDataTag("TEXT",
					configurable.getTextualRepresentationOfSetting(s.getName(), currentConfig, isAdmin), out);
				// The EDIT name is what the form posts back, and processRequest matches it as
				// ConfigEdit_ plus the setting name.
				if (editable && canEditWithGadget(s)) {
					XmlUtil.writeCDataTag("EDIT", EDIT + s.getName(), out);
				}
			}
			XmlUtil.writeEndTag("SETTING", out);
		}
		XmlUtil.writeEndTag("CONFIGURATION", out);
	}

	/**
	 * The Configurable gadget's wizard finished: its settings become the current ones.
	 *
	 * @param config the settings the gadget edited
	 */
	public void configureComplete(ConfigData config)
	{
		// A null config keeps the settings the gadget was given, which it may have changed in
		// place.
		if (config != null) {
			currentConfig = config;
		}
		wizardDone();
	}

	/**
	 * The Configurable gadget's wizard was cancelled: the current settings stay.
	 */
	public void configureCancel()
	{
		wizardDone();
	}

	/** Leaves the gadget's wizard, at once or, while its XML is written, at the next request. */
	private void wizardDone()
	{
		// Inside writeConfigDataXML the flag must not drop, or a caller checking getUsingWizard
		// before and after writing would get different answers.
		if (writing) {
			wizardEnded = true;
		} else {
			usingWizard = false;
		}
	}

	/** Returns whether the user may change a setting. */
	private boolean isEditable(Setting s)
	{
		// Administrators may change both admin- and user-configurable settings; users may change
		// only user-configurable ones.
		return s.getUserConfigurable() || (isAdmin && s.getAdminConfigurable());
	}

	/** Returns whether the Configurable gadget can edit a type-6 setting. */
	private boolean canEditWithGadget(Setting s)
	{
		// The instanceof test also excludes a null configurable and protects the casts to
		// GadgetInstance in processRequest and writeConfigDataXML.
		return configurable instanceof GadgetInstance && isEditable(s);
	}

	/**
	 * Stores submitted values of a setting into the current settings as a new Setting (name, type,
	 * values, user-changed); nothing happens when none were sent.
	 */
	private void apply(Setting s, String[] values)
	{
		// An absent parameter or an empty value list leaves the setting unchanged.
		if (values == null || values.length == 0) {
			return;
		}
		// Example: a hidden "0" followed by a checked box "1" posts {"0","1"}, which is reduced to
		// {"1"}; an unchecked box posts only {"0"}.
		if (!s.getAllowMultipleValues()) {
			values = new String[] { values[values.length - 1] };
		}
		// a new Setting object: the old one may be shared with the caller's own copy of the settings
		currentConfig.setSetting(s.getName(), null);
		// values[0] only creates the setting; the loop below replaces its value list with all
		// submitted values, in order.
		currentConfig.setSetting(s.getName(), values[0]);
		Setting current = currentConfig.getSingleSettingObject(s.getName());
		Vector v = new Vector();
		for (int i = 0; i < values.length; i++) {
			v.add(new SettingValue(values[i]));
		}
		// The type is copied from the merged setting, and the setting is marked as changed by the
		// user.
		current.setValues(v);
		current.setType(s.getType());
		current.setUserChanged(true);
	}

	/** Returns the display name of a value in the session's language, else the value. */
	private String display(SettingValue v)
	{
		HashMap names = v.getDisplayValueMap();
		if (names != null && session != null) {
			// Only the language part of the session locale is used, so locale de_AT looks up "de";
			// with no entry, the raw value is shown.
			String name = (String) names.get(session.getLocale().getLanguage());
			if (name != null) {
				return name;
			}
		}
		return v.getValue();
	}

	/** Writes &lt;tag&gt;true&lt;/tag&gt; when the flag is set. */
	private static void flag(String tag, boolean set, BufferedWriter out) throws IOException
	{
		if (set) {
			XmlUtil.writeTag(tag, "true", out);
		}
	}

	/** Returns a request parameter, or its image-button form "name.x". */
	private static String param(HttpServletRequest req, String name)
	{
		String value = req.getParameter(name);
		// An image button posts its click coordinates as name.x and name.y instead of name, so
		// name.x stands for a pressed button.
		return (value != null) ? value : req.getParameter(name + ".x");
	}
}
