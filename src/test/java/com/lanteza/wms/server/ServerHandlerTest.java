/*
 * Checks that ServerHandler, while it handles an idle event, neither re-enters for a nested idle
 * event nor loses a message received during that time, and handles the message once the idle event
 * finishes. The proxied IoSession returns the shared session info for getAttribute, 0 for
 * long-returning methods and null otherwise. The proxied streamer adapter records the type of each
 * message it is given and, on its first call, fires a second idle event and a data message from
 * inside the handler.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.vhost.HostPort;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.junit.Test;

public class ServerHandlerTest
{
	// an idle event and a message that arrive while an idle event is handled: the message is handled in turn
	@Test
	public void messageQueuedBehindAnIdleEventIsHandled()
	{
		final ServerHandler handler = new ServerHandler("serverHandlerTest", false, new HostPort(), null);
		final RtmpSessionInfo info = new RtmpSessionInfo(false, null);
		info.setProtocol(37);
		info.setOpen(true);
		// The session starts open with the idle flag set, the state in which the first sessionIdle
		// is called.
		info.setIdleRunning(true);
		final IoSession session = (IoSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IoSession.class},
			(proxy, method, args) -> method.getName().equals("getAttribute") ? info : method.getReturnType() == long.class ? 0L : null);
		final RtmpRequestMessage message = new RtmpRequestMessage(info, null, 37, false);
		message.setType(2);
		final List<Integer> handled = new ArrayList<Integer>();
		info.setHTTPStreamerAdapter((IHTTPStreamerAdapter)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IHTTPStreamerAdapter.class},
			(proxy, method, args) -> {
				// args[1] is the request message handed to the adapter, and its type records what
				// was handled.
				handled.add(((RtmpRequestMessage)args[1]).getType());
				if (handled.size() == 1)
				{
					handler.sessionIdle(session, IdleStatus.BOTH_IDLE);
					handler.messageReceived(session, message);
				}
				return null;
			}));

		handler.sessionIdle(session, IdleStatus.BOTH_IDLE);

		// Type 3 stands for the idle event and type 2 for the data message. Only two entries mean
		// the nested idle event was not handled again, and the in-handler count returns to 0 once
		// both are done.
		assertEquals(Arrays.asList(3, 2), handled);
		assertEquals(0, info.getInHandler());
	}
}
