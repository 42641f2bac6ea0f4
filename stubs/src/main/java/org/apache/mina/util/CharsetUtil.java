/*
 * Stand-in for an outside class that no package registry serves: the charset that the command
 * interface encodes its text in, the platform's default.
 */
package org.apache.mina.util;

import java.nio.charset.Charset;

public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
