/*
 * Checks that ModuleRTMPAuthenticate, with a secure token key set, lets a client without a token
 * play instead of shutting it down. The private secureTokenKey field is set by reflection, and
 * play is called with only the command name.
 */
package com.lanteza.wms.security;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.VHost;

import org.junit.Test;

public class ModuleRTMPAuthenticateTest
{
	@Test
	public void clientWithoutASecureTokenPlaysUnderASecureTokenKey() throws Exception
	{
		ModuleRTMPAuthenticate module = new ModuleRTMPAuthenticate();
		Field key = ModuleRTMPAuthenticate.class.getDeclaredField("secureTokenKey");
		key.setAccessible(true);
		// Setting the key directly switches on the token path without any configuration.
		key.set(module, "secret");

		// a client accepted by the challenge path is given no token
		Client client = (Client) new VHost("_defaultVHost_").getClient(-1, true);
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem("play"));
		module.play(client, null, params);

		assertFalse(client.isShutdownClient());
	}
}
