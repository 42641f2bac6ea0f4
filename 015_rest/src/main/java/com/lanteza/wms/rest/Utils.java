package com.lanteza.wms.rest;

public class Utils
{
	// one of the code's hidden-string helpers: it hands back the text it is given, as it is
	public static String valueOf(String input, int key)
	{
		return input;
	}
}
