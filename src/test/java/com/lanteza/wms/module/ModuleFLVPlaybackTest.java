/*
 * Checks ModuleFLVPlayback's bandwidth check in two ways. First as a client command:
 * RequestProcessFunctions dispatches it to a registered module function. Then as a step of connect
 * acceptance, which runs only when the connect message's fourth item is true. In every case a
 * pending response in the client's queue is the sign that the check ran.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.VHost;

import java.util.Collections;

import org.junit.Test;

public class ModuleFLVPlaybackTest
{
	/**
	 * Wraps the serialized AMF list in a request of type 20, the RTMP AMF0 command message type,
	 * sized to the whole body.
	 */
	static RequestFunction command(AMFDataList message)
	{
		byte[] body = message.serialize();
		RequestFunction function = new RequestFunction();
		function.setType(20);
		function.setSize(body.length);
		function.addData(body, 0, body.length);
		return function;
	}

	@Test
	public void clientCommandIsHandedToTheModuleFunction() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		Client client = (Client) vhost.getClient(-1, true);
		client.setAppInstance(appInstance);

		// ModuleUtils registers a module's functions by a hidden return type name, so the test registers it as ModuleUtils would
		ModuleFLVPlayback module = new ModuleFLVPlayback();
		// Registered under the name the client sends, bound to this module instance.
		appInstance.getModFunctions().add("checkBandwidth", new ModuleFunction(ModuleFLVPlayback.class,
				ModuleFLVPlayback.class.getMethod("checkBandwidth", IClient.class, RequestFunction.class, AMFDataList.class), "checkBandwidth", module));

		AMFDataList message = new AMFDataList();
		message.add(new AMFDataItem("checkBandwidth"));
		// Transaction id 2 followed by a null command object.
		message.add(new AMFDataItem(2.0));
		message.add(new AMFDataItem());
		RequestProcessFunctions.processFunctions(vhost, client, Collections.singletonList(command(message)));
		assertTrue("checkBandwidth calls back the client", client.getRespFunctions().isPending());

		// an unknown command reaches no module
		client.getRespFunctions().clear();
		// Only the name changes; the rest of the message is serialized again as before.
		message.set(0, new AMFDataItem("noSuchFunction"));
		RequestProcessFunctions.processFunctions(vhost, client, Collections.singletonList(command(message)));
		assertFalse(client.getRespFunctions().isPending());
	}

	@Test
	public void bandwidthIsCheckedOnAcceptOnlyWhenConnectAsksForIt()
	{
		VHost vhost = new VHost("_defaultVHost_");
		ModuleFLVPlayback module = new ModuleFLVPlayback();
		AMFDataList connect = new AMFDataList();
		connect.add(new AMFDataItem("connect"));
		connect.add(new AMFDataItem(1.0));
		connect.add(new AMFDataItem());

		// Each case uses a new client, so a pending response from one case cannot carry into the
		// next.
		Client plain = (Client) vhost.getClient(-1, true);
		// The connect list has only three items, so nothing asks for the check.
		module.onConnect(plain, null, connect);
		module.onConnectAccept(plain);
		assertFalse(plain.getRespFunctions().isPending());

		Client asking = (Client) vhost.getClient(-1, true);
		// A fourth item of true asks for the check on accept.
		connect.add(new AMFDataItem(true));
		module.onConnect(asking, null, connect);
		module.onConnectAccept(asking);
		assertTrue(asking.getRespFunctions().isPending());

		// a connect that passes false declines the check
		Client declining = (Client) vhost.getClient(-1, true);
		connect.set(3, new AMFDataItem(false));
		// The same list is reused, so only item 3 differs from the asking case.
		module.onConnect(declining, null, connect);
		module.onConnectAccept(declining);
		assertFalse(declining.getRespFunctions().isPending());
	}
}
