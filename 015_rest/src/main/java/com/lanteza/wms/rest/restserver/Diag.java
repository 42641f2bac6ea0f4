/*
 * Restlet that answers every request with a plain-text report listing the method, resource
 * reference, client address, agent name and agent version, each on its own line after a fixed
 * label; for an authenticated user it adds the name and that user's groups from UsersConfig.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;

/**
 * Response simple diagnose info about the request
 */
public class Diag extends Restlet {

	Logger log = Logger.getLogger(Diag.class.getName());

	public Diag(Context context) {
		super(context);
	}

	@Override
	public void handle(Request request, Response response) {
		// create response message
		String responseText = Severity.getChars(49 * 19, "")+request.getMethod()+"\n";
		responseText += Utils.valueOf("", 730 / 148) + request.getResourceRef() + "\n";
		responseText += Severity.getChars(87 + 68, "")+request.getClientInfo().getAddress()+"\n";
		responseText += Utils.valueOf("", 66 - 37) + request.getClientInfo().getAgentName() + "\n";
		responseText += Utils.valueOf("", 1052 / 201) + request.getClientInfo().getAgentVersion() + "\n";
		// User lines appear only when the request carries an authenticated user; for other
		// requests the text ends after the agent version line.
		if (request.getClientInfo().getUser() != null) {
			String username = request.getClientInfo().getUser().getName();
			// Groups come from the server's user configuration, looked up by the authenticated
			// name, not from the request itself.
			UserConfig uc = UsersConfig.getUser(username);
			responseText += Severity.getChars(51 - 18, "") + username + "\n";
			responseText += Utils.valueOf("", 61 * 27);
			// The counter puts the separator only before the second and later groups, so groups a
			// and b print as a, separator, b, with no trailing separator.
			int i = 0;
			for (String g : uc.getGroups()) {
				if (i > 0)
					responseText += Utils.valueOf("", 803 / 158);
				responseText += g;
				i++;
			}
			responseText += "\n";
		}

		// The built text becomes a TEXT_PLAIN entity; no status is set here.
		response.setEntity(responseText, MediaType.TEXT_PLAIN);
	}

}
