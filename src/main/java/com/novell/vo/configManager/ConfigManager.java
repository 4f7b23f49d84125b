/*
 * Keeps the portal's configuration object in a static field that init replaces, and reads portal
 * settings, ids and gadget configurations from it. Methods that go through pco() throw
 * PortalDirectoryException until init has run, while the lookup methods return null or the default
 * instead. It also hands out run-wide int ids and places new communities under a container before
 * delegating the writes to CommunityConfig. createObject is the shared first step that makes an
 * entry holding only its GUID.
 */
package com.novell.vo.configManager;

import com.novell.vo.authentication.PortalConnection;
import com.novell.vo.authentication.PortalDirectoryException;
import com.novell.vo.authentication.PortalObjectAttribute;

import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

/**
 * The portal's static state, taken from the portal configuration object given to
 * {@link #init(PCO)}: portal settings, PCO DN and id, the gadget configurations (looked up by class)
 * and a cached community container.
 * <p>
 * Choices: {@link #getPCOID()} is the PCO GUID's {@code hashCode()} made non-negative.
 * {@link #getGUIDAsInt()} counts up from a random start between 1000 and 2^30 + 1000, so the ids of
 * one run are unique and differ from the fixed small assignment ids and, very likely, from those of
 * earlier runs. {@link #lookupGadget(String)} matches a gadget's instance class or gadget class,
 * taking the gadgets in FDN order. {@link #createCommunity} puts the community under the community
 * container (its FDN's first RDN below it) when one is known, else at its FDN.
 */
public class ConfigManager
{
	/** The portal configuration object; read by AdminAPI. */
	static volatile PCO s_pco = null;

	private static volatile String s_sCommunityContainer = null;
	/**
	 * Seeded once when the class loads. For example, if nextInt returns 5, ids start at 1005, then
	 * 1006, and so on.
	 */
	private static int s_iNextID = 1000 + new Random().nextInt(1 << 30);

	/**
	 * Makes pco the portal's configuration and forgets the cached community container.
	 */
	public static synchronized void init(PCO pco)
	{
		s_pco = pco;
		// The container cached for the previous portal is dropped. createCommunity then uses the
		// new object's container until setCommunityContainer is called again.
		s_sCommunityContainer = null;
	}

	/**
	 * @return a positive int not returned before in this run
	 */
	public static synchronized int getGUIDAsInt()
	{
		return s_iNextID++;
	}

	/**
	 * @return the portal setting as an int, or def when it is absent, not a number or the manager
	 *     is not initialised
	 */
	public static int getIntPortalSetting(String name, int def)
	{
		// Local copy of the volatile field, so a concurrent init cannot clear it between the check
		// and the read.
		PCO pco = s_pco;
		String s = (pco == null) ? null : pco.getConfigSettings().getSingleSetting(name);
		if (s != null)
		{
			try
			{
				// Trimmed first, so " 30 " gives 30 while "30s" gives def.
				return Integer.parseInt(s.trim());
			}
			catch (NumberFormatException e)
			{
				// the default applies
			}
		}
		return def;
	}

	/**
	 * @return every value of the portal setting, or null when it is absent or the manager is not
	 *     initialised
	 */
	public static String[] getSetting(String name)
	{
		PCO pco = s_pco;
		return (pco == null) ? null : pco.getConfigSettings().getSetting(name);
	}

	/**
	 * @return the DN of the portal configuration object
	 */
	public static String getPCOFDN() throws PortalDirectoryException
	{
		return pco().m_sDN;
	}

	/**
	 * @return the portal's int id, derived from its GUID
	 */
	public static int getPCOID() throws PortalDirectoryException
	{
		String guid = pco().getGUID();
		if (guid == null)
			throw new PortalDirectoryException("The portal configuration object has no GUID");
		// Masking the sign bit keeps the id non-negative. For example, a hash of -5 (0xFFFFFFFB)
		// becomes 2147483643.
		return guid.hashCode() & Integer.MAX_VALUE;
	}

	/**
	 * @return the cached community container, null until set
	 */
	public static String getCommunityContainer()
	{
		return s_sCommunityContainer;
	}

	public static void setCommunityContainer(String container)
	{
		s_sCommunityContainer = container;
	}

	/**
	 * @return the portal's gadget configuration whose instance class or gadget class is className,
	 *     or null when none is or the manager is not initialised
	 */
	public static GadgetConfig lookupGadget(String className)
	{
		PCO pco = s_pco;
		if (pco == null || className == null)
			return null;
		// Copying into a TreeMap orders the gadgets by their map keys. When two gadgets share a
		// class, the one whose key sorts first wins.
		for (Object o : new TreeMap(pco.m_htGadgetConfigs).values())
		{
			GadgetConfig gc = (GadgetConfig) o;
			if (className.equals(gc.getGadgetInstanceClass()) || className.equals(gc.getGadgetClass()))
				return gc;
		}
		return null;
	}

	/**
	 * Creates the community object with its settings, pages (each with its scheme and assignment
	 * records) and GUID list, linked into the portal's community list. The community goes under the
	 * community container when one is known (cached, else the PCO's).
	 */
	public static void createCommunity(PortalConnection pc, CommunityConfig cc) throws PortalDirectoryException
	{
		String portalDN = getPCOFDN();
		String dn = cc.getFDN();
		if (dn == null)
			throw new PortalDirectoryException("The community has no DN");
		// A cached container takes precedence over the one the portal object reports.
		String container = (s_sCommunityContainer != null) ? s_sCommunityContainer : s_pco.getCommunityContainer();
		if (container != null)
		{
			try
			{
				LdapName name = new LdapName(dn);
				// LdapName index size()-1 is the leftmost RDN. So cn=Sales,ou=Old,o=Org with
				// container ou=Communities,o=Org becomes cn=Sales,ou=Communities,o=Org, and an
				// empty DN is kept as it is.
				if (name.size() > 0)
					dn = name.getRdn(name.size() - 1) + "," + container;
			}
			catch (InvalidNameException e)
			{
				throw new PortalDirectoryException("Not a DN: " + dn, e);
			}
		}
		// The rewritten DN is stored on the community before creation, so its FDN matches the
		// entry actually created.
		cc.setFDN(dn);
		cc.createObject(pc, dn, portalDN);
	}

	private static PCO pco() throws PortalDirectoryException
	{
		PCO pco = s_pco;
		if (pco == null)
			throw new PortalDirectoryException("The configuration manager is not initialised");
		return pco;
	}

	/**
	 * @return the strings of v as an array, null for null (the list attributes of the *Config
	 *     classes)
	 */
	static String[] array(Vector v)
	{
		// The typed array goes straight to writeMultiStringAttribute. An element that is not a
		// String makes toArray throw ArrayStoreException.
		return (v == null) ? null : (String[]) v.toArray(new String[v.size()]);
	}

	/**
	 * Creates an object's entry of the class holding bhObjectGUID, the GUID's UTF-8 bytes (a new
	 * UUID when guid is null): the first step of every *Config class's createObject.
	 * @return the GUID
	 */
	static String createObject(PortalConnection pc, String dn, String objectClass, String guid)
			throws PortalDirectoryException
	{
		if (guid == null)
			guid = UUID.randomUUID().toString();
		Vector vGUID = new Vector();
		// The GUID is stored as UTF-8 bytes under type 3 (binary), not as a string attribute.
		vGUID.add(guid.getBytes(StandardCharsets.UTF_8));
		Vector vAttrs = new Vector();
		vAttrs.add(new PortalObjectAttribute("bhObjectGUID", 3, vGUID));
		pc.createObject(dn, objectClass, vAttrs);
		return guid;
	}
}
