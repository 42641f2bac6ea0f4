/*
 * Checks that ModuleRequireSecureConnection refuses a plain client and accepts clients flagged as
 * SSL or encrypted. onAppStart runs first so that the module is set up for the app instance before
 * any onConnect.
 */
package com.lanteza.wms.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.VHost;

import org.junit.Test;

public class ModuleRequireSecureConnectionTest
{
	@Test
	public void onlySslOrEncryptedClientsMayConnect()
	{
		VHost vhost = new VHost("_defaultVHost_");
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		ModuleRequireSecureConnection module = new ModuleRequireSecureConnection();
		module.onAppStart(appInstance);

		Client plain = (Client) vhost.getClient(-1, true);
		// The plain client carries a flash version string but neither SSL nor encryption, and it
		// is refused.
		plain.setFlashVer("WIN 11,1,102,55");
		module.onConnect(plain, null, new AMFDataList());
		assertFalse(plain.isAcceptConnection());

		Client ssl = (Client) vhost.getClient(-1, true);
		ssl.setSSL(true);
		module.onConnect(ssl, null, new AMFDataList());
		assertTrue(ssl.isAcceptConnection());

		Client rtmpe = (Client) vhost.getClient(-1, true);
		rtmpe.setEncrypted(true);
		module.onConnect(rtmpe, null, new AMFDataList());
		assertTrue(rtmpe.isAcceptConnection());
	}
}
