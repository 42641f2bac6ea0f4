package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSResponse;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.service.StatusService;

/**
 * Status service of the REST applications: an error without an entity of its own is
 * answered with a failed WMSResponse in the media type the client prefers, as the
 * REST clients read a response.
 */
public class WowzaStatusService extends StatusService
{
	@Override
	public Representation toRepresentation(Status status, Request request, Response response)
	{
		WMSResponse wmsResponse = new WMSResponse();
		wmsResponse.setSuccess(false);
		wmsResponse.setMessage(status.getDescription());

		MediaType mediaType = request.getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
		if (mediaType == MediaType.APPLICATION_XML || mediaType == MediaType.TEXT_XML)
		{
			XstreamRepresentation<WMSResponse> rep = new XstreamRepresentation<WMSResponse>(wmsResponse);
			ConfigBase.fixXStream(rep.getXstream());
			return rep;
		}
		if (mediaType == MediaType.APPLICATION_JSON)
			return new JacksonRepresentation<WMSResponse>(wmsResponse);

		return super.toRepresentation(status, request, response);
	}
}
