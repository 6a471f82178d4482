/*
 * Typed accessors over an insertion-ordered map that holds values read from and written to
 * property lists; the getters cast the stored object, so a value of another type throws
 * ClassCastException.
 */
package com.welronix.unityjavabridge.util;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A property-list dict: String keys in insertion order. A missing key reads as 0, null or false.
 */
public class Dictionary extends LinkedHashMap<String, Object>
{
	public int getInt(String key)
	{
		Object value = get(key);
		// Any Number works here, since PropertyList reads integers back as Long; a long outside
		// int range keeps only its low 32 bits, e.g. 4294967297 reads as 1.
		return value == null ? 0 : ((Number)value).intValue();
	}

	public String getString(String key)
	{
		return (String)get(key);
	}

	public Date getDate(String key)
	{
		return (Date)get(key);
	}

	public boolean getBoolean(String key)
	{
		Object value = get(key);
		return value != null && (Boolean)value;
	}

	@SuppressWarnings("unchecked")
	public List<Dictionary> getList(String key)
	{
		return (List<Dictionary>)get(key);
	}

	public void putInt(String key, int value)
	{
		put(key, value);
	}

	public void putLong(String key, long value)
	{
		put(key, value);
	}

	public void putString(String key, String value)
	{
		put(key, value);
	}

	public void putDate(String key, Date value)
	{
		put(key, value);
	}

	public void putBoolean(String key, boolean value)
	{
		put(key, value);
	}

	public void putList(String key, List<Dictionary> value)
	{
		put(key, value);
	}
}
