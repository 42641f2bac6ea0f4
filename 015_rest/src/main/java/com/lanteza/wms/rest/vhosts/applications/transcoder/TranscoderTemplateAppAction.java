/*
 * Handles PUT action requests on an application-level transcoder template. It reads the vhost,
 * application and template names from the request attributes and URL-decodes the application and
 * template names. It then loads the matching TranscoderTemplateAppConfig as the redirect target
 * and delegates to ActionBase.put only when that load succeeds.
 */
package com.lanteza.wms.rest.vhosts.applications.transcoder;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.data.Status;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/transcoder/templates/{templateName}/actions/{action}", restVerbs="PUT,POST")
public class TranscoderTemplateAppAction extends ActionBase
{
	private String vhostName = null;
	private String appName = null;
	private String templateName = null;

	public Representation put(Representation entity)
	{
		Representation rep = null;
		user = getRequest().getClientInfo().getUser();

		vhostName = (String)this.getRequestAttributes().get(Severity.getChars(-37-(-57), ""));
		appName = (String)this.getRequestAttributes().get(Utils.valueOf("", -6-(-32)));
		templateName = (String)this.getRequestAttributes().get(Utils.valueOf("", 479/131));
		
		try
		{
			// Only the application and template names are decoded; vhostName is used as received.
			// If the charset is rejected, a warning carrying the query is logged, and any name not
			// yet decoded keeps its raw form.
			appName = URLDecoder.decode(appName, Severity.getChars(242/47, ""));
			templateName = URLDecoder.decode(templateName, Utils.valueOf("", 99-81));
		}
		catch (UnsupportedEncodingException e)
		{
			ConfigBase.logWarn(Utils.valueOf("", 35-(-34))+getQuery(),
					e);
		}
		
		actionRedirectObject = new TranscoderTemplateAppConfig(vhostName, appName, templateName);
		((TranscoderTemplateAppConfig)actionRedirectObject).setUser(user);
		
		// Not-found is set before loading, so a template that fails to load leaves a 404 status
		// and a null representation.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		if (((TranscoderTemplateAppConfig)actionRedirectObject).loadObject())
		{
			rep = super.put(entity);
		}		
		return rep;
	}
}
