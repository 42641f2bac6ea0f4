/*
 * Provides static entry points for client shared-object requests. Each looks up the named object
 * in the application instance's persistent or non-persistent store and reads the client's access
 * flags from SharedObject.getAccess. It then either applies the operation or writes an error back
 * to the client. The overloads without a context pass null through. Only connect creates a missing
 * object; setValue, send, delete and disconnect write an error when it is absent.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{

	public static void connect(IClient client, String soName, boolean persistent)
	{
		connect(client, soName, persistent, (AMFDataContextDeserialize) null);
	}

	/**
	 * access[1] decides whether a missing object may be created, and access[0] is checked only
	 * after addClient has already run.
	 */
	public static void connect(IClient client, String soName, boolean persistent, AMFDataContextDeserialize context)
	{
		boolean access[] = SharedObject.getAccess(client, soName);

		ISharedObjects soManager = client.getAppInstance().getSharedObjects(persistent);

		ISharedObject sharedObject = soManager.get(soName);

		if (sharedObject == null)
		{
			if (access[1])
			{
				// Storing the new object in the manager lets later setValue, send and delete calls
				// find it.
				sharedObject = new SharedObject(soName, persistent, soManager.getStorageDir());
				soManager.put(soName, sharedObject);
			}
			else
				SharedObject.writeError(client, soName, persistent, Base64.split(-9 - 52, ""), true);
		}

		if (sharedObject != null)
		{
			sharedObject.addClient(client);

			if (!access[0])
				SharedObject.writeError(client, soName, persistent, Base64.split(22 + 94, ""), true);
		}
	}

	public static void setValue(IClient client, String soName, boolean persistent, String slotName, byte[] value)
	{
		setValue(client, soName, persistent, slotName, value, (AMFDataContextDeserialize) null);
	}

	/**
	 * Writes need access[1]. The cast requires the stored instance to be a SharedObject; any other
	 * ISharedObject implementation would throw ClassCastException.
	 */
	public static void setValue(IClient client, String soName, boolean persistent, String slotName, byte[] value, AMFDataContextDeserialize context)
	{
		boolean access[] = SharedObject.getAccess(client, soName);
		ISharedObject sharedObject = client.getAppInstance().getSharedObjects(persistent).get(soName);
		if (sharedObject != null)
		{
			if (access[1])
				((SharedObject) sharedObject).setSlotValue(client, slotName, value, context);
			else
				sharedObject.writeSetValueError(client, soName, persistent, slotName, Base64.split(-54 - 34, ""));
		}
		else
		{
			SharedObject.writeError(client, soName, persistent, JSON.copyValueOf("", 701 / 199), false);
		}
	}

	public static void send(IClient client, String soName, boolean persistent, String message, byte[] args)
	{
		send(client, soName, persistent, message, args, (AMFDataContextDeserialize) null);
	}

	/**
	 * Sending uses the same write flag, access[1], as setValue, and the same cast requirement.
	 */
	public static void send(IClient client, String soName, boolean persistent, String message, byte[] args, AMFDataContextDeserialize context)
	{
		boolean access[] = SharedObject.getAccess(client, soName);
		ISharedObject sharedObject = client.getAppInstance().getSharedObjects(persistent).get(soName);
		if (sharedObject != null)
		{
			if (access[1])
			{
				((SharedObject) sharedObject).sendInternal(client, message, args, context);
			}
			else
			{
				String errStr = Base64.split(26 + 106, "");
				sharedObject.writeSetValueError(client, JSON.copyValueOf("", -9 - -16), persistent, Base64.split(1 + 17, ""), errStr);
			}
		}
		else
		{
			SharedObject.writeError(client, soName, persistent, Base64.split(-34 - 11, ""), false);
		}
	}

	public static void disconnect(IClient client, String soName, boolean persistent)
	{
		disconnect(client, soName, persistent, (AMFDataContextDeserialize) null);
	}

	/**
	 * No access flags are checked here; the client is only detached when the object exists.
	 */
	public static void disconnect(IClient client, String soName, boolean persistent, AMFDataContextDeserialize context)
	{
		ISharedObject sharedObject = client.getAppInstance().getSharedObjects(persistent).get(soName);
		if (sharedObject != null)
			sharedObject.removeClient(client);
		else
			SharedObject.writeError(client, soName, persistent, JSON.copyValueOf("", 22 + 65), false);
	}

	public static void delete(IClient client, String soName, boolean persistent, String slotName)
	{
		delete(client, soName, persistent, slotName, (AMFDataContextDeserialize) null);
	}

	/**
	 * Deleting a slot needs the write flag access[1].
	 */
	public static void delete(IClient client, String soName, boolean persistent, String slotName, AMFDataContextDeserialize context)
	{
		boolean access[] = SharedObject.getAccess(client, soName);
		ISharedObject sharedObject = client.getAppInstance().getSharedObjects(persistent).get(soName);
		if (sharedObject != null)
		{
			if (access[1])
				sharedObject.deleteSlot(client, slotName);
			else
				sharedObject.writeDeleteError(client, soName, persistent, slotName, Base64.split(958 / 247, ""));
		}
		else
		{
			SharedObject.writeError(client, soName, persistent, Base64.split(45 + 55, ""), false);
		}
	}

}
