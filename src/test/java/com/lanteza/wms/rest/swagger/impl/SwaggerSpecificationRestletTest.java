/*
 * Builds a router with one annotated resource and one plain one, hands it to
 * SwaggerSpecificationRestlet and parses the JSON it returns for a GET. The spec lists only
 * resources that carry the WMS annotations. It has one operation for each verb named in restVerbs
 * and lists path parameters in path order. Its host joins the request's host name with the port
 * given to the constructor. Other HTTP methods are refused.
 */
package com.lanteza.wms.rest.swagger.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.resource.ServerResource;
import org.restlet.routing.Router;

public class SwaggerSpecificationRestletTest
{
	/**
	 * restVerbs limits the operations to get and delete, and the get and delete texts in
	 * WMSDescription become their summaries.
	 */
	@WMSDescription(text = "Server Users", get = "Retrieves the specified User", delete = "Deletes the specified User")
	@WMSConfig(restLocation = "/v2/servers/{serverName}/users/{userName}", restVerbs = "GET,DELETE")
	public static class UserResource extends ServerResource
	{
		/**
		 * Describes the userName path parameter; serverName has no such field and gets an empty
		 * description.
		 */
		@WMSPathVariable(name = "userName", description = "The user name")
		protected String name;
	}

	/**
	 * Without annotations this resource is left out of the spec, so paths holds a single entry.
	 */
	public static class UndescribedResource extends ServerResource
	{
	}

	@SuppressWarnings("unchecked")
	@Test
	public void describesTheRoutedResources() throws Exception
	{
		Router router = new Router(new Context());
		router.attach("/v2/servers/{serverName}/users/{userName}", UserResource.class);
		router.attach("/hidden", UndescribedResource.class);
		// 8087 replaces the request's port 8089 in the host field.
		SwaggerSpecificationRestlet spec = new SwaggerSpecificationRestlet(8087);
		spec.setApiInboundRoot(router);

		Response response = new Response(new Request(Method.GET, "http://example.org:8089/api-docs"));
		spec.handle(response.getRequest(), response);
		Map<String, Object> json = new ObjectMapper().readValue(response.getEntity().getText(), Map.class);

		assertEquals("example.org:8087", json.get("host"));
		Map<String, Object> paths = (Map<String, Object>) json.get("paths");
		assertEquals(1, paths.size());
		Map<String, Object> operations = (Map<String, Object>) paths.get("/v2/servers/{serverName}/users/{userName}");
		assertEquals(2, operations.size());
		assertFalse(operations.containsKey("put"));
		Map<String, Object> get = (Map<String, Object>) operations.get("get");
		assertEquals("Retrieves the specified User", get.get("summary"));
		List<Map<String, Object>> parameters = (List<Map<String, Object>>) get.get("parameters");
		// Parameters follow the order of the variables in the path template, serverName first.
		assertEquals("serverName", parameters.get(0).get("name"));
		assertEquals("", parameters.get(0).get("description"));
		assertEquals("The user name", parameters.get(1).get("description"));
	}

	@Test
	public void refusesOtherVerbs()
	{
		SwaggerSpecificationRestlet spec = new SwaggerSpecificationRestlet(8087);
		Response response = new Response(new Request(Method.POST, "http://example.org:8089/api-docs"));
		spec.handle(response.getRequest(), response);
		// POST to the spec is answered with 405.
		assertEquals(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED, response.getStatus());
	}
}
