package com.novell.vo.configManager;

/**
 * Callback of a configuration dialog or wizard: it is told once the user finished (with the
 * settings to keep) or cancelled.
 */
public interface ConfigurationComplete
{
	/**
	 * The user finished configuring.
	 *
	 * @param config the complete settings the user chose
	 */
	public void configureComplete(ConfigData config);

	/**
	 * The user cancelled; the previous settings stay.
	 */
	public void configureCancel();
}
