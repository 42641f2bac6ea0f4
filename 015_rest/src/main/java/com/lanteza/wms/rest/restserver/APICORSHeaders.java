/*
 * Restlet filter that adds CORS response headers only when a domain value read from the request's
 * header Series names the same host domain as the requested resource. The headers are added
 * through APIAuthorizationFilter.getMessageHeaders, so they land in the response's header Series.
 * OPTIONS preflight requests are then answered here with 204 No Content; all other requests pass
 * on.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.routing.Filter;
import org.restlet.util.Series;

/**
 * Filter that adds CORS headers
 */
public class APICORSHeaders extends Filter {

	private static final Method[] ALLOWED_METHODS = new Method[] { Method.OPTIONS, Method.GET, Method.PUT, Method.POST, Method.DELETE };

	/**
	 * Header value built from the same five methods as ALLOWED_METHODS, joined with the literal
	 * separator, and sent on every matching response.
	 */
	private static final String ALLOWED_METHODS_HEADER = Method.OPTIONS.toString() + "" + Method.GET.toString() + "" + Method.PUT.toString() + "" + Method.POST.toString()
			+ "" + Method.DELETE.toString();

	public APICORSHeaders(Context context) {
		super(context);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected int beforeHandle(Request request, Response response) {
		int result = CONTINUE;

		// Request headers are read from the attributes as a Series, so a single named value can be
		// taken with getFirstValue.
		Series<Header> originHeader = (Series<Header>) request.getAttributes().get(Utils.valueOf("", 286 / 49));
		String allowedDomains = originHeader.getFirstValue(Utils.valueOf("", 17 * 41));
		// Host domains are compared without port or scheme and ignoring case, so an origin on port
		// 8080 and a resource on port 8087 of the same host match. A request from any other host
		// gets no CORS headers but still continues.
		if (!StringUtils.isEmpty(allowedDomains) && request.getResourceRef().getHostDomain().equalsIgnoreCase(new Reference(allowedDomains).getHostDomain())) {
			// Echo the requesting origin back when it is on this server's own host
			APIAuthorizationFilter.getMessageHeaders(response).add(Severity.getChars(292 / 58, ""), allowedDomains);
			APIAuthorizationFilter.getMessageHeaders(response).add(Utils.valueOf("", 45 * 59), "");
			// Add the Methods allowed for this resource
			APIAuthorizationFilter.getMessageHeaders(response).add(Severity.getChars(13 + 68, ""), ALLOWED_METHODS_HEADER);

			// if is OPTIONS set response status with no content (only Headers)
			if (Method.OPTIONS.equals(request.getMethod())) {
				// For OPTIONS, returning STOP with 204 keeps the request from the next Restlet;
				// other methods keep CONTINUE and go on with the headers already attached.
				response.setStatus(Status.SUCCESS_NO_CONTENT);
				result = STOP;
			}
		}

		return result;
	}
}
