/*
 * Expands %name% macros in a string from the session's macro table in one left-to-right pass. At
 * each '%', parseMacroString asks nameEnd whether a valid name and a closing '%' follow, and only
 * then looks up the lower-cased name in PortalSession.getMacroValues(). Unknown names, invalid
 * names and lone percent signs are copied through one character at a time. Replaced values are
 * appended and never rescanned.
 */
package com.novell.vo.serviceProviders;

import com.novell.vo.sessionManager.PortalSession;

import java.util.Properties;

/**
 * Expands portal macros in gadget settings. A macro is <code>%name%</code>, the name made of
 * letters, digits, '_', '.' and '-'; it is replaced by the value the session keeps for the
 * lower-cased name ({@link PortalSession#getMacroValues()}). Everything else is left as it is:
 * macros the session has no value for (for example <code>%username%</code>, which gadgets fill from
 * the credentials vault themselves), <code>%*name%</code> macros (resolved later by the gadgets)
 * and lone or URL-escape percent signs. A replaced value is not scanned again.
 * <p>
 * The boolean argument says whether the result is sent to the target site (request URLs,
 * parameters, credentials, redirects): then every macro is expanded. When it is false the result
 * is shown or written into the portal page (images, descriptions, replacement text, recorded URLs),
 * and a macro whose value is the session user's password is left unexpanded, so the password never
 * appears in portal output.
 */
public class NPSMacroParser
{
	/**
	 * Replaces the session's macros in a string.
	 *
	 * @param s           the string, may be null
	 * @param session     the session whose macro values are used, may be null (nothing is replaced)
	 * @param toTargetSite true when the result goes to the target site, false when it is displayed
	 * @return the string with the known macros replaced; null when <code>s</code> is null
	 */
	public static String parseMacroString(String s, PortalSession session, boolean toTargetSite)
	{
		// With no '%' nothing can change, so the very same string object is returned without
		// building a buffer.
		if (s == null || session == null || s.indexOf('%') == -1) {
			return s;
		}
		Properties values = session.getMacroValues();
		String password = session.getPassword();
		StringBuffer sb = new StringBuffer(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			// Example: in "50%%user%" the '%' at index 2 gives -1 because nameEnd meets '%' at
			// once, while the '%' at index 3 is closed at index 8 with the name "user".
			int end = (c == '%') ? nameEnd(s, i + 1) : -1;
			if (end != -1) {
				String value = values.getProperty(s.substring(i + 1, end).toLowerCase());
				// A null or empty session password marks no value as secret; otherwise any macro
				// whose value equals the password counts, whatever its name.
				boolean secret = password != null && password.length() > 0 && password.equals(value);
				if (value != null && (toTargetSite || !secret)) {
					sb.append(value);
					// Jumping past the closing '%' is what keeps a replaced value from being
					// scanned again.
					i = end + 1;
					continue;
				}
			}
			// not a known macro: keep the '%' and scan on, so its closing '%' may open the next macro
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/** Returns the index of the '%' closing a macro name starting at <code>start</code>, or -1. */
	private static int nameEnd(String s, int start)
	{
		int i = start;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '%') {
				// Two adjacent percent signs give an empty name, which is not a macro.
				return (i > start) ? i : -1;
			}
			if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '-') {
				return -1;
			}
			i++;
		}
		return -1;
	}
}
