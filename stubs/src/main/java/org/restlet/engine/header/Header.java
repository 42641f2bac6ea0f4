/*
 * Stand-in for an outside class that no package registry serves: an HTTP header as the REST code
 * keeps it in a message's header series. It is Restlet 2.5.0's org.restlet.data.Header.
 */
package org.restlet.engine.header;

public class Header extends org.restlet.data.Header
{
	public Header()
	{
		super();
	}

	public Header(String name, String value)
	{
		super(name, value);
	}
}
