/*
 * Keeps named Setting objects in an insertion-ordered map and converts them to and from the XML
 * text stored in a record's data. A document built from a record stays empty until readSettings
 * runs, which clears the map and parses the record. getRecordData walks the map in order to
 * rebuild the text, so the written order follows the order in which names were first added. String
 * accessors return SettingValue values. Object settings pass each value through Java serialization
 * and hexadecimal text, and decoding is limited to a fixed set of class names.
 */
package com.novell.vo.configManager;

import com.novell.vo.gadgetManager.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A settings document: named {@link Setting}s in the order they were added, read from and written
 * to the data of an {@link ObjectConfigRecord}.
 * <p>
 * The stored form is one line of UTF-8 XML written with {@link XmlUtil#writeTag} (text escaped,
 * CR/LF as character references):
 * <pre>
 * &lt;SETTINGS&gt;
 *   &lt;SETTING&gt;&lt;NAME&gt;name&lt;/NAME&gt;&lt;TYPE&gt;0&lt;/TYPE&gt;
 *     &lt;VALUE&gt;text&lt;/VALUE&gt;                       (one per value, in order)
 *     &lt;VALUE&gt;&lt;DATA&gt;text&lt;/DATA&gt;&lt;DISPLAY LANG="en"&gt;title&lt;/DISPLAY&gt;...&lt;/VALUE&gt;
 *                                              (a value with display names)
 *     &lt;AVAILABLEVALUE&gt;...&lt;/AVAILABLEVALUE&gt;       (available values, same shape as VALUE)
 *     &lt;DESCRIPTION&gt; &lt;RANGEDESCRIPTION&gt;           (only when not null or empty)
 *     &lt;ORDER&gt; &lt;MINIMUMRANGE&gt; &lt;MAXIMUMRANGE&gt;      (only when not 0)
 *     &lt;ADMINCONFIGURABLE&gt;true&lt;/ADMINCONFIGURABLE&gt; and likewise ADVANCED,
 *     ALLOWMULTIPLEVALUES, CUMULATIVE, OVERWRITEABLE, REQUIRED, USERCHANGED,
 *     USERCONFIGURABLE                         (only when true)
 *   &lt;/SETTING&gt;...
 * &lt;/SETTINGS&gt;
 * </pre>
 * (without the line breaks and blanks shown). A VALUE with element children is read as DATA plus
 * DISPLAY names, otherwise its text is the value. A null value is written as an empty VALUE and
 * reads back as "". Empty record data means no settings; data that is not such a document makes
 * {@link #readSettings()} throw {@code IllegalArgumentException}.
 * <p>
 * Object settings (type 7): each object is written with {@code ObjectOutputStream} and kept as one
 * value in upper-case hexadecimal. Decoding accepts only the classes of the settings objects
 * (strings, boxed numbers and booleans, {@code Vector}, {@code Hashtable}, {@code Properties},
 * {@code ArrayList}, {@code HashMap}, {@code Object[]} and the portal's own {@code com.novell.vo}
 * classes); a value that cannot be decoded is left out of the result.
 */
public class ConfigSettings implements ConfigData, Serializable
{
	private static final long serialVersionUID = 1L;

	/** Classes an object setting may contain besides com.novell.vo.* */
	private static final Set ALLOWED_CLASSES = new HashSet(Arrays.asList(new String[] {
		"java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
		"java.lang.Short", "java.lang.Byte", "java.lang.Double", "java.lang.Float",
		"java.lang.Boolean", "java.lang.Character", "java.util.Vector", "java.util.Hashtable",
		"java.util.Properties", "java.util.ArrayList", "java.util.HashMap",
		"java.util.LinkedHashMap", "[Ljava.lang.Object;" }));

	/** The elements of the boolean Setting properties, in the order written */
	private static final String[] FLAGS = { "ADMINCONFIGURABLE", "ADVANCED", "ALLOWMULTIPLEVALUES",
		"CUMULATIVE", "OVERWRITEABLE", "REQUIRED", "USERCHANGED", "USERCONFIGURABLE" };

	/** name -> Setting, in insertion order */
	private LinkedHashMap settings = new LinkedHashMap();
	/** The record readSettings parses, if any */
	private transient ObjectConfigRecord record = null;

	/** Makes an empty settings document. */
	public ConfigSettings()
	{
	}

	/**
	 * Makes a settings document holding the given Setting objects (not copies).
	 * @param settings name -> Setting
	 */
	public ConfigSettings(Hashtable settings)
	{
		// The order follows the Hashtable's iteration order, not the order in which the caller
		// inserted the entries.
		if (settings != null) {
			this.settings.putAll(settings);
		}
	}

	/**
	 * Makes a settings document for a record; {@link #readSettings()} loads it.
	 * @param record the record whose data is the document
	 */
	public ConfigSettings(ObjectConfigRecord record)
	{
		// Only stores the record; nothing is parsed until readSettings, so the document is empty
		// in the meantime.
		this.record = record;
	}

	/**
	 * Adds a setting, replacing one of the same name.
	 * @param name the setting name
	 * @param values its values (SettingValue)
	 * @param userConfigurable whether a user may change it
	 * @param adminConfigurable whether an administrator may change it
	 */
	public void addNewSetting(String name, Vector values, boolean userConfigurable, boolean adminConfigurable)
	{
		Setting s = new Setting();
		s.setName(name);
		s.setValues(values);
		s.setUserConfigurable(userConfigurable);
		s.setAdminConfigurable(adminConfigurable);
		// A put under an existing name replaces the Setting but keeps its earlier position in the
		// order.
		settings.put(name, s);
	}

	/**
	 * Replaces the settings with those of the record given to the constructor (nothing happens
	 * when there is none).
	 * @throws IllegalArgumentException when the record data is not a settings document
	 */
	public void readSettings()
	{
		if (record == null) {
			return;
		}
		// Cleared before parsing. A parse that fails part way leaves the map empty or holding only
		// the settings read before the failure.
		settings.clear();
		String text = new String(record.getRecordData(), StandardCharsets.UTF_8);
		// Whitespace-only data counts as empty: no settings and no exception.
		if (text.trim().length() == 0) {
			return;
		}
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// Rejects documents that have a DOCTYPE declaration and leaves entity references
			// unexpanded. A parser that lacks the feature makes setFeature throw
			// ParserConfigurationException, which the final catch turns into
			// IllegalArgumentException.
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			f.setExpandEntityReferences(false);
			DocumentBuilder db = f.newDocumentBuilder();
			// DefaultHandler ignores warnings and recoverable errors instead of printing them.
			// Fatal errors still throw SAXException into the catch below.
			db.setErrorHandler(new DefaultHandler());
			// Parses the raw bytes rather than the decoded text, so the XML declaration, or the
			// UTF-8 default, decides the encoding.
			Document doc = db.parse(new ByteArrayInputStream(record.getRecordData()));
			Element root = doc.getDocumentElement();
			if (!"SETTINGS".equals(root.getTagName())) {
				throw new IllegalArgumentException("Settings record has root " + root.getTagName());
			}
			// Only SETTING children are read; other elements and any text between them are
			// skipped. A later SETTING with the same NAME replaces the earlier one but keeps the
			// earlier one's position.
			for (Iterator it = children(root).iterator(); it.hasNext(); ) {
				Element e = (Element) it.next();
				if ("SETTING".equals(e.getTagName())) {
					Setting s = readSetting(e);
					settings.put(s.getName(), s);
				}
			}
		} catch (IllegalArgumentException e) {
			// Passes IllegalArgumentException through unwrapped, including the
			// NumberFormatException from a bad TYPE, ORDER or range number. Parser and I/O
			// failures are wrapped below, with the cause kept.
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("Bad settings record: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the settings document as stored in a record.
	 * @return the UTF-8 XML document
	 */
	public byte[] getRecordData()
	{
		StringBuffer sb = new StringBuffer("<SETTINGS>");
		for (Iterator it = settings.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry) it.next();
			Setting s = (Setting) entry.getValue();
			sb.append("<SETTING>");
			// NAME is taken from the map key rather than from the Setting's own name.
			XmlUtil.writeTag("NAME", (String) entry.getKey(), sb);
			XmlUtil.writeTag("TYPE", Integer.toString(s.getType()), sb);
			// writeValues calls size() on each list, so both the values and the available values
			// must be non-null Vectors.
			writeValues("VALUE", s.getValues(), sb);
			writeValues("AVAILABLEVALUE", s.getAvailableValues(), sb);
			// Omitted when null or empty, and numbers when 0. A later read therefore sets these
			// fields only when they held something.
			if (s.getDescription() != null && s.getDescription().length() > 0) {
				XmlUtil.writeTag("DESCRIPTION", s.getDescription(), sb);
			}
			if (s.getRangeDescription() != null && s.getRangeDescription().length() > 0) {
				XmlUtil.writeTag("RANGEDESCRIPTION", s.getRangeDescription(), sb);
			}
			if (s.getOrder() != 0) {
				XmlUtil.writeTag("ORDER", Integer.toString(s.getOrder()), sb);
			}
			if (s.getMinimumRange() != 0) {
				XmlUtil.writeTag("MINIMUMRANGE", Integer.toString(s.getMinimumRange()), sb);
			}
			if (s.getMaximumRange() != 0) {
				XmlUtil.writeTag("MAXIMUMRANGE", Integer.toString(s.getMaximumRange()), sb);
			}
			// The getters must be listed in the same order as FLAGS, because index i pairs a value
			// with its element name. readSetting matches by tag name, so order does not matter
			// there.
			boolean[] flags = { s.getAdminConfigurable(), s.getAdvanced(), s.getAllowMultipleValues(),
				s.getCumulative(), s.getOverwriteable(), s.getRequired(), s.getUserChanged(),
				s.getUserConfigurable() };
			for (int i = 0; i < FLAGS.length; i++) {
				if (flags[i]) {
					XmlUtil.writeTag(FLAGS[i], "true", sb);
				}
			}
			sb.append("</SETTING>");
		}
		sb.append("</SETTINGS>");
		// The whole document is built as one string and encoded once, which matches the UTF-8
		// parse in readSettings.
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Sets a setting to the text of an int.
	 * @param name the setting name
	 * @param value the value
	 */
	public void setIntSetting(String name, int value)
	{
		// Stored as decimal text, so -3 becomes "-3". An existing setting keeps its type.
		setSetting(name, Integer.toString(value));
	}

	/**
	 * Adds a whole setting under its name, replacing one of the same name.
	 * @param s the setting (its name must be set)
	 */
	public void setSetting(Setting s)
	{
		if (s.getName() == null) {
			throw new IllegalArgumentException("Setting without a name");
		}
		settings.put(s.getName(), s);
	}

	public void setSetting(String name, String value)
	{
		// On an existing object setting only the values change. Its type stays 7 while the new
		// value is plain text, so getSingleObjectSetting then returns null for it.
		if (value == null) {
			settings.remove(name);
			return;
		}
		Vector v = new Vector();
		v.add(new SettingValue(value));
		getOrCreate(name).setValues(v);
	}

	public String[] getSetting(String name)
	{
		Setting s = (Setting) settings.get(name);
		if (s == null) {
			return null;
		}
		// Every element must be a SettingValue. A setting with no values gives an empty array, not
		// null.
		Vector v = s.getValues();
		String[] result = new String[v.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((SettingValue) v.elementAt(i)).getValue();
		}
		return result;
	}

	public String[] getSettingNames()
	{
		return (String[]) settings.keySet().toArray(new String[settings.size()]);
	}

	public Collection getSettingsCollection()
	{
		// Returns the live values view, so removing from it removes settings from this document.
		return settings.values();
	}

	public HashMap getSettingsHashMap()
	{
		// A LinkedHashMap copy, so the setting order survives behind the HashMap return type. The
		// Setting objects inside are shared, not copied.
		return new LinkedHashMap(settings);
	}

	public String getSingleSetting(String name)
	{
		String[] values = getSetting(name);
		return (values == null || values.length == 0) ? null : values[0];
	}

	public String getSingleSetting(String name, String defaultValue)
	{
		String value = getSingleSetting(name);
		return (value == null) ? defaultValue : value;
	}

	public Setting getSingleSettingObject(String name)
	{
		return (Setting) settings.get(name);
	}

	public Object[] getObjectSetting(String name)
	{
		String[] values = getSetting(name);
		if (values == null) {
			return null;
		}
		List result = new ArrayList();
		// Each value is decoded on its own. For example, three stored values with one corrupt give
		// an array of two, so array indexes need not match stored positions.
		for (int i = 0; i < values.length; i++) {
			try {
				result.add(decode(values[i]));
			} catch (Exception e) {
				// an undecodable value is left out
			}
		}
		return result.toArray();
	}

	public Object getSingleObjectSetting(String name)
	{
		String value = getSingleSetting(name);
		if (value == null) {
			return null;
		}
		try {
			return decode(value);
		} catch (Exception e) {
			return null;
		}
	}

	public void setObjectSetting(String name, Object value)
	{
		if (value == null) {
			settings.remove(name);
			return;
		}
		// An Object[] is split into one value per element. getSingleObjectSetting later returns
		// only its first element, while getObjectSetting returns all of them.
		Object[] objects = (value instanceof Object[]) ? (Object[]) value : new Object[] { value };
		Vector v = new Vector();
		for (int i = 0; i < objects.length; i++) {
			// A value that cannot be serialized makes encode throw IllegalArgumentException before
			// the setting is touched, because the Vector is built before getOrCreate.
			v.add(new SettingValue(encode(objects[i])));
		}
		Setting s = getOrCreate(name);
		s.setType(Setting.TYPE_OBJECT);
		s.setValues(v);
	}

	/** A new settings document holding the same Setting objects, in order, as cd (empty for null). */
	static ConfigSettings copyOf(ConfigData cd)
	{
		ConfigSettings cs = new ConfigSettings();
		if (cd != null) {
			// getSettingsHashMap gives a new map whose entries are added in its iteration order.
			// For a ConfigSettings, that is insertion order.
			cs.settings.putAll(cd.getSettingsHashMap());
		}
		return cs;
	}

	/** Returns the named setting, adding a new one of type 0 when absent. */
	private Setting getOrCreate(String name)
	{
		Setting s = (Setting) settings.get(name);
		if (s == null) {
			s = new Setting();
			s.setName(name);
			settings.put(name, s);
		}
		return s;
	}

	/** Writes each SettingValue as a tag: text, or DATA plus DISPLAY names. */
	private static void writeValues(String tag, Vector values, StringBuffer sb)
	{
		for (int i = 0; i < values.size(); i++) {
			SettingValue sv = (SettingValue) values.elementAt(i);
			HashMap display = sv.getDisplayValueMap();
			// Without display names the value becomes a plain tag, which readValue reads back
			// through its no-children path.
			if (display == null || display.isEmpty()) {
				XmlUtil.writeTag(tag, sv.getValue(), sb);
				continue;
			}
			// Raw tags are appended here because the content is child elements, not text for
			// writeTag to escape.
			sb.append('<').append(tag).append('>');
			XmlUtil.writeTag("DATA", sv.getValue(), sb);
			for (Iterator it = display.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry e = (Map.Entry) it.next();
				// DISPLAY is built by hand because it carries a LANG attribute. The names come out
				// in HashMap order, which can differ between writes of the same value.
				sb.append("<DISPLAY LANG=\"").append(escape(String.valueOf(e.getKey()))).append("\">");
				sb.append(escape(e.getValue() == null ? "" : e.getValue().toString())).append("</DISPLAY>");
			}
			sb.append("</").append(tag).append('>');
		}
	}

	/** Escapes text for an attribute or element content. */
	private static String escape(String s)
	{
		// Tab, CR and LF become character references. This keeps attribute-value normalisation
		// from turning them into spaces and keeps the document on one line.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\t': sb.append("&#9;"); break;
				case '\r': sb.append("&#13;"); break;
				case '\n': sb.append("&#10;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Reads one SETTING element. */
	private static Setting readSetting(Element e)
	{
		Setting s = new Setting();
		Vector values = new Vector();
		Vector available = new Vector();
		for (Iterator it = children(e).iterator(); it.hasNext(); ) {
			Element c = (Element) it.next();
			String tag = c.getTagName();
			String text = c.getTextContent();
			if ("NAME".equals(tag)) {
				s.setName(text);
			} else if ("TYPE".equals(tag)) {
				// TYPE, ORDER and the ranges must be decimal after trimming. Anything else throws
				// NumberFormatException, which readSettings lets through.
				s.setType(Integer.parseInt(text.trim()));
			} else if ("VALUE".equals(tag)) {
				values.add(readValue(c));
			} else if ("AVAILABLEVALUE".equals(tag)) {
				available.add(readValue(c));
			} else if ("DESCRIPTION".equals(tag)) {
				s.setDescription(text);
			} else if ("RANGEDESCRIPTION".equals(tag)) {
				s.setRangeDescription(text);
			} else if ("ORDER".equals(tag)) {
				s.setOrder(Integer.parseInt(text.trim()));
			} else if ("MINIMUMRANGE".equals(tag)) {
				s.setMinimumRange(Integer.parseInt(text.trim()));
			} else if ("MAXIMUMRANGE".equals(tag)) {
				s.setMaximumRange(Integer.parseInt(text.trim()));
			} else {
				// A flag is true only for the text true in any case, such as "TRUE" or " true ".
				// Any other text sets false, and tags not listed are ignored.
				boolean b = "true".equalsIgnoreCase(text.trim());
				if ("ADMINCONFIGURABLE".equals(tag)) {
					s.setAdminConfigurable(b);
				} else if ("ADVANCED".equals(tag)) {
					s.setAdvanced(b);
				} else if ("ALLOWMULTIPLEVALUES".equals(tag)) {
					s.setAllowMultipleValues(b);
				} else if ("CUMULATIVE".equals(tag)) {
					s.setCumulative(b);
				} else if ("OVERWRITEABLE".equals(tag)) {
					s.setOverwriteable(b);
				} else if ("REQUIRED".equals(tag)) {
					s.setRequired(b);
				} else if ("USERCHANGED".equals(tag)) {
					s.setUserChanged(b);
				} else if ("USERCONFIGURABLE".equals(tag)) {
					s.setUserConfigurable(b);
				}
			}
		}
		// NAME is required because it is the map key. Both value lists are set even when empty, so
		// a read setting never has null values.
		if (s.getName() == null) {
			throw new IllegalArgumentException("SETTING without NAME");
		}
		s.setValues(values);
		s.setAvailableValues(available);
		return s;
	}

	/** Reads a VALUE or AVAILABLEVALUE element. */
	private static SettingValue readValue(Element e)
	{
		// A value with any child element is read as structured. Text outside DATA and DISPLAY is
		// then dropped, and a missing DATA gives "".
		List parts = children(e);
		if (parts.isEmpty()) {
			return new SettingValue(e.getTextContent());
		}
		String data = "";
		HashMap display = new HashMap();
		for (Iterator it = parts.iterator(); it.hasNext(); ) {
			Element c = (Element) it.next();
			if ("DATA".equals(c.getTagName())) {
				data = c.getTextContent();
			} else if ("DISPLAY".equals(c.getTagName())) {
				display.put(c.getAttribute("LANG"), c.getTextContent());
			}
		}
		SettingValue sv = new SettingValue(data);
		if (!display.isEmpty()) {
			// Set on the field directly, leaving the map null when there were no DISPLAY children.
			sv.displayValueMap = display;
		}
		return sv;
	}

	/** The child elements of an element. */
	private static List children(Element e)
	{
		List result = new ArrayList();
		// Only element nodes are kept, which skips whitespace text and comments between tags.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				result.add(n);
			}
		}
		return result;
	}

	/** Serializes an object and writes the bytes as upper-case hexadecimal. */
	private static String encode(Object o)
	{
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(o);
			// close flushes the stream's buffered block data, so the bytes are complete only after
			// it.
			out.close();
			byte[] b = bytes.toByteArray();
			char[] hex = "0123456789ABCDEF".toCharArray();
			StringBuffer sb = new StringBuffer(b.length * 2);
			for (int i = 0; i < b.length; i++) {
				// Each byte gives two digits, high nibble first. Masking with 0xF undoes sign
				// extension, so byte -84 (0xAC) gives "AC".
				sb.append(hex[(b[i] >> 4) & 0xF]).append(hex[b[i] & 0xF]);
			}
			return sb.toString();
		} catch (IOException e) {
			throw new IllegalArgumentException("Object setting cannot be serialized: " + e.getMessage(), e);
		}
	}

	/** Decodes a hexadecimal value and reads the serialized object, allowing only known classes. */
	private static Object decode(String hex) throws IOException, ClassNotFoundException
	{
		// An odd length, such as "ABC", cannot form whole bytes, so it is rejected before any
		// parsing.
		if (hex.length() % 2 != 0) {
			throw new IOException("Odd length of an object setting value");
		}
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IOException("Not a hexadecimal object setting value");
			}
			// For example, "7F" gives hi 7 and lo 15, so 0x7F. Values above 127 wrap to negative
			// bytes through the cast.
			b[i] = (byte) ((hi << 4) + lo);
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(b))
		{
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				// Runs for every class descriptor in the stream, including superclasses and field
				// types of the objects. That is why java.lang.Number is listed next to the boxed
				// types.
				String name = desc.getName();
				if (!ALLOWED_CLASSES.contains(name) && !name.startsWith("com.novell.vo.")) {
					throw new InvalidClassException(name, "Class not allowed in an object setting");
				}
				return super.resolveClass(desc);
			}

			protected Class resolveProxyClass(String[] interfaces) throws IOException
			{
				// Proxy classes are refused whatever interfaces they name.
				throw new InvalidClassException("Proxy class not allowed in an object setting");
			}
		};
		try {
			return in.readObject();
		} finally {
			// The stream is closed even when readObject throws, and the exception still reaches
			// the caller, which drops the value.
			in.close();
		}
	}
}
