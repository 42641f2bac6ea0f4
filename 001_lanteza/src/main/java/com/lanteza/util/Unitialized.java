/*
 * Holds an optional value. get returns the supplied default while the value is null, and set(null)
 * returns the holder to that unset state.
 */
package com.lanteza.util;

public class Unitialized<T>
{
	private T value = null;

	public Unitialized()
	{
	}

	public Unitialized(T v)
	{
		value = v;
	}

	public void set(T v)
	{
		value = v;
	}

	public T get(T default_val)
	{
		if (value == null)
			return default_val;
		return value;
	}

	@Override
	public String toString()
	{
		if (value == null)
			return JSON.copyValueOf("", 6);
		return value.getClass().toString() + Base64.split(50, "(3") + value.toString();
	}

}
