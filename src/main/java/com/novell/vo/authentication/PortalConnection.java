/*
 * Wraps one UnboundID LDAPConnection that login opens and binds and logout closes. Every other
 * public method goes through conn(), so it fails with PortalDirectoryException before login
 * succeeds or after the link drops. Reads fetch a single entry with only the wanted attributes
 * through entry(). Writes go through modify(), which puts any needed objectClass ADD in the same
 * request ahead of the value changes. The server schema is read lazily into m_schema and dropped
 * on login, logout and extendSchema, and the static tables below drive both createObject and
 * extendSchema.
 */
package com.novell.vo.authentication;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.RootDSE;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.schema.AttributeTypeDefinition;
import com.unboundid.ldap.sdk.schema.ObjectClassDefinition;
import com.unboundid.ldap.sdk.schema.ObjectClassType;
import com.unboundid.ldap.sdk.schema.Schema;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

/**
 * The portal's session with its LDAP directory (UnboundID LDAP SDK): reads and writes the portal
 * objects' attributes, creates objects, links them, keeps passwords and trustee rights, and
 * extends the schema with the portal's attribute types and object classes.
 * <p>
 * Formats: String values are UTF-8; {@code bhObjectGUID} holds the GUID string's UTF-8 bytes.
 * A dn of "" names the root DSE when reading and every naming context when searching.
 * Trustee rights are values {@code privileges#entry|subtree#trusteeDN#attribute} of the
 * protected object's {@code ACL} attribute. Before a value is written, the auxiliary class the
 * attribute needs (bhConfig, bhConfigRW, bhConfigSecretStore or bhCmAcceptList) is added to the
 * entry unless the entry's classes already allow the attribute. The 4-argument
 * {@code setPassword} also stores the given GUID in {@code bhObjectGUID}, so an object whose GUID
 * came from {@code entryUUID} keeps it from then on.
 * Every directory failure, a missing object included, is a {@link PortalDirectoryException}
 * carrying the server's result code and message.
 */
public class PortalConnection
{
	/**
	 * Prefix of the attribute type OIDs; extendSchema appends the table row number plus one, so
	 * bhObjectGUID (row 3) gets suffix 4.
	 */
	private static final String ATTRIBUTE_OID = "1.3.6.1.4.1.32473.1.1.";
	/**
	 * Prefix of the object class OIDs: structural classes take 1 to 9, and auxiliary classes
	 * continue from 10.
	 */
	private static final String CLASS_OID = "1.3.6.1.4.1.32473.1.2.";
	/**
	 * Clause for binary attributes, which is why getObjectGUID reads bhObjectGUID as bytes and
	 * decodes them.
	 */
	private static final String OCTETS = "EQUALITY octetStringMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.40";
	/**
	 * Clause for text attributes matched without case; writeMultiStringAttribute's duplicate check
	 * follows this rule once the schema is loaded.
	 */
	private static final String STRING = "EQUALITY caseIgnoreMatch SUBSTR caseIgnoreSubstringsMatch "
			+ "SYNTAX 1.3.6.1.4.1.1466.115.121.1.15";
	/**
	 * Appended after the syntax clause; multi-valued rows use an empty string, so their definition
	 * simply ends there.
	 */
	private static final String SINGLE = " SINGLE-VALUE";

	/**
	 * The portal's attribute types: name, syntax, single-value flag. The OID of row i ends in
	 * i + 1, so rows are only ever appended.
	 */
	private static final String[][] ATTRIBUTE_TYPES = {
		{"bhConfig", OCTETS, ""}, {"bhConfigRW", OCTETS, ""}, {"bhConfigSecretStore", OCTETS, ""},
		{"bhObjectGUID", OCTETS, SINGLE},
		{"bhVersion", STRING, SINGLE}, {"bhPackageName", STRING, SINGLE},
		{"bhGadgetClass", STRING, SINGLE}, {"bhGadgetInstanceClass", STRING, SINGLE},
		{"bhPublicUserName", STRING, SINGLE}, {"bhCommunityContainer", STRING, SINGLE},
		{"bhQueryString", STRING, SINGLE}, {"bhName", STRING, SINGLE}, {"bhDescription", STRING, SINGLE},
		{"bhGUIDList", STRING, ""}, {"bhLocation", STRING, ""}, {"bhGadgetArgs", STRING, ""},
		{"bhGadgetInstanceArgs", STRING, ""}, {"bhParentModuleList", STRING, ""},
		{"bhChildModuleList", STRING, ""}, {"bhPortalDN", STRING, ""}, {"bhGadgetList", STRING, ""},
		{"bhPageList", STRING, ""}, {"bhThemeList", STRING, ""}, {"bhPageSetList", STRING, ""},
		{"bhCommunityList", STRING, ""}, {"bhModuleList", STRING, ""}, {"bhGroupList", STRING, ""},
		{"bhAdminList", STRING, ""}, {"bhUserList", STRING, ""}, {"bhOwnerList", STRING, ""},
		{"bhPortalContainers", STRING, ""}, {"bhCmAssignList", STRING, ""},
		{"bhCmAcceptList", STRING, ""}, {"bhCmInviteList", STRING, ""},
		{"bhCmApprovedList", STRING, ""}, {"bhCmDeniedList", STRING, ""}, {"ACL", STRING, ""},
		{"memberQueryURL", STRING, ""}
	};

	/** Structural classes, OIDs 1..9: MUST cn, MAY every attribute above plus these. */
	private static final String[] STRUCTURAL_CLASSES = {"bhPortal", "bhGadget", "bhPage", "bhTheme",
		"bhPageSet", "bhCommunity", "bhModule", "bhPortalGroup", "dynamicGroup"};
	/**
	 * Appended after every portal attribute name to form the MAY list shared by all structural
	 * classes.
	 */
	private static final String STRUCTURAL_EXTRA = "userPassword $ member $ description";

	/** Auxiliary classes, OIDs 10..13: name and the attributes it allows. */
	private static final String[][] AUXILIARY_CLASSES = {
		{"bhConfig", "bhConfig", "bhObjectGUID", "bhGUIDList", "bhGadgetList", "bhPageList", "bhThemeList",
			"bhPageSetList", "bhCommunityList", "bhModuleList", "bhGroupList", "bhPortalDN", "ACL"},
		{"bhConfigRW", "bhConfigRW"},
		{"bhConfigSecretStore", "bhConfigSecretStore"},
		{"bhCmAcceptList", "bhCmAssignList", "bhCmAcceptList", "bhCmInviteList", "bhCmApprovedList",
			"bhCmDeniedList"}
	};

	/** Lower-case attribute name -> the auxiliary class that allows it. */
	private static final Map<String, String> AUX_FOR = new HashMap<String, String>();

	/**
	 * Skips column 0, which is the class name. Lookups lower-case the attribute name the same way,
	 * so "BHCMINVITELIST" still maps to bhCmAcceptList.
	 */
	static
	{
		for (String[] aux : AUXILIARY_CLASSES)
		{
			for (int i = 1; i < aux.length; i++)
				AUX_FOR.put(aux[i].toLowerCase(), aux[0]);
		}
	}

	private final String m_sServer;
	private final String m_sHost;
	private final int m_iPort;
	private final String m_sUser;
	private final String m_sPassword;
	/**
	 * Null before login, after logout and after a failed login; conn() refuses to work without it.
	 */
	private LDAPConnection m_conn = null;
	/**
	 * Schema cache filled by schema(); null forces a fresh read from the server.
	 */
	private Schema m_schema = null;

	/**
	 * @param server "host[:port]", port 389 by default
	 * @param user the DN to bind as
	 * @param password its password
	 */
	public PortalConnection(String server, String user, String password)
	{
		m_sServer = server;
		// Splits only when there is exactly one colon and it is not at the start. "dirhost:636"
		// gives port 636, while ":636" or an address with several colons is taken whole as the
		// host on port 389. A non-numeric port makes parseInt throw NumberFormatException.
		int i = server.lastIndexOf(':');
		if (i > 0 && server.indexOf(':') == i)
		{
			m_sHost = server.substring(0, i);
			m_iPort = Integer.parseInt(server.substring(i + 1).trim());
		}
		else
		{
			m_sHost = server;
			m_iPort = 389;
		}
		m_sUser = user;
		m_sPassword = password;
	}

	/** Connects to the server and binds as the user. */
	public void login() throws LoginException
	{
		// A repeated login closes the earlier connection first, so one instance holds one
		// connection at a time.
		if (m_conn != null)
			m_conn.close();
		// The new connection may see a different schema, so the cache is discarded.
		m_schema = null;
		try
		{
			// This constructor both connects and binds. On failure m_conn is set to null, so later
			// calls fail in conn() rather than reach the connection closed above.
			m_conn = new LDAPConnection(m_sHost, m_iPort, m_sUser, m_sPassword);
		}
		catch (LDAPException e)
		{
			m_conn = null;
			throw new LoginException(message(e), e);
		}
	}

	/** Unbinds and closes the connection. */
	public void logout() throws LogoutException
	{
		if (m_conn == null)
			throw new LogoutException("Not logged in to " + m_sServer, null);
		m_conn.close();
		m_conn = null;
		m_schema = null;
	}

	/** @return "Directory" = the root DSE's vendorName and vendorVersion */
	public Properties getProperties() throws PortalDirectoryException
	{
		// The dn "" reads the root DSE. A missing value prints as empty: vendorName "X" with no
		// vendorVersion gives "X" after trim, and with neither value the property is left out.
		SearchResultEntry dse = entry("", "vendorName", "vendorVersion");
		Properties p = new Properties();
		String name = dse.getAttributeValue("vendorName");
		String version = dse.getAttributeValue("vendorVersion");
		if (name != null || version != null)
			p.setProperty("Directory", ((name == null ? "" : name) + " " + (version == null ? "" : version)).trim());
		return p;
	}

	/**
	 * @return the entry's structural object class as the schema spells it (the most specific one),
	 *     else its last object class other than top
	 */
	public String getObjectType(String dn) throws PortalDirectoryException
	{
		// Only objectClass is fetched; an entry without it is reported as an error rather than
		// given an empty type.
		String[] classes = entry(dn, "objectClass").getObjectClassValues();
		if (classes == null || classes.length == 0)
			throw new PortalDirectoryException("No object class: " + dn);
		Schema s = schema();
		ObjectClassDefinition best = null;
		if (s != null)
		{
			// Keeps a structural class only if its superiors include the current pick. For [top,
			// person, organizationalPerson, inetOrgPerson] the pick moves from person to
			// organizationalPerson to inetOrgPerson. A less specific class listed later never
			// replaces a more specific one.
			for (String c : classes)
			{
				ObjectClassDefinition d = s.getObjectClass(c);
				if (d != null && d.getObjectClassType(s) == ObjectClassType.STRUCTURAL
						&& (best == null || d.getSuperiorClasses(s, true).contains(best)))
					best = d;
			}
		}
		if (best != null)
			return best.getNameOrOID();
		// Fallback without a usable schema: scans from the end down to index 1. [top, person,
		// inetOrgPerson] gives inetOrgPerson, while [top] falls through and returns top.
		for (int i = classes.length - 1; i > 0; i--)
		{
			if (!classes[i].equalsIgnoreCase("top"))
				return classes[i];
		}
		return classes[0];
	}

	/** @return bhObjectGUID as a String, or else the entry's entryUUID */
	public String getObjectGUID(String dn) throws PortalDirectoryException
	{
		SearchResultEntry e = entry(dn, "bhObjectGUID", "entryUUID");
		// The portal's own GUID wins over the server's entryUUID; its bytes are decoded as UTF-8,
		// matching how createObject and setPassword write them.
		byte[] guid = e.getAttributeValueBytes("bhObjectGUID");
		if (guid != null)
			return new String(guid, StandardCharsets.UTF_8);
		String uuid = e.getAttributeValue("entryUUID");
		if (uuid == null)
			throw new PortalDirectoryException("No GUID: " + dn);
		return uuid;
	}

	/** @return the first value of the attribute (dn "" = root DSE), or null when absent */
	public String readStringAttribute(String dn, String attr) throws PortalDirectoryException
	{
		// entry() throws for a missing object, so null here only means the attribute is absent;
		// with several values only the first is returned.
		return entry(dn, attr).getAttributeValue(attr);
	}

	/** @return every value of the attribute, or null when absent */
	public Vector<String> readMultiStringAttribute(String dn, String attr) throws PortalDirectoryException
	{
		String[] values = entry(dn, attr).getAttributeValues(attr);
		if (values == null)
			return null;
		Vector<String> v = new Vector<String>();
		for (String value : values)
			v.add(value);
		return v;
	}

	/** Fills each {@link PortalObjectAttribute} of the Vector with the entry's values (null when absent). */
	public void readAttributes(String dn, Vector attrs) throws PortalDirectoryException
	{
		// Names are collected in Vector order, so the second loop pairs each result with the same
		// PortalObjectAttribute.
		String[] names = new String[attrs.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = ((PortalObjectAttribute) attrs.elementAt(i)).getName();
		SearchResultEntry e = entry(dn, names);
		for (int i = 0; i < names.length; i++)
		{
			PortalObjectAttribute p = (PortalObjectAttribute) attrs.elementAt(i);
			Attribute a = e.getAttribute(names[i]);
			Vector<Object> data = null;
			if (a != null)
			{
				data = new Vector<Object>();
				// Type 3 attributes are read as raw byte arrays, all others as strings.
				if (p.getType() == 3)
				{
					for (byte[] b : a.getValueByteArrays())
						data.add(b);
				}
				else
				{
					for (String s : a.getValues())
						data.add(s);
				}
			}
			// An absent attribute gets null data, so every attribute in the Vector is overwritten
			// even when the entry lacks it.
			p.setData(data);
		}
	}

	/** Replaces every value of the attribute with this one; null removes the attribute. */
	public void writeStringAttribute(String dn, String attr, String value) throws PortalDirectoryException
	{
		// REPLACE with no values deletes the attribute and succeeds even when the attribute is
		// absent.
		if (value == null)
			modify(dn, new Modification(ModificationType.REPLACE, attr));
		else
			modify(dn, new Modification(ModificationType.REPLACE, attr, value));
	}

	/**
	 * replace: the values replace the attribute (null or empty removes it); otherwise the values
	 * not yet present are added.
	 */
	public void writeMultiStringAttribute(String dn, String attr, String[] values, boolean replace)
			throws PortalDirectoryException
	{
		// A null array is sent as an empty REPLACE, which removes the attribute; modify() adds no
		// auxiliary class for it, since it carries no value.
		if (replace)
		{
			modify(dn, new Modification(ModificationType.REPLACE, attr, values == null ? new String[0] : values));
			return;
		}
		if (values == null)
			return;
		// Additive path: current values are read once, and only the new ones are sent in a single
		// ADD, since adding an existing value is an LDAP error.
		String[] present = entry(dn, attr).getAttributeValues(attr);
		Schema s = schema();
		// Built with the schema so that hasValue compares by the attribute's matching rule; "Foo"
		// counts as present when "foo" is stored under caseIgnoreMatch.
		Attribute have = new Attribute(attr, s, present == null ? new String[0] : present);
		Vector<String> add = new Vector<String>();
		for (String v : values)
		{
			if (!have.hasValue(v))
			{
				add.add(v);
				// Merging each accepted value means a duplicate inside values is also sent only
				// once: ["a", "b", "a"] against stored ["b"] adds just "a".
				have = Attribute.mergeAttributes(have, new Attribute(attr, s, v));
			}
		}
		if (!add.isEmpty())
			modify(dn, new Modification(ModificationType.ADD, attr, add.toArray(new String[add.size()])));
	}

	/** Adds the value unless present. */
	public void addStringAttribute(String dn, String attr, String value) throws PortalDirectoryException
	{
		writeMultiStringAttribute(dn, attr, new String[] {value}, false);
	}

	/** Removes the value, or the whole attribute when value is null; nothing happens when absent. */
	public void removeStringAttribute(String dn, String attr, String value) throws PortalDirectoryException
	{
		if (value == null)
		{
			// Same no-value REPLACE as writeStringAttribute, removing the whole attribute.
			modify(dn, new Modification(ModificationType.REPLACE, attr));
			return;
		}
		try
		{
			modify(dn, new Modification(ModificationType.DELETE, attr, value));
		}
		catch (PortalDirectoryException e)
		{
			// Deleting a value that isn't there makes the server answer NO_SUCH_ATTRIBUTE, which
			// is ignored. pde() keeps the LDAPException as the cause, so its result code can be
			// checked here.
			if (!(e.getCause() instanceof LDAPException)
					|| ((LDAPException) e.getCause()).getResultCode() != ResultCode.NO_SUCH_ATTRIBUTE)
				throw e;
		}
	}

	/** Replaces the attribute with this one binary value; null removes it. */
	public void writeByteArrayAttribute(String dn, String attr, byte[] value) throws PortalDirectoryException
	{
		if (value == null)
			modify(dn, new Modification(ModificationType.REPLACE, attr));
		else
			modify(dn, new Modification(ModificationType.REPLACE, attr, value));
	}

	/** Adds to the entry those of the object classes it does not have yet. */
	public void addAuxClasses(String dn, String[] classes) throws PortalDirectoryException
	{
		// Existing classes are matched without case and requested classes are sent once each, so a
		// repeated class or one already present sends nothing.
		String[] have = entry(dn, "objectClass").getObjectClassValues();
		Vector<String> add = new Vector<String>();
		for (String c : classes)
		{
			if (!contains(have, c) && !add.contains(c))
				add.add(c);
		}
		if (!add.isEmpty())
			modify(dn, new Modification(ModificationType.ADD, "objectClass", add.toArray(new String[add.size()])));
	}

	/**
	 * Creates the entry: object classes top, objectClass and its superior classes; the RDN's
	 * values; the given attributes (type 3 values are byte[]) with the auxiliary classes they need;
	 * every attribute the class requires that is still missing (inetOrgPerson's sn and cn, ...)
	 * with the RDN's value; and a new random bhObjectGUID when the class itself allows one and
	 * none is given.
	 */
	public void createObject(String dn, String objectClass, Vector attrs) throws PortalDirectoryException
	{
		Schema s = schema();
		RDN rdn;
		try
		{
			// Parse errors become PortalDirectoryException; a dn of "" parses but has no RDN,
			// which is caught below.
			rdn = new DN(dn).getRDN();
		}
		catch (LDAPException e)
		{
			throw pde(e);
		}
		if (rdn == null)
			throw new PortalDirectoryException("Not an entry name: " + dn);
		Entry e = new Entry(dn);
		// Class order is top, then the class's superiors when the schema knows the class, then the
		// class itself.
		e.addAttribute("objectClass", "top");
		ObjectClassDefinition d = (s == null) ? null : s.getObjectClass(objectClass);
		if (d != null)
		{
			for (ObjectClassDefinition sup : d.getSuperiorClasses(s, true))
				e.addAttribute("objectClass", sup.getNameOrOID());
		}
		e.addAttribute("objectClass", objectClass);
		// A multi-valued RDN such as "cn=a+uid=b" adds every part, so the entry holds each value
		// its name needs.
		String[] names = rdn.getAttributeNames();
		String[] values = rdn.getAttributeValues();
		for (int i = 0; i < names.length; i++)
			e.addAttribute(names[i], values[i]);
		if (attrs != null)
		{
			for (Object o : attrs)
			{
				PortalObjectAttribute p = (PortalObjectAttribute) o;
				// Attributes with null data are skipped entirely, and their auxiliary class is not
				// added.
				if (p.getData() == null)
					continue;
				for (Object v : p.getData())
				{
					if (v instanceof byte[])
						e.addAttribute(p.getName(), (byte[]) v);
					else
						e.addAttribute(p.getName(), String.valueOf(v));
				}
				// Checked against the classes collected so far, so an auxiliary class added for an
				// earlier attribute isn't added twice.
				String aux = neededAux(e.getObjectClassValues(), p.getName());
				if (aux != null)
					e.addAttribute("objectClass", aux);
			}
		}
		if (d != null)
		{
			// Fills each still-missing required attribute with the first RDN value, so creating
			// "cn=Jo,..." as inetOrgPerson adds sn=Jo.
			for (AttributeTypeDefinition at : d.getRequiredAttributes(s, true))
			{
				if (!has(e, at))
					e.addAttribute(at.getNameOrOID(), values[0]);
			}
			// Added only when the schema knows the class and that class or a superior allows
			// bhObjectGUID; a GUID given in attrs is kept.
			if (!e.hasAttribute("bhObjectGUID") && allows(s, new String[] {objectClass}, "bhObjectGUID"))
				e.addAttribute("bhObjectGUID", UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
		}
		try
		{
			conn().add(e);
		}
		catch (LDAPException x)
		{
			throw pde(x);
		}
	}

	/**
	 * @return the DNs of the entries below base matching the filter (base "" = every naming
	 *     context); subtree or else one level
	 */
	public Vector<String> searchDirectory(String base, String filter, boolean subtree) throws PortalDirectoryException
	{
		return searchDirectory(base, filter, subtree ? 2 : 1);
	}

	/** @return the DNs of the entries matching the filter, scope 0 base, 1 one level, 2 subtree */
	public Vector<String> searchDirectory(String base, String filter, int scope) throws PortalDirectoryException
	{
		// Any scope other than 0 or 1 is treated as a subtree search.
		SearchScope sc = (scope == 0) ? SearchScope.BASE : (scope == 1) ? SearchScope.ONE : SearchScope.SUB;
		Vector<String> dns = new Vector<String>();
		try
		{
			String[] bases = {base};
			// An empty or null base searches each naming context the root DSE lists, in order;
			// when none are listed the result is empty.
			if (base == null || base.length() == 0)
			{
				RootDSE dse = conn().getRootDSE();
				bases = (dse == null) ? null : dse.getNamingContextDNs();
				if (bases == null)
					bases = new String[0];
			}
			for (String b : bases)
			{
				// The attribute list "1.1" asks for no attributes, because only the DNs are
				// returned.
				for (SearchResultEntry e : conn().search(b, sc, filter, "1.1").getSearchEntries())
					dns.add(e.getDN());
			}
		}
		catch (LDAPException e)
		{
			throw pde(e);
		}
		return dns;
	}

	/** Adds b to a's attrA and, when backLink, a to b's attrB. */
	public void linkObjects(String a, String attrA, String b, String attrB, boolean backLink)
			throws PortalDirectoryException
	{
		// Both writes are additive, so linking objects that are already linked changes nothing.
		addStringAttribute(a, attrA, b);
		if (backLink)
			addStringAttribute(b, attrB, a);
	}

	/** Links a portal, user, group or container to a gadget: bhGadgetList and the gadget's bhUserList. */
	public void linkObjects(String source, String gadgetDN) throws PortalDirectoryException
	{
		linkObjects(source, "bhGadgetList", gadgetDN, "bhUserList", true);
	}

	/**
	 * Gives dn the rights privs[i] on attribute attrs[i] of object objects[i] (scope subtree when
	 * inherit[i], else entry). The ACL value format has no place for protect, which is not stored.
	 */
	public void addTrustees(String dn, String[] objects, String[] attrs, int[] privs, boolean[] inherit,
			boolean[] protect) throws PortalDirectoryException
	{
		// The arrays are read by the same index and must be at least as long as objects; protect
		// is not read.
		for (int i = 0; i < objects.length; i++)
			addACL(objects[i], dn, attrs[i], privs[i], inherit[i]);
	}

	/** Adds {@code privileges#entry|subtree#trusteeDN#attr} to objectDN's ACL unless present. */
	public void addACL(String objectDN, String trusteeDN, String attr, int privileges, boolean subtree)
			throws PortalDirectoryException
	{
		// Privileges 3, subtree, trustee "cn=admin,o=org" and attribute bhConfig give
		// "3#subtree#cn=admin,o=org#bhConfig"; the additive write makes a repeated grant a no-op.
		addStringAttribute(objectDN, "ACL",
				privileges + "#" + (subtree ? "subtree" : "entry") + "#" + trusteeDN + "#" + attr);
	}

	/**
	 * @return whether the entry binds with this password (on a second connection); an empty
	 *     password is never accepted
	 */
	public boolean verifyPassword(String dn, String pwd) throws PortalDirectoryException
	{
		// An LDAP simple bind with an empty password is an unauthenticated bind that servers may
		// accept, so it would prove nothing and is refused up front.
		if (pwd == null || pwd.length() == 0)
			return false;
		LDAPConnection c = null;
		try
		{
			// A separate unbound connection is used so the bind identity of m_conn stays
			// unchanged.
			c = new LDAPConnection(m_sHost, m_iPort);
			c.bind(dn, pwd);
			return true;
		}
		catch (LDAPException e)
		{
			// Only invalid credentials give false; any other failure, such as an unreachable
			// server, is thrown.
			if (e.getResultCode() == ResultCode.INVALID_CREDENTIALS)
				return false;
			throw pde(e);
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}

	/** Replaces userPassword (null removes it); when old is not null it must be the current one. */
	public void setPassword(String dn, String old, String pwd) throws PortalDirectoryException
	{
		setPassword(dn, old, pwd, null);
	}

	/** As {@link #setPassword(String, String, String)}, also storing guid (when not null) in bhObjectGUID. */
	public void setPassword(String dn, String old, String pwd, String guid) throws PortalDirectoryException
	{
		// The old password is checked by a real bind before any change is sent.
		if (old != null && !verifyPassword(dn, old))
			throw new PortalDirectoryException("The old password of " + dn + " does not match");
		Modification mp = (pwd == null) ? new Modification(ModificationType.REPLACE, "userPassword")
				: new Modification(ModificationType.REPLACE, "userPassword", pwd);
		// Password and GUID go in one modify request, so the server applies both or neither;
		// modify() first adds bhConfig when bhObjectGUID needs it.
		if (guid == null)
			modify(dn, mp);
		else
			modify(dn, mp, new Modification(ModificationType.REPLACE, "bhObjectGUID",
					guid.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Adds to the subschema subentry every portal attribute type and object class the server
	 * lacks; those present are left alone, so this can run again.
	 */
	public void extendSchema() throws PortalDirectoryException
	{
		Schema s = schema();
		if (s == null || s.getSchemaEntry() == null)
			throw new PortalDirectoryException("The directory " + m_sServer + " publishes no schema");
		Vector<String> types = new Vector<String>();
		StringBuilder all = new StringBuilder();
		// Every name goes into the structural MAY list even when its type already exists. Only
		// missing types get a definition, so row 0 yields "( prefix1 NAME 'bhConfig' ...octets
		// clause )".
		for (int i = 0; i < ATTRIBUTE_TYPES.length; i++)
		{
			String[] t = ATTRIBUTE_TYPES[i];
			all.append(t[0]).append(" $ ");
			if (s.getAttributeType(t[0]) == null)
				types.add("( " + ATTRIBUTE_OID + (i + 1) + " NAME '" + t[0] + "' " + t[1] + t[2] + " )");
		}
		all.append(STRUCTURAL_EXTRA);
		Vector<String> classes = new Vector<String>();
		for (int i = 0; i < STRUCTURAL_CLASSES.length; i++)
		{
			// A class already on the server is left untouched and keeps its existing MAY list.
			if (s.getObjectClass(STRUCTURAL_CLASSES[i]) == null)
				classes.add("( " + CLASS_OID + (i + 1) + " NAME '" + STRUCTURAL_CLASSES[i]
						+ "' SUP top STRUCTURAL MUST cn MAY ( " + all + " ) )");
		}
		for (int i = 0; i < AUXILIARY_CLASSES.length; i++)
		{
			String[] a = AUXILIARY_CLASSES[i];
			if (s.getObjectClass(a[0]) != null)
				continue;
			StringBuilder may = new StringBuilder();
			for (int j = 1; j < a.length; j++)
				may.append(j > 1 ? " $ " : "").append(a[j]);
			// Auxiliary OIDs continue after the structural ones: bhConfigSecretStore, at row 2,
			// gets 9 + 2 + 1 = 12.
			classes.add("( " + CLASS_OID + (STRUCTURAL_CLASSES.length + i + 1) + " NAME '" + a[0]
					+ "' SUP top AUXILIARY MAY ( " + may + " ) )");
		}
		String dn = s.getSchemaEntry().getDN();
		// Dropped before writing so the next schema() call reloads the extended schema, even if a
		// write below fails.
		m_schema = null;
		// Attribute types are added before object classes, because the classes' MAY lists name
		// them.
		if (!types.isEmpty())
			modify(dn, new Modification(ModificationType.ADD, "attributeTypes", types.toArray(new String[types.size()])));
		if (!classes.isEmpty())
			modify(dn, new Modification(ModificationType.ADD, "objectClasses", classes.toArray(new String[classes.size()])));
	}

	//==========================================================================
	// Private helpers
	//==========================================================================

	private LDAPConnection conn() throws PortalDirectoryException
	{
		// isConnected also catches a link that was closed after login.
		if (m_conn == null || !m_conn.isConnected())
			throw new PortalDirectoryException("Not logged in to " + m_sServer);
		return m_conn;
	}

	/** The server's schema (read once per login and after extendSchema), or null when it has none. */
	private Schema schema() throws PortalDirectoryException
	{
		// Loaded at most once per login unless extendSchema clears it; a null result is requested
		// again on the next call.
		if (m_schema == null)
		{
			try
			{
				m_schema = conn().getSchema();
			}
			catch (LDAPException e)
			{
				throw pde(e);
			}
		}
		return m_schema;
	}

	/** @return the entry with these attributes; a missing entry throws */
	private SearchResultEntry entry(String dn, String... attrs) throws PortalDirectoryException
	{
		SearchResultEntry e;
		try
		{
			// getEntry returns null for a missing entry, which becomes an exception here, so
			// callers never get null.
			e = conn().getEntry(dn, attrs);
		}
		catch (LDAPException x)
		{
			throw pde(x);
		}
		if (e == null)
			throw new PortalDirectoryException("No such object: " + dn);
		return e;
	}

	/** Applies the modifications, first adding the auxiliary classes the written attributes need. */
	private void modify(String dn, Modification... mods) throws PortalDirectoryException
	{
		Vector<Modification> all = new Vector<Modification>();
		String[] classes = null;
		for (Modification m : mods)
		{
			// Only value-carrying writes of attributes in AUX_FOR can need a class; removals and
			// all other attributes pass straight through.
			if (!m.hasValue() || !AUX_FOR.containsKey(m.getAttributeName().toLowerCase()))
				continue;
			if (classes == null)
				classes = entry(dn, "objectClass").getObjectClassValues();
			String aux = neededAux(classes, m.getAttributeName());
			if (aux != null)
			{
				// The objectClass ADD goes ahead of the value changes in the same request, so the
				// attribute is allowed when it is written. The local list grows, so two attributes
				// of the same class add that class only once.
				all.add(new Modification(ModificationType.ADD, "objectClass", aux));
				String[] more = new String[classes.length + 1];
				System.arraycopy(classes, 0, more, 0, classes.length);
				more[classes.length] = aux;
				classes = more;
			}
		}
		for (Modification m : mods)
			all.add(m);
		try
		{
			conn().modify(dn, all);
		}
		catch (LDAPException e)
		{
			throw pde(e);
		}
	}

	/** @return the auxiliary class to add so that an entry of these classes may hold attr, or null */
	private String neededAux(String[] classes, String attr) throws PortalDirectoryException
	{
		// No class is needed for attributes outside AUX_FOR, or when the entry already has the
		// class.
		String aux = AUX_FOR.get(attr.toLowerCase());
		if (aux == null || contains(classes, aux))
			return null;
		Schema s = schema();
		// When the schema shows that an existing class, such as a structural bh class, already
		// allows attr, nothing is added; without a schema the class is always added.
		return (s != null && allows(s, classes, attr)) ? null : aux;
	}

	/**
	 * Checks required and optional attributes, including those inherited from superior classes;
	 * classes the schema doesn't know are skipped.
	 */
	private static boolean allows(Schema s, String[] classes, String attr)
	{
		for (String c : classes)
		{
			ObjectClassDefinition d = s.getObjectClass(c);
			if (d == null)
				continue;
			for (AttributeTypeDefinition at : d.getRequiredAttributes(s, true))
			{
				if (at.hasNameOrOID(attr))
					return true;
			}
			for (AttributeTypeDefinition at : d.getOptionalAttributes(s, true))
			{
				if (at.hasNameOrOID(attr))
					return true;
			}
		}
		return false;
	}

	private static boolean has(Entry e, AttributeTypeDefinition at)
	{
		// Matches the OID or any of the type's names, so an attribute written under an alias still
		// counts as present.
		if (e.hasAttribute(at.getOID()))
			return true;
		for (String n : at.getNames())
		{
			if (e.hasAttribute(n))
				return true;
		}
		return false;
	}

	private static boolean contains(String[] values, String value)
	{
		if (values != null)
		{
			for (String v : values)
			{
				if (v.equalsIgnoreCase(value))
					return true;
			}
		}
		return false;
	}

	private static String message(LDAPException e)
	{
		// One format for login and directory failures alike: the result code name, a colon, then
		// the exception text.
		return e.getResultCode().getName() + ": " + e.getMessage();
	}

	private static PortalDirectoryException pde(LDAPException e)
	{
		return new PortalDirectoryException(message(e), e);
	}
}
