/*
 * Wraps a JSON object parsed with Jackson into a map and offers typed getters over its top-level
 * keys. Each getter converts whichever boxed type Jackson produced, falling back to string parsing
 * for other values. The overloads that take a default catch any exception and return the default
 * instead. readValues, or the String constructor, must run before any getter, because entries is
 * null until then. copyValueOf is a static string helper used for the fixed strings across the
 * package.
 */
package com.lanteza.util;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

public class JSON
{
	/**
	 * Stays null until readValues runs; every getter dereferences it.
	 */
	private Map<String,Object> entries = null;
	
	public JSON()
	{
		
	}
	
	public JSON(String json) throws JsonParseException, JsonMappingException, IOException
	{
		readValues(json);
	}
	
	@SuppressWarnings("unchecked")
	public void readValues(String json) throws JsonParseException, JsonMappingException, IOException
	{
		// A new ObjectMapper is built on each call, and the map it returns replaces any earlier
		// entries.
		ObjectMapper mapper = new ObjectMapper();
	    // Lets field names appear without quotes in the input.
	    mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
		// Reading into Map.class means the top-level JSON value must be an object, or Jackson
		// throws.
		entries = (Map<String,Object>)mapper.readValue(json, Map.class);
	}
	
	public Map<String,Object> getEntrys()
	{
		return entries;
	}
	
	public boolean containsKey(String key)
	{
		return entries.containsKey(key);
	}
	
	/**
	 * A non-string value makes the cast throw ClassCastException, which the default overload
	 * swallows.
	 */
	public String getString(String key)
	{
		return (String)entries.get(key);
	}
	
	public String getString(String key,String defaultValue)
	{
		String value = defaultValue;
		
		try
		{
			value = getString(key);
			if (value == null)
				value = defaultValue;
		}
		catch(Exception e)
		{
			
		}
		
		return value;
	}
		
	/**
	 * Booleans are used as they are and Integers are true when nonzero. Anything else is cast to
	 * String, compared with fixed words and finally parsed as a number, so a Long or Double value
	 * throws here.
	 */
	public boolean getBoolean(String key)
	{
		boolean bval = false;
		
		Object value = entries.get(key);
		if (value instanceof Boolean)
		{
			bval = (Boolean)value;
		}
		else if (value instanceof Integer)
		{
			bval = ((Integer)value) != 0;
		}
		else
		{
			String str = ((String)value).trim().toLowerCase();
			if	(	
					(str.equals(JSON.copyValueOf("", 28 - -12)) || str.equals(JSON.copyValueOf("", 42 + 90)))
				|| 	(!(str.equals(JSON.copyValueOf("", 17 * 41)) || str.equals(JSON.copyValueOf("", 40 + 117)))
					&& (parseIntValue(str) != 0)))
			{
				bval = true;
			}
			else
			{
				bval = false;
			}
		}
		return bval;
	}
	
	public boolean getBoolean(String key,boolean defaultValue)
	{
		boolean value = defaultValue;
		
		try
		{
			value = getBoolean(key);
		}
		catch(Exception e)
		{
		}
		
		return value;
	}
	
	/**
	 * Long values are narrowed to their low 32 bits, and Doubles are truncated toward zero, for
	 * example 3.9 becomes 3.
	 */
	public int getInt(String key)
	{
		int value = 0;
		Object objValue = entries.get(key);
		
		if (objValue instanceof Integer)
		{
			value = (Integer)objValue;
		}
		else if (objValue instanceof Long)
		{
			value = (int)(long)(Long)objValue;
		}
		else if (objValue instanceof Double)
		{
			value =  (int)(double)(Double)objValue;
		}
		else
			value = parseIntValue(objValue);
		return value;
	}
	
	public int getInt(String key,int defaultValue)
	{
		int value = defaultValue;
		
		try
		{
			value = getInt(key);
		}
		catch(Exception e)
		{
		}
		
		return value;
	}
	
	/**
	 * Strings are trimmed and parsed with a radix chosen from their prefix; an unparseable string
	 * throws NumberFormatException.
	 */
	public long getLong(String key)
	{
		long value = 0;
		Object objValue = entries.get(key);
		
		if (objValue instanceof Long)
		{
			value = (long)(Long)objValue;
		}
		else if (objValue instanceof Integer)
		{
			value = (long)(int)(Integer)objValue;
		}
		else if (objValue instanceof Double)
		{
			value =  (long)(double)(Double)objValue;
		}
		else
		{
			String str = ((String)objValue).trim();
			int radix = 10;
			if (str.startsWith(Base64.split(310 / 63, "")))
			{
				radix = 16;
				str = str.substring(2);
			}
			else if (str.startsWith(""))
			{
				radix = 16;
				str = str.substring(1);
			}
			value = Long.parseLong(str,radix);
		}
		return value;
	}
	
	public long getLong(String key,long defaultValue)
	{
		long value = defaultValue;
		
		try
		{
			value = getLong(key);
		}
		catch(Exception e)
		{	
		}
		
		return value;
	}
	
	
	/**
	 * Strings go through Double.parseDouble; a missing key yields null and then a
	 * NullPointerException inside parseDouble.
	 */
	public double getDouble(String key)
	{
		double value = 0;
		Object objValue = entries.get(key);
		
		if (objValue instanceof Double)
		{
			value = (double)(Double)objValue;
		}
		else if (objValue instanceof Long)
		{
			value = (double)(long)(Long)objValue;
		}
		else if (objValue instanceof Integer)
		{
			value =  (double)(int)(Integer)objValue;
		}
		else
		{
			String str = ((String)objValue);
			value = Double.parseDouble(str);
		}
		return value;
	}
	
	public double getDouble(String key,double defaultValue)
	{
		double value = defaultValue;
		
		try
		{
			value = getDouble(key);
		}
		catch(Exception e)
		{	
		}
		
		return value;
	}	
	
	/**
	 * Parses as long, then keeps the low 32 bits, so 4294967297 becomes 1.
	 */
	private final int parseIntValue(Object objValue)
	{
		String str = ((String)objValue).trim();
		int radix = 10;
		if (str.startsWith(copyValueOf("", 755 / 195)))
		{
			radix = 16;
			str = str.substring(2);
		}
		else if (str.startsWith(""))
		{
			radix = 16;
			str = str.substring(1);
		}
		Long value = Long.parseLong(str,radix);
		return value.intValue();		
	}
	
	 /**
	  * XORs each char with key & 95 (the mask works out as (128-1)^32), with the key growing by
	  * one per char. The result is interned, so equal outputs share one instance.
	  */
	 public static String copyValueOf(String data, int seed)
	{
		char value[] = data.toCharArray();
		int len = value.length;
		int key = seed;
		int i = 0;
		int xori = (((4 << (1+4)))-1)^32;
		while(i != len)
		{
			value[i++]^=(key&xori);
			key=key+1;
		}
		return String.valueOf(value,0,len).intern();
	}
}
