/*
 * Static helpers that build one XML element in a StringBuffer. The BufferedWriter overloads
 * delegate to the buffer overloads, so escaping is done in one place. writeStartTag and
 * writeEndTag write the name as given, without escaping, and leave nesting and balance to the
 * caller.
 */
package com.novell.vo.gadgetManager;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Writes XML elements to a writer or a buffer.
 * <p>
 * {@code writeTag} writes {@code <tag>value</tag>} with the value escaped: {@code & < > "} become
 * entity references and carriage return and line feed become {@code &#13;} and {@code &#10;}, so the
 * output stays on one line and a parser gives back exactly the value written (a raw CR would be
 * normalised away). {@code writeCDataTag} writes {@code <tag><![CDATA[value]]></tag>}; a
 * {@code ]]>} inside the value is split across two CDATA sections. A null value (and, for CDATA, an
 * empty one) gives the empty element {@code <tag></tag>}.
 */
public class XmlUtil
{
	/**
	 * Writes {@code <tag><![CDATA[value]]></tag>}.
	 * @param tag the element name
	 * @param value the text, may be null
	 * @param out where to write
	 * @throws IOException when the writer fails
	 */
	public static void writeCDataTag(String tag, String value, BufferedWriter out) throws IOException
	{
		// The whole element is built first and then handed to the writer in a single write.
		StringBuffer sb = new StringBuffer();
		writeCDataTag(tag, value, sb);
		out.write(sb.toString());
	}

	/**
	 * Appends {@code <tag><![CDATA[value]]></tag>}.
	 * @param tag the element name
	 * @param value the text, may be null
	 * @param sb where to append
	 */
	public static void writeCDataTag(String tag, String value, StringBuffer sb)
	{
		sb.append('<').append(tag).append('>');
		if (value != null && value.length() > 0) {
			// Example: "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>". The first section holds
			// "a]]" and the second ">b", so a parser joins them back into "a]]>b".
			sb.append("<![CDATA[").append(value.replace("]]>", "]]]]><![CDATA[>")).append("]]>");
		}
		sb.append("</").append(tag).append('>');
	}

	/**
	 * Writes {@code <tag>}.
	 * @param tag the element name
	 * @param out where to write
	 * @throws IOException when the writer fails
	 */
	public static void writeStartTag(String tag, BufferedWriter out) throws IOException
	{
		// The tag name is neither checked nor escaped here or in writeEndTag.
		out.write("<" + tag + ">");
	}

	/**
	 * Writes {@code </tag>}.
	 * @param tag the element name
	 * @param out where to write
	 * @throws IOException when the writer fails
	 */
	public static void writeEndTag(String tag, BufferedWriter out) throws IOException
	{
		out.write("</" + tag + ">");
	}

	/**
	 * Writes {@code <tag>value</tag>} with the value escaped.
	 * @param tag the element name
	 * @param value the text, may be null
	 * @param out where to write
	 * @throws IOException when the writer fails
	 */
	public static void writeTag(String tag, String value, BufferedWriter out) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		writeTag(tag, value, sb);
		out.write(sb.toString());
	}

	/**
	 * Appends {@code <tag>value</tag>} with the value escaped.
	 * @param tag the element name
	 * @param value the text, may be null
	 * @param sb where to append
	 */
	public static void writeTag(String tag, String value, StringBuffer sb)
	{
		sb.append('<').append(tag).append('>');
		// An empty string also writes nothing between the tags, because the escape loop runs zero
		// times.
		if (value != null) {
			appendEscaped(value, sb);
		}
		sb.append("</").append(tag).append('>');
	}

	/** Appends the text with the XML special characters, CR and LF as references. */
	private static void appendEscaped(String value, StringBuffer sb)
	{
		// Works char by char: a surrogate pair is copied as its two chars, and single quotes and
		// other control characters pass unchanged. Example: "a<b\r\n" becomes "a&lt;b&#13;&#10;".
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\r':
					sb.append("&#13;");
					break;
				case '\n':
					sb.append("&#10;");
					break;
				default:
					sb.append(c);
			}
		}
	}
}
