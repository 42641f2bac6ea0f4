/*
 * Checks that a shared object message from a client creates the named shared object, stores a
 * slot, and sends each connected client the right event. The writer gets a success event, the
 * other client gets a change event, a client with nothing new gets no message, and a deleted slot
 * goes out as a delete event. soMessage builds the raw message, processFunctions applies it,
 * getClientUpdates queues per-client responses, and eventFor finds the event type sent for a slot.
 * A shared object is also shown to accept clients when created without a parent.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Collections;

import org.junit.Test;

public class SharedObjectSyncTest
{
	// shared object message as a client sends it: name, version, flags, then events (type, length, data)
	static RequestFunction soMessage(String soName, String slot, String value) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// writeUTF puts a 2-byte length before the name, followed by three zero ints for version
		// and flags, then an event of type 1 with length 0.
		out.writeUTF(soName);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeByte(1);
		out.writeInt(0);
		if (slot != null)
		{
			out.writeByte(3);
			// The event length covers the slot as UTF (2 + name bytes), then the value as a type
			// byte 2 and a UTF string (3 + value bytes). For "topic" and "hello" that is 2 + 5 + 3
			// + 5 = 15.
			out.writeInt(2 + slot.length() + 3 + value.length());
			out.writeUTF(slot);
			out.writeByte(2);
			out.writeUTF(value);
		}
		RequestFunction function = new RequestFunction();
		function.setType(19);
		function.setSize(bytes.size());
		function.addData(bytes.toByteArray(), 0, bytes.size());
		return function;
	}

	static Client connect(VHost vhost, IApplicationInstance appInstance)
	{
		Client client = (Client) vhost.getClient(-1, true);
		client.setAppInstance(appInstance);
		return client;
	}

	static byte[] sent(Client client)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Drains up to 65536 bytes of the client's pending response functions, so each call sees
		// only what was queued since the last one.
		client.getRespFunctions().output(out, 65536);
		return out.toByteArray();
	}

	static int eventFor(byte[] msg, String slot)
	{
		byte[] key = slot.getBytes();
		// For each position, checks for a 2-byte length (0, key length) followed by the slot name.
		// The byte 7 before the name is the event type, ahead of a 4-byte event length and the
		// 2-byte name length. Starting at 7 keeps i − 7 in range, and −1 means the slot was not
		// found.
		for (int i = 7; i + key.length <= msg.length; i++)
		{
			boolean match = msg[i - 2] == 0 && msg[i - 1] == key.length;
			for (int j = 0; match && j < key.length; j++)
				match = msg[i + j] == key[j];
			if (match)
				return msg[i - 7];
		}
		return -1;
	}

	@Test
	public void setValueMessageStoresSlotAndSyncsClients() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		Client writer = connect(vhost, appInstance);
		Client reader = connect(vhost, appInstance);

		// The reader sends a message with no slot event first, so it is subscribed to "chat"
		// before the writer's change arrives.
		RequestProcessFunctions.processFunctions(vhost, reader, Collections.singletonList(soMessage("chat", null, null)));
		RequestProcessFunctions.processFunctions(vhost, writer, Collections.singletonList(soMessage("chat", "topic", "hello")));

		SharedObject so = (SharedObject) appInstance.getSharedObjects(false).get("chat");
		assertNotNull(so);
		assertEquals("hello", so.getProperty("topic").toString());
		assertEquals(1, so.size());

		appInstance.getSharedObjects(false).getClientUpdates(writer);
		appInstance.getSharedObjects(false).getClientUpdates(reader);
		// 5 is the event type the writer gets and 4 the one the other client gets for the same
		// slot.
		assertEquals("the writer gets a success", 5, eventFor(sent(writer), "topic"));
		assertEquals("the other client gets the change", 4, eventFor(sent(reader), "topic"));

		// nothing new: no message; a delete goes out as a delete event
		appInstance.getSharedObjects(false).getClientUpdates(reader);
		// A second update with no new changes leaves nothing pending.
		assertFalse(reader.getRespFunctions().isPending());
		so.deleteSlot(writer, "topic");
		assertFalse(so.containsSlot("topic"));
		appInstance.getSharedObjects(false).getClientUpdates(reader);
		// After deleteSlot, the reader's update carries event type 9 for the slot.
		assertEquals(9, eventFor(sent(reader), "topic"));
		// A purge with a version past the current one is expected to report 1.
		assertEquals(1, so.purge(so.getVersion() + 1));
	}

	@Test
	public void sharedObjectWithoutParentTakesClients()
	{
		VHost vhost = new VHost("_defaultVHost_");
		Client client = connect(vhost, new Application("live", vhost).getAppInstance("_definst_"));
		// A null parent is passed, and addClient still registers the client.
		SharedObject so = new SharedObject("chat", false, null);
		so.addClient(client);
		assertEquals(1, so.getClients().size());
	}
}
