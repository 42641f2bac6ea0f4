/*
 * Answers GET requests with a Swagger 2.0 document in JSON, built anew on each request from the
 * routes of the router set through setApiInboundRoot. Each template route whose target resource
 * class carries WMSDescription becomes a path. Each of its verbs with a non-empty description
 * becomes an operation tagged with the description text. Each template variable becomes a required
 * string path parameter, described by the matching WMSPathVariable field. Until the router is set,
 * the document has no paths.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Finder;
import org.restlet.routing.Route;
import org.restlet.routing.Router;
import org.restlet.routing.TemplateRoute;

/**
 * Serves the Swagger 2.0 specification of the REST API, built from the routes of the
 * API's router: each resource's path, the verbs its WMSDescription describes and the
 * path variables its fields describe. The API itself answers on the given port.
 */
public class SwaggerSpecificationRestlet extends Restlet
{
	/**
	 * Used only to build the host entry; the port of the request itself plays no part.
	 */
	private final int apiPort;
	private Router apiInboundRoot;
	private String jsonPath;
	private String basePath;

	public SwaggerSpecificationRestlet(int apiPort)
	{
		this.apiPort = apiPort;
	}

	public void setApiInboundRoot(Router apiInboundRoot)
	{
		this.apiInboundRoot = apiInboundRoot;
	}

	public void setJsonPath(String jsonPath)
	{
		this.jsonPath = jsonPath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath;
	}

	@Override
	public void handle(Request request, Response response)
	{
		super.handle(request, response);

		// Only GET is answered; any other method gets 405 with no body.
		if (!Method.GET.equals(request.getMethod()))
		{
			response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			return;
		}
		// With jsonPath /swagger.json, a request for /api/swagger.json passes and /api/other gets
		// 404; a null or empty jsonPath accepts any path.
		if (jsonPath != null && !jsonPath.isEmpty() && !request.getResourceRef().getPath().endsWith(jsonPath))
		{
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return;
		}

		try
		{
			String json = new ObjectMapper().writeValueAsString(getSpecification(request.getResourceRef().getHostDomain()));
			response.setEntity(new StringRepresentation(json, MediaType.APPLICATION_JSON));
			response.setStatus(Status.SUCCESS_OK);
		}
		catch (IOException e)
		{
			// A serialization failure becomes a 500 that carries the exception.
			response.setStatus(Status.SERVER_ERROR_INTERNAL, e);
		}
	}

	public Map<String, Object> getSpecification(String hostDomain)
	{
		Map<String, Object> info = new LinkedHashMap<String, Object>();
		// The title is null when the restlet is not within an application; the version is left
		// empty.
		info.put("title", getApplication() == null ? null : getApplication().getName());
		info.put("version", "");

		Map<String, Object> spec = new LinkedHashMap<String, Object>();
		spec.put("swagger", "2.0");
		spec.put("info", info);
		// Host domain media1 and port 8087 give media1:8087.
		spec.put("host", hostDomain + ":" + apiPort);
		spec.put("basePath", basePath == null || basePath.isEmpty() ? "/" : basePath);

		Map<String, Object> paths = new LinkedHashMap<String, Object>();
		if (apiInboundRoot != null)
		{
			for (Route route : apiInboundRoot.getRoutes())
			{
				// Only routes that lead to a Finder carry a resource class to describe; any other
				// route is left out.
				if (!(route instanceof TemplateRoute) || !(route.getNext() instanceof Finder))
					continue;

				Class<?> resourceClass = ((Finder) route.getNext()).getTargetClass();
				WMSDescription description = resourceClass.getAnnotation(WMSDescription.class);
				if (description == null)
					continue;

				TemplateRoute templateRoute = (TemplateRoute) route;
				List<Map<String, Object>> parameters = new ArrayList<Map<String, Object>>();
				for (String variable : templateRoute.getTemplate().getVariableNames())
				{
					Map<String, Object> parameter = new LinkedHashMap<String, Object>();
					parameter.put("name", variable);
					parameter.put("in", "path");
					parameter.put("required", true);
					parameter.put("type", "string");
					parameter.put("description", getPathVariableDescription(resourceClass, variable));
					parameters.add(parameter);
				}

				// All operations of one path share the same parameters list object.
				Map<String, Object> operations = new LinkedHashMap<String, Object>();
				addOperation(operations, "get", description.get(), description.text(), parameters);
				addOperation(operations, "put", description.put(), description.text(), parameters);
				addOperation(operations, "post", description.post(), description.text(), parameters);
				addOperation(operations, "delete", description.delete(), description.text(), parameters);
				// A route with no described verb is dropped; a later route with the same pattern
				// replaces the earlier one.
				if (!operations.isEmpty())
					paths.put(templateRoute.getTemplate().getPattern(), operations);
			}
		}
		spec.put("paths", paths);
		return spec;
	}

	private static void addOperation(Map<String, Object> operations, String verb, String summary, String tag, List<Map<String, Object>> parameters)
	{
		// No summary means the verb is left out of the path.
		if (summary == null || summary.isEmpty())
			return;

		Map<String, Object> operation = new LinkedHashMap<String, Object>();
		operation.put("summary", summary);
		List<String> tags = new ArrayList<String>();
		tags.add(tag);
		operation.put("tags", tags);
		operation.put("parameters", parameters);
		operations.put(verb, operation);
	}

	private static String getPathVariableDescription(Class<?> resourceClass, String variable)
	{
		// Walks up from the resource class, so a field in the subclass wins over a same-named one
		// in a superclass. The field's own name stands in when the annotation gives none, and no
		// match gives an empty description.
		for (Class<?> clazz = resourceClass; clazz != null; clazz = clazz.getSuperclass())
		{
			for (Field field : clazz.getDeclaredFields())
			{
				WMSPathVariable pathVariable = field.getAnnotation(WMSPathVariable.class);
				if (pathVariable == null)
					continue;

				String name = pathVariable.name().isEmpty() ? field.getName() : pathVariable.name();
				if (name.equals(variable))
					return pathVariable.description();
			}
		}
		return "";
	}
}
