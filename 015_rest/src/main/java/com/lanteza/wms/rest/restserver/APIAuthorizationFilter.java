/*
 * Restlet filter that lets a request reach the next Restlet only when
 * WMSRESTAPILicense.checkRESTAPIHeader returns SUCCESS_OK. Otherwise it stops the chain, puts the
 * returned status on the response and logs the method and resource reference. The static
 * getMessageHeaders helper fetches, or lazily creates, the header Series kept in a message's
 * attributes. APICORSHeaders uses that helper to add response headers.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSRESTAPILicense;

import java.util.concurrent.ConcurrentMap;

import org.restlet.Context;
import org.restlet.Message;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.engine.header.Header;
import org.restlet.routing.Filter;
import org.restlet.util.Series;

public class APIAuthorizationFilter extends Filter {

	public static final String HEADERS_KEY = "";
	
	public APIAuthorizationFilter(Context context) {
		super(context);
	}

	@Override
	protected int beforeHandle(Request request, Response response) {
		int result = Filter.CONTINUE;

		// Any status other than SUCCESS_OK blocks the request, and that same Status is set on the
		// response, so the client sees the check's own error code.
		Status status = WMSRESTAPILicense.checkRESTAPIHeader(request);
		if (status != Status.SUCCESS_OK) {
			result = Filter.STOP;
			response.setStatus(status,Severity.getChars(705 / 177, ""));

			ConfigBase.logError(Utils.valueOf("", 11 * 9)+request.getMethod().toString()+Utils.valueOf("", 35 * 21)+request.getResourceRef().toString());
	        return result;
		}

		return result;
	}
	
	@SuppressWarnings("unchecked")
	public static Series<org.restlet.engine.header.Header> getMessageHeaders(Message message) {
		Series<org.restlet.engine.header.Header> result = null;
		ConcurrentMap<String, Object> attrs = message.getAttributes();
		// A Series already stored in the attributes is reused, so headers added by several calls
		// pile up in one Series.
		result = (Series<org.restlet.engine.header.Header>) attrs.get(Utils.valueOf("", 332 / 79));
		if (result == null) {
			result = new Series<org.restlet.engine.header.Header>(org.restlet.engine.header.Header.class);
			// putIfAbsent on the ConcurrentMap means that if another caller stored a Series under
			// this key first, that Series is returned and the new one is dropped, so concurrent
			// adders share one Series.
			Series<Header> current = (Series<Header>) attrs.putIfAbsent(Severity.getChars(90 + 4, ""), result);
			if (current != null) {
				result = current;
			}
		}
		return result;
	}
}
