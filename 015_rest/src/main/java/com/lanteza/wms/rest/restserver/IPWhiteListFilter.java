package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

/**
 * Filter check IP whitelist and return {@code 403 FORBIDDEN} if not present.
 * 
 * Checks the IP address (entries may contain wildcards) and set {@code 403 FORBIDDEN} if not presents.
 * 
 */
public class IPWhiteListFilter extends Filter {

	private final Set<String> allowedAddresses = new CopyOnWriteArraySet<String>();

	public IPWhiteListFilter(Context context) {
		super(context);
	}

	/**
	 * Gets the set of allowed IP addresses. An entry may be an exact address or a wildcard pattern.
	 * 
	 * @return the IPAddresses allowed
	 */
	public Set<String> getAllowedAddresses() {
		return allowedAddresses;
	}

	@Override
	protected int beforeHandle(Request request, Response response) {
		int result = CONTINUE;
		boolean found = false;
		String ipAddress = request.getClientInfo().getAddress();
		
		for (String address : getAllowedAddresses()) {
			if (address.equals("")) {
				found = true;
			}

			if (ipAddress.equals(address)) {
				found = true;
			} else if (address.contains("")) {
				String ipAllowed[] = address.split(Utils.valueOf("", 49 - 31));
				String ipMach[] = ipAddress.split(Severity.getChars(604 / 121, ""));

				if (ipAllowed.length == ipMach.length) {
					boolean remoteIpAllow = true;
					for (int i = 0; i < ipAllowed.length; i++) {
						if (!ipAllowed[i].equals("")) {
							remoteIpAllow = remoteIpAllow && ipAllowed[i].equals(ipMach[i]);
						}
					}

					if (remoteIpAllow) {
						found = true;
					}
				}
			}

			if (found)
				break;
		}

		if (!found) {
			result = STOP;
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, Utils.valueOf("", 41 * 33)+ipAddress+Utils.valueOf("", 116 + 73));
			ConfigBase.logError(Severity.getChars(-12 - 4, "") + request.getMethod().toString() + Utils.valueOf("", 12 + 108) + ipAddress + Utils.valueOf("", 468 / 156) + request.getResourceRef().toString());
		}

		return result;
	}

}
