/*
 * Exercises secure tokens. ModuleSecureToken2 binds a token from the connect parameters to the
 * first client, refuses a second holder, removes the first holder because the definition has
 * doKill set, refuses unknown or absent tokens, and frees the token on disconnect. The shared
 * SecureTokenManager of the vhost holds the token list that the module reads.
 * SecureTokenHTTP.status is checked against its client IP and its start and end times in seconds.
 */
package com.lanteza.wms.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.VHost;

import org.junit.Test;

public class ModuleSecureToken2Test
{
	/**
	 * Builds the connect parameters: command name, transaction id 1.0, an empty command object,
	 * and the token as the fourth item, which is where the module looks for it.
	 */
	static AMFDataList connectParams(String token)
	{
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem("connect"));
		params.add(new AMFDataItem(1.0));
		params.add(new AMFDataItem());
		params.add(new AMFDataItem(token));
		return params;
	}

	@Test
	public void tokenIsAcceptedOnceAndSecondHolderRejectedAndFirstKilled()
	{
		VHost vhost = new VHost("_defaultVHost_");
		SecureTokenDef def = new SecureTokenDef("tmpl", "secret");
		def.setDoKill(true);
		SecureTokenManager stm = SecureTokenManager.getInstance(vhost);
		// The token is put straight into the manager's list, so no template generation is needed
		// before connect.
		stm.getTokenList().put("tok-1", new SecureToken("tok-1", def));

		ModuleSecureToken2 module = new ModuleSecureToken2();
		Client first = (Client) vhost.getClient(-1, true);
		module.onConnect(first, null, connectParams("tok-1"));
		assertTrue(first.isAcceptConnection());
		// A successful connect records the client on the token, which is how a second holder is
		// recognized.
		assertSame(first, stm.getTokenList().get("tok-1").getClient());

		Client second = (Client) vhost.getClient(-1, true);
		module.onConnect(second, null, connectParams("tok-1"));
		assertFalse(second.isAcceptConnection());
		// With doKill set, the earlier holder is removed from the vhost, so looking up its id
		// returns null.
		assertNull("the client holding the token is killed", vhost.getClient(first.getClientId()));

		// unknown token and no token at all are both refused
		Client third = (Client) vhost.getClient(-1, true);
		module.onConnect(third, null, connectParams("unknown"));
		assertFalse(third.isAcceptConnection());
		AMFDataList noToken = connectParams("x");
		// Removing index 3 drops the token and leaves three parameters.
		noToken.remove(3);
		module.onConnect(third, null, noToken);
		assertFalse(third.isAcceptConnection());

		// a disconnect frees the token
		module.onDisconnect(first);
		// Disconnecting the holder removes the token entry entirely, not just its client.
		assertNull(stm.getTokenList().get("tok-1"));
	}

	@Test
	public void httpTokenChecksTimeWindowAndClientIp()
	{
		IApplicationInstance appInstance = new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_");
		SecureTokenHTTP token = new SecureTokenHTTP(appInstance, "live/cam?secret", "SHA-256", false);
		token.setClientIP("10.0.0.1");
		// Start and end times are Unix seconds, so a window of 60 s either side of now contains
		// the current time.
		long now = System.currentTimeMillis() / 1000L;
		token.setStartTime(now - 60);
		token.setEndTime(now + 60);
		assertEquals(SecureTokenHTTP.IS_VALID, token.status("10.0.0.1"));
		assertEquals(SecureTokenHTTP.CLIENTIP_MISMATCH, token.status("10.0.0.2"));
		token.setEndTime(now - 1);
		assertEquals(SecureTokenHTTP.TIME_INVALID, token.status("10.0.0.1"));
		// With end 0 and a start one minute ahead, the result is still TIME_INVALID, so the start
		// bound is checked by itself.
		token.setEndTime(0);
		token.setStartTime(now + 60);
		assertEquals(SecureTokenHTTP.TIME_INVALID, token.status("10.0.0.1"));
	}
}
