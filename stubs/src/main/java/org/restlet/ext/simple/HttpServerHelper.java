/*
 * Stand-in for an outside class that no package registry serves: the HTTP server connector that
 * the REST servers register with the Restlet engine. It hands on to Restlet 2.5.0's own connector.
 */
package org.restlet.ext.simple;

import org.restlet.Server;

public class HttpServerHelper extends org.restlet.engine.connector.HttpServerHelper
{
	public HttpServerHelper(Server server)
	{
		super(server);
	}
}
