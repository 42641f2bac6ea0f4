package com.lanteza.wms.rest.restserver;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;

/**
 * Resource at the root of a REST application: it answers with the application's name.
 */
public class RootResource extends ServerResource
{
	@Override
	protected Representation get() throws ResourceException
	{
		return new StringRepresentation(getApplication().getName(), MediaType.TEXT_PLAIN);
	}
}
