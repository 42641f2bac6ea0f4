/*
 * Base Restlet server resource that runs a PUT or GET on an action URL by reflectively calling a
 * method named after the action path attribute, plus a static client helper that fires such an
 * action at a remote server. doInit reads the action attribute and installs a fresh map in
 * ConfigBase's per-thread holder, and doRelease removes it, so per-request state lives only
 * between those two calls. get records the caller and URI, invokes the action method with the raw
 * query string, and renders the returned WMSResponse as XML or JSON according to the client's
 * preferred media type.
 */
package com.lanteza.wms.rest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;

public class ActionBase extends ServerResource
{

	private static final Method[] allowedMethods = new Method[] {Method.OPTIONS, Method.PUT};
	private static final String allowedMethodsText = Method.OPTIONS.toString()+""+Method.PUT.toString();
	
	protected User user;
	protected String uri;

	@WMSPathVariable(description = "The action which should be performed by the server")
	protected String action;

	/**
	 * Object whose method receives the action; when it is still null, get substitutes this
	 * resource, so a subclass can set it to route actions to another object.
	 */
	protected Object actionRedirectObject = null;	
	
	public User getUser()
	{
		return user;
	}
	public void setUser(User user)
	{
		this.user = user;
	}
	/**
	 * A url that does not start with the checked prefix (compared in lower case) gets the server
	 * URL from security prepended. An empty ConfigBase is then PUT, and the reply is decoded with
	 * XStream for XML or Jackson for JSON. A null reply or any other media type leaves the default
	 * empty response, and an IOException is logged and copied into its message.
	 */
	static public WMSResponse execAction(String url, WMSClientSecurity security)
	{
		WMSResponse resp = new WMSResponse();
		
		if (!url.toLowerCase().startsWith(Utils.valueOf("", 579 / 85))
				&& security != null
				&& security.getServerURL() != null)
			url = security.getServerURL() + url;

		try
		{
			WMSClientResource clientResource = new WMSClientResource(url, security);
			clientResource.setMethod(Method.PUT);
			
			Representation restletResp = clientResource.put(new ConfigBase());
			if (restletResp != null)
			{
				if (restletResp.getMediaType().equals(MediaType.APPLICATION_XML))
					resp = (WMSResponse)(new XstreamRepresentation(restletResp, WMSResponse.class).getObject());
				else if (restletResp.getMediaType().equals(MediaType.APPLICATION_JSON))
					resp = (WMSResponse) (new JacksonRepresentation(restletResp, WMSResponse.class).getObject());
			}
		}
		catch (IOException e)
		{
			resp.setMessage(e.getMessage());
			ConfigBase.logWarn(Utils.valueOf("", 33 * 33) + url, e);
		}

		return resp;
	}
	
	
	/**
	 * When set, get skips action dispatch entirely, reports success with a fixed message and logs
	 * a warning naming the class and action.
	 */
	public static boolean inTradeShowMode = false;
	
	protected void doInit() throws ResourceException
	{
		action = (String)getRequestAttributes().get(Severity.getChars(-64+88, ""));
		ConfigBase.getUserthreadlocal().set(new HashMap());
	}

	protected void doRelease() throws ResourceException
	{
		// Removing the entry, not just clearing it, keeps a pooled thread from carrying this
		// request's map into the next request.
		ConfigBase.getUserthreadlocal().remove();
	}
	
	/**
	 * The entity is ignored and the same dispatch as GET runs.
	 */
	@SuppressWarnings("unchecked")
	public Representation put(Representation entity)
	{
		return get();
	}
	
	@SuppressWarnings("unchecked")
	public Representation get()
	{
		ConfigBase.logDebug(Utils.valueOf("", 117+10)+getRequest().getResourceRef().toString());
		Representation rep = null;

		Request req = getRequest();
		user = req.getClientInfo().getUser();
		uri = req.getResourceRef().toString();
		String query = getRequest().getResourceRef().getQuery();		
		Map<String,Object> params = new HashMap<String,Object>();
		if (query != null)
		{
			String[] pairs = query.split("");
			for (String pair : pairs)
			{
				String[] kv = pair.split("");
				if (kv.length == 2)
					params.put(kv[0], kv[1]);
			}
		}

		// Defaults to 404, so a null action result, or a failure before a representation is built,
		// leaves the request reported as not found.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		WMSResponse resp = new WMSResponse();

		if (inTradeShowMode)
		{
			resp.success = true;
			resp.message = Severity.getChars(51-16, "");
			ConfigBase.logWarn(Utils.valueOf("", 106+58)+this.getClass().getSimpleName()+""+action+Severity.getChars(758/161, ""));
		}
		else
		{
			try
			{
				if (actionRedirectObject == null)
					actionRedirectObject = this;
				// The target method name is the action plus a fixed suffix, and the method takes
				// one String. A missing method, a reflection failure or an exception thrown inside
				// the action all end up in the catch below.
				java.lang.reflect.Method m = actionRedirectObject.getClass().getMethod(action+Severity.getChars(17*27, ""), String.class);
				// The raw query string is passed, not the params map built above.
				resp = (WMSResponse)m.invoke(actionRedirectObject, query);
			}
			catch (Exception e)
			{
				ConfigBase.logError(Utils.valueOf("", 120-21)+action);
				resp.setMessage(Utils.valueOf("", -22-54)+action);
			}
		}

		if (resp != null)
		{
			try
			{
				// Media types are compared by identity, so only the exact constants returned from
				// supportedMediaTypes match; anything else gives 415 and a null representation.
				MediaType mediatype = this.getRequest().getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
				if (mediatype == MediaType.APPLICATION_XML)
				{
					rep = new XstreamRepresentation(resp);
					ConfigBase.fixXStream(((XstreamRepresentation) rep).getXstream());
					setStatus(Status.SUCCESS_OK);
				}
				else if (mediatype == MediaType.APPLICATION_JSON)
				{
					rep = new JacksonRepresentation(resp);
					setStatus(Status.SUCCESS_OK);
				}
				else
				{
					setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					ConfigBase.logWarn(Severity.getChars(46+96, "")+mediatype.toString()+Severity.getChars(299/56, "")+this.getRequest().getResourceRef().toString());
				}
			}
			catch (Exception e)
			{
				resp.setMessage(e.getMessage());
				resp.setSuccess(false);
				ConfigBase.logWarn(Severity.getChars(874/137, "")+uri, e);
			}

		}
		
		// Null on the 404 and 415 paths and when rendering threw.
		return rep;
	}


}
