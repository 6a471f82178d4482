/*
 * Parses an XML property list with a pull parser into Dictionary, List, String, Long, Boolean and
 * Date values. The constructor checks the plist root and passes the first value to readObject,
 * which recurses through dict and array elements. PropertyListWriter uses the same date pattern.
 */
package com.welronix.unityjavabridge.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads an XML property list as PropertyListWriter writes it: a dict becomes a Dictionary, an array
 * a List. A stream that is not such a list throws.
 */
public class PropertyList
{
	private final Object rootObject;

	public PropertyList(InputStream stream) throws IOException, XmlPullParserException
	{
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(stream, null);
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, "plist");
		parser.nextTag();
		rootObject = readObject(parser);
	}

	public Object getRootObject()
	{
		return rootObject;
	}

	/**
	 * Dates are kept in UTC to the millisecond, e.g. 2026-12-16T05:52:46.123Z.
	 */
	static SimpleDateFormat dateFormat()
	{
		// A new formatter on each call, since SimpleDateFormat keeps mutable state and is not safe
		// to share between threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/**
	 * Starts on the value's start tag and returns on its end tag.
	 */
	private static Object readObject(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		String tag = parser.getName();
		switch (tag)
		{
			case "dict":
				Dictionary d = new Dictionary();
				// nextTag lands on the next key's start tag, or on the dict's end tag, which ends
				// the loop; nextText leaves the parser on the key's end tag, so one more nextTag
				// reaches the value.
				while (parser.nextTag() == XmlPullParser.START_TAG)
				{
					parser.require(XmlPullParser.START_TAG, null, "key");
					String key = parser.nextText();
					parser.nextTag();
					// A repeated key overwrites the earlier value but keeps its first position in
					// the LinkedHashMap.
					d.put(key, readObject(parser));
				}
				return d;
			case "array":
				List<Object> list = new ArrayList<Object>();
				while (parser.nextTag() == XmlPullParser.START_TAG)
				{
					list.add(readObject(parser));
				}
				return list;
			case "true":
			case "false":
				parser.nextTag();
				return Boolean.valueOf(tag.equals("true"));
			case "string":
				return parser.nextText();
			case "integer":
				// Integers always come back as Long, even those written from an Integer; text that
				// is not a long throws NumberFormatException.
				return Long.valueOf(parser.nextText().trim());
			case "date":
				try
				{
					return dateFormat().parse(parser.nextText().trim());
				}
				catch (ParseException e)
				{
					throw new XmlPullParserException("Bad date: " + e.getMessage());
				}
			default:
				throw new XmlPullParserException("Unsupported property list element: " + tag);
		}
	}
}
