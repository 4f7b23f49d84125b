/*
 * Gadgets read, store and forget per-session user name and password secrets through
 * AuthenticationManager, and ask the user for missing ones with a GETCREDENTIALS element. The flow
 * is: getUserInformation(key) throws SSException, so the gadget calls displayGetCredentials. The
 * user posts the form, and a later getUserInformation(req, key, default) sees the post, stores it
 * via setUserInformation and reads it back. Every key read or stored is remembered in
 * m_secretKeys, so removeSecret() deletes exactly those and usesSecretStore reports whether any
 * remain. isLoginPost alone decides whether a request's login post belongs to this instance.
 */
package com.novell.vo.gadgetManager;

import com.novell.vo.authentication.AuthenticationManager;
import com.novell.vo.authentication.BasicCredentials;
import com.novell.vo.authentication.sso.SSException;
import com.novell.vo.debug.Debug;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.servlet.http.HttpServletRequest;

/**
 * A gadget instance that uses the session's secret store (see {@link AuthenticationManager}):
 * the user names and passwords its user entered for other sites, each under a key the gadget
 * chooses (usually the site's URL or host).
 * <p>
 * When a secret is missing the gadget writes a login form with
 * {@link #displayGetCredentials(BufferedWriter, String, String, boolean, boolean, Properties)}:
 * <pre>
 * &lt;GETCREDENTIALS&gt;
 *   &lt;PROMPT&gt;text&lt;/PROMPT&gt; &lt;KEY&gt;key&lt;/KEY&gt; &lt;GI_ID&gt;id&lt;/GI_ID&gt;
 *   &lt;PARAM NAME="STATE"&gt;WIZARD&lt;/PARAM&gt; ... (the state parameters, none or more)
 *   &lt;BASIC&gt;true|false&lt;/BASIC&gt; &lt;FULLPAGE&gt;true|false&lt;/FULLPAGE&gt;
 * &lt;/GETCREDENTIALS&gt;
 * </pre>
 * (text escaped for XML). The stylesheet turns it into a form that posts {@code GI_ID},
 * {@code SSLogin} (the submit button), {@code ENTRY} (the key), {@code USERNAME},
 * {@code PASSWORD}, every PARAM as a hidden field of its NAME, {@code BASIC=true} when BASIC is
 * true and {@code FULLPAGE=...} when FULLPAGE is true. BASIC marks an HTTP Basic challenge of the
 * host named by the key: the posted credentials are then also stored as that host's Basic
 * credentials. {@link #setUserInformation} and {@link #getUserInformation(HttpServletRequest,
 * String, BasicCredentials)} store what such a form posted; posts naming another GI_ID are left
 * alone.
 */
public abstract class BaseSSGadgetInstance extends GadgetInstance
{
	private static final String DT = "BaseSSGadgetInstance";

	/** The keys of the secrets this instance has read or stored. */
	private final Set<String> m_secretKeys = new CopyOnWriteArraySet<String>();

	/**
	 * Writes the login form element without state parameters.
	 *
	 * @param out where the XML goes.
	 * @param prompt the text asking for the credentials.
	 * @param key the secret's key, posted back as ENTRY.
	 * @param basic true when an HTTP Basic challenge of the host {@code key} asks for them.
	 * @param fullPage true when the form is shown as a full page.
	 */
	public void displayGetCredentials(BufferedWriter out, String prompt, String key, boolean basic,
		boolean fullPage)
	{
		// Passing null state parameters makes the six-argument version skip the PARAM loop
		// entirely.
		displayGetCredentials(out, prompt, key, basic, fullPage, null);
	}

	/**
	 * Writes the login form element (see the class description). A write failure is logged.
	 *
	 * @param out where the XML goes.
	 * @param prompt the text asking for the credentials.
	 * @param key the secret's key, posted back as ENTRY.
	 * @param basic true when an HTTP Basic challenge of the host {@code key} asks for them.
	 * @param fullPage true when the form is shown as a full page.
	 * @param stateParams parameters the form posts back to restore the gadget's state, or null.
	 */
	public void displayGetCredentials(BufferedWriter out, String prompt, String key, boolean basic,
		boolean fullPage, Properties stateParams)
	{
		// Elements go in the fixed order PROMPT, KEY, GI_ID, PARAMs, BASIC, FULLPAGE. Every text
		// value passes through escape, so a null prompt, key or instance id yields an empty
		// element rather than the word null.
		StringBuilder sb = new StringBuilder("<GETCREDENTIALS>");
		sb.append("<PROMPT>").append(escape(prompt)).append("</PROMPT>");
		sb.append("<KEY>").append(escape(key)).append("</KEY>");
		sb.append("<GI_ID>").append(escape(getGadgetInstanceID())).append("</GI_ID>");
		if (stateParams != null) {
			// propertyNames also returns names that come only from the Properties' defaults, and
			// its order is not defined, so PARAM elements may appear in any order.
			Enumeration<?> names = stateParams.propertyNames();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				sb.append("<PARAM NAME=\"").append(escape(name)).append("\">");
				sb.append(escape(stateParams.getProperty(name))).append("</PARAM>");
			}
		}
		// A boolean appends as the literal word true or false, the values the stylesheet checks
		// for.
		sb.append("<BASIC>").append(basic).append("</BASIC>");
		sb.append("<FULLPAGE>").append(fullPage).append("</FULLPAGE>");
		sb.append("</GETCREDENTIALS>");
		try {
			out.write(sb.toString());
		} catch (IOException e) {
			// The failure is only logged at level 3, and the caller is not told that the form was
			// not written.
			Debug.log(DT, e);
		}
	}

	/**
	 * Stores credentials in the secret store. With a null key and null credentials it stores
	 * what a login form posted (ENTRY, USERNAME, PASSWORD) when the request carries SSLogin;
	 * a BASIC=true post also becomes the Basic credentials of the host ENTRY. Nothing is stored
	 * without a session, when the key or the credentials cannot be found, or when the post
	 * names another GI_ID.
	 *
	 * @param req the request, may be null.
	 * @param key the secret's key, or null for the posted ENTRY.
	 * @param credentials the credentials, or null for the posted USERNAME and PASSWORD.
	 */
	public void setUserInformation(HttpServletRequest req, String key, BasicCredentials credentials)
	{
		// This is computed once because isLoginPost both requires SSLogin and rejects posts naming
		// another GI_ID. Every later read of posted values depends on it.
		boolean posted = req != null && isLoginPost(req);
		if (key == null && posted) {
			key = req.getParameter("ENTRY");
		}
		if (credentials == null && posted) {
			credentials = new BasicCredentials(req.getParameter("USERNAME"), req.getParameter("PASSWORD"));
		}
		// Explicit arguments win over posted ones. For example, a non-null key with null
		// credentials on a login post stores the posted USERNAME and PASSWORD under the given key,
		// not under ENTRY.
		if (session == null || key == null || credentials == null) {
			return;
		}
		storeSecret(key, credentials);
		// Basic credentials are set only when the request is this instance's login post. A direct
		// call with key and credentials but no SSLogin never sets them. The key is used as the
		// host name.
		if (posted && "true".equals(req.getParameter("BASIC"))) {
			AuthenticationManager.setCredentials(session, "Basic", key, credentials, null);
		}
	}

	/**
	 * Returns the credentials stored under a key.
	 *
	 * @param key the secret's key.
	 * @return the credentials.
	 * @throws SSException when none are stored; its message is the key.
	 */
	public BasicCredentials getUserInformation(String key)
		throws SSException
	{
		BasicCredentials credentials = AuthenticationManager.getSecret(session, key);
		if (credentials == null) {
			// The key carried as the message tells the caller which secret to ask for.
			throw new SSException(key);
		}
		// Only successful reads are recorded, so removeSecret() later deletes just the keys this
		// instance actually used.
		m_secretKeys.add(key);
		return credentials;
	}

	/**
	 * Returns the credentials for a key: those a login form posted for it with this request
	 * (which are stored first), else the stored ones, else the given default.
	 *
	 * @param req the request, may be null.
	 * @param key the secret's key.
	 * @param defaultCredentials what to return when nothing is posted or stored, or null.
	 * @return the credentials.
	 * @throws SSException when there are none and no default; its message is the key.
	 */
	public BasicCredentials getUserInformation(HttpServletRequest req, String key,
		BasicCredentials defaultCredentials)
		throws SSException
	{
		// The ENTRY check stops a post made for a different key of the same instance from being
		// stored while this key is being looked up.
		if (key != null && req != null && isLoginPost(req) && key.equals(req.getParameter("ENTRY"))) {
			setUserInformation(req, null, null);
		}
		try {
			// Any SSException falls back to the default when one is given, including one for a key
			// that was never stored.
			return getUserInformation(key);
		} catch (SSException e) {
			if (defaultCredentials == null) {
				throw e;
			}
			return defaultCredentials;
		}
	}

	/**
	 * Removes every secret this instance has read or stored.
	 *
	 * @throws GadgetInstanceException when the instance has no session.
	 */
	public void removeSecret()
		throws GadgetInstanceException
	{
		// The check sits before the loop so that a missing session fails up front rather than
		// inside the per-key call.
		if (session == null) {
			throw new GadgetInstanceException("no session");
		}
		// The copy-on-write set iterates over a snapshot, so removeSecret(key) removing entries
		// during the loop does not disturb it.
		for (String key : m_secretKeys) {
			removeSecret(key);
		}
	}

	/**
	 * Removes the secret stored under a key.
	 *
	 * @param key the secret's key.
	 * @throws GadgetInstanceException when the instance has no session.
	 */
	public void removeSecret(String key)
		throws GadgetInstanceException
	{
		if (session == null) {
			throw new GadgetInstanceException("no session");
		}
		AuthenticationManager.removeSecret(session, key);
		// The key is dropped from m_secretKeys only after the store call returns. If that call
		// throws, the key stays listed.
		m_secretKeys.remove(key);
	}

	/** @return true when this instance holds secrets it has read or stored. */
	public boolean usesSecretStore()
	{
		return !m_secretKeys.isEmpty();
	}

	private void storeSecret(String key, BasicCredentials credentials)
	{
		// The key is recorded after storing, so m_secretKeys lists only keys already handed to the
		// store.
		AuthenticationManager.storeSecret(session, key, credentials);
		m_secretKeys.add(key);
	}

	private boolean isLoginPost(HttpServletRequest req)
	{
		// getParam also accepts SSLogin.x, so an image submit button counts as a login post too.
		if (getParam(req, "SSLogin") == null) {
			return false;
		}
		String id = req.getParameter("GI_ID");
		// A post without GI_ID counts as this instance's. For example, SSLogin with no GI_ID
		// passes for every instance, while GI_ID=GI-7 passes only for instance GI-7.
		return id == null || id.equals(getGadgetInstanceID());
	}

	private static String escape(String s)
	{
		// null becomes an empty string, so optional texts produce empty elements instead of
		// failing.
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only &, <, > and the double quote are replaced. The double quote matters because
			// parameter names are written inside the NAME attribute.
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
