package com.novell.vo.configManager;

/**
 * A gadget that edits one of its settings itself (a type-6 setting, for example the recorded page
 * list of the HTML gadget or the links of the shortcut gadget) with its own wizard, instead of the
 * plain settings form written by {@link Configuration}.
 */
public interface Configurable
{
	/**
	 * Starts the gadget's own editor for a setting. The gadget changes <code>config</code> and calls
	 * <code>callback.configureComplete(config)</code> when the user finishes, or
	 * <code>callback.configureCancel()</code>.
	 *
	 * @param name             the setting name
	 * @param config           the settings being edited
	 * @param configuringAdmin true when an administrator configures the settings
	 * @param callback         told when the editor ends
	 */
	public void configureSetting(String name, ConfigData config, boolean configuringAdmin, ConfigurationComplete callback);

	/**
	 * Describes the current value of a setting for display in the settings form.
	 *
	 * @param name             the setting name
	 * @param config           the settings to describe
	 * @param configuringAdmin true when an administrator configures the settings
	 * @return display text (may hold HTML), or null when there is nothing to show
	 */
	public String getTextualRepresentationOfSetting(String name, ConfigData config, boolean configuringAdmin);
}
