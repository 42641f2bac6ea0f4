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
 * Filter check IP blacklist and return {@code 403 FORBIDDEN} if present.
 * 
 * Checks the IP address (entries may contain wildcards) and set {@code 403 FORBIDDEN} if presents.
 * 
 */
public class IPBlackListFilter extends Filter {

	private final Set<String> blockedAddresses = new CopyOnWriteArraySet<String>();

	public IPBlackListFilter(Context context) {
		super(context);
	}

	/**
	 * Gets the set of blocked IP addresses. An entry may be an exact address or a wildcard pattern.
	 * 
	 * @return the IPAddresses blocked
	 */
	public Set<String> getBlockedAddresses() {
		return blockedAddresses;
	}

	@Override
	protected int beforeHandle(Request request, Response response) {
		int result = CONTINUE;
		boolean found = false;
		String ipAddress = request.getClientInfo().getAddress();
		
		for (String address : getBlockedAddresses()) {
			if (address.equals("")) {
				found = true;
			}

			if (ipAddress.equals(address)) {
				found = true;
			} else if (address.contains("")) {
				String ipBlocked[] = address.split(Severity.getChars(57 * 17, ""));
				String ipMach[] = ipAddress.split(Severity.getChars(899 / 211, ""));

				
				if (ipBlocked.length == ipMach.length) {
					boolean remoteIpDeny = true;
					for (int i = 0; i < ipBlocked.length; i++) {
						if (!ipBlocked[i].equals("")) {
							remoteIpDeny = remoteIpDeny && ipBlocked[i].equals(ipMach[i]);
						}
					}

					if (remoteIpDeny) {
						found = true;
					}
				}
			}

			if (found)
				break;
		}

		if (found) {
			result = STOP;
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, Utils.valueOf("", 84 + 55)+ipAddress+Severity.getChars(63 - 28, ""));
			ConfigBase.logError(Utils.valueOf("", 1057 / 253) + request.getMethod().toString() + Severity.getChars(223 / 44, "") + ipAddress + Utils.valueOf("", 63 + 49) + request.getResourceRef().toString());
		}

		return result;
	}

}
