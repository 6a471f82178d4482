/*
 * Serializes a tree of maps, lists and scalars to a UTF-8 XML property list that PropertyList can
 * read back. writeObjectToStream writes the plist wrapper, and writeObject recurses through the
 * value, writing each leaf through writeElement.
 */
package com.welronix.unityjavabridge.util;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Writes an object as an XML property list: a Map as dict, a List as array, String, Integer or
 * Long, Date and Boolean as string, integer, date, true and false.
 */
public class PropertyListWriter
{
	public static void writeObjectToStream(Object object, OutputStream stream) throws IOException
	{
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(stream, "UTF-8");
		serializer.startDocument("UTF-8", null);
		serializer.startTag(null, "plist");
		serializer.attribute(null, "version", "1.0");
		writeObject(serializer, object);
		serializer.endTag(null, "plist");
		serializer.endDocument();
		// Flushes so the bytes reach the stream; the stream itself stays open for the caller to
		// close.
		serializer.flush();
	}

	private static void writeObject(XmlSerializer serializer, Object object) throws IOException
	{
		if (object instanceof Map)
		{
			serializer.startTag(null, "dict");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>)object).entrySet())
			{
				// Keys are written with toString, so non-String keys come back as Strings; a null
				// key throws NullPointerException.
				writeElement(serializer, "key", entry.getKey().toString());
				writeObject(serializer, entry.getValue());
			}
			serializer.endTag(null, "dict");
		}
		else if (object instanceof List)
		{
			serializer.startTag(null, "array");
			for (Object item : (List<?>)object)
			{
				writeObject(serializer, item);
			}
			serializer.endTag(null, "array");
		}
		else if (object instanceof String)
		{
			writeElement(serializer, "string", (String)object);
		}
		else if (object instanceof Integer || object instanceof Long)
		{
			// Only Integer and Long reach here; Double, Float, other number types and null fall
			// through to the IOException at the end.
			writeElement(serializer, "integer", object.toString());
		}
		else if (object instanceof Date)
		{
			writeElement(serializer, "date", PropertyList.dateFormat().format((Date)object));
		}
		else if (object instanceof Boolean)
		{
			// Booleans are empty elements, matching the true and false cases PropertyList reads.
			String tag = (Boolean)object ? "true" : "false";
			serializer.startTag(null, tag);
			serializer.endTag(null, tag);
		}
		else
		{
			throw new IOException("Unsupported property list value: " + object);
		}
	}

	private static void writeElement(XmlSerializer serializer, String tag, String text) throws IOException
	{
		serializer.startTag(null, tag);
		serializer.text(text);
		serializer.endTag(null, tag);
	}
}
