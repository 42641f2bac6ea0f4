/*
 * Stand-in for an outside class that no package registry serves: the HTTPS server connector that
 * the REST servers register with the Restlet engine. It hands on to Restlet 2.5.0's own connector.
 */
package org.restlet.ext.simple;

import org.restlet.Server;

public class HttpsServerHelper extends org.restlet.engine.connector.HttpsServerHelper
{
	public HttpsServerHelper(Server server)
	{
		super(server);
	}
}
