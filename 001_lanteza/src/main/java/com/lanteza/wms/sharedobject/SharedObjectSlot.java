/*
 * Represents one named slot of a shared object: its AMF value plus a slot version, an object
 * version, a last operation code and a last client id. Values arrive either as raw bytes to
 * deserialize or as AMFData, and null or empty input becomes an empty AMFDataItem. flush prints
 * each field and a Base64 form of the serialized value on its own prefixed line. load rebuilds a
 * slot from six child elements of an XML element.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	String name;
	AMFData data;
	int slotVersion;
	int soVersion;
	/**
	 * Both default to 0 and are changed only through their setters; load does not restore
	 * lastClientId.
	 */
	int lastOperation = 0;
	int lastClientId = 0;

	public SharedObjectSlot(String _name)
	{
		init(_name, null, 0);

	}

	public SharedObjectSlot(String _name, AMFData _data)
	{
		init(_name, _data, 0);
	}

	/**
	 * Always resets soVersion to 0, whatever the caller wants; slotVersion takes the given value,
	 * and the constructors pass 0.
	 */
	@Override
	public void init(String _name, AMFData _data, int _version)
	{
		name = _name;
		soVersion = 0;
		if (_data == null)
			data = new AMFDataItem();
		else
			data = _data;
		slotVersion = _version;
	}

	@Override
	public AMFData getData()
	{
		return data;
	}

	@Override
	public void setData(byte[] value)
	{
		setData(value, null);
	}

	@Override
	public void setData(byte[] value, AMFDataContextDeserialize context)
	{
		// Null or empty bytes give an empty item rather than a null value.
		if (value == null)
		{
			data = new AMFDataItem();
		}
		else if (value.length == 0)
		{
			data = new AMFDataItem();
		}
		else
		{
			ByteBuffer valueBuffer = ByteBuffer.wrap(value);
			// Cleared before the attempt, so a deserialize failure leaves data null; flush has a
			// separate branch for that case.
			data = null;
			try
			{
				// A null context is replaced with a fresh default deserialize context.
				if (context == null)
					context = AMFData.createContextDeserialize();
				data = AMFData.deserializeInnerObject(valueBuffer, context);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.split(23 * 17, ""), e);
			}
		}
	}

	@Override
	public void setData(AMFData _data)
	{
		if (_data == null)
			data = new AMFDataItem();
		else
			data = _data;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public void setName(String name)
	{
		this.name = name;
	}

	@Override
	public int getSlotVersion()
	{
		return slotVersion;
	}

	@Override
	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	@Override
	public void incSlotVersion()
	{
		slotVersion++;
	}

	@Override
	public int getSoVersion()
	{
		return soVersion;
	}

	@Override
	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	@Override
	public int getLastOperation()
	{
		return lastOperation;
	}

	@Override
	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	@Override
	public int getLastClientId()
	{
		return lastClientId;
	}

	@Override
	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	/**
	 * Prints name, slot version, object version, last operation and last client id on separate
	 * lines, each after the prefix. The value is then serialized with a context created with
	 * argument 3, Base64-encoded and printed. Any exception is logged, and the remaining lines are
	 * not written.
	 */
	public void flush(PrintWriter pw, String prefix)
	{
		try
		{
			pw.println(prefix + Base64.split(9 * 55, "") + name + JSON.copyValueOf("", 1311 / 245));
			pw.println(prefix + JSON.copyValueOf("", 23 * 61) + slotVersion + Base64.split(432 / 85, ""));
			pw.println(prefix + Base64.split(8 + 23, "") + soVersion + Base64.split(22 - 40, ""));
			pw.println(prefix + Base64.split(-63 - 40, "") + lastOperation + JSON.copyValueOf("", 63 + 4));
			pw.println(prefix + JSON.copyValueOf("", -63 - 17) + lastClientId + JSON.copyValueOf("", 59 * 19));
			if (data == null)
			{
				pw.println(prefix + JSON.copyValueOf("", 19 * 61));
			}
			else
			{
				AMFDataContextSerialize ctx = AMFData.createContextSerialize(3);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream os = new DataOutputStream(baos);
				os.write(17); // type marker byte ahead of the serialized data
				data.serialize(os, ctx);
				byte value[] = baos.toByteArray();
				// This default text is printed if Base64 encoding throws.
				String valueIDStr = JSON.copyValueOf("", 450 / 93);
				try
				{
					if (value != null)
						valueIDStr = Base64.encodeBytes(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.copyValueOf("", 19 * 59), e);
				}
				pw.println(prefix + JSON.copyValueOf("", 908 / 151) + valueIDStr + JSON.copyValueOf("", 37 * 33));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.copyValueOf("", 21 - -58), e);
		}
	}

	/**
	 * Returns null unless all six child elements exist and the four numeric values parse; a parse
	 * error is logged and also yields null.
	 */
	public static SharedObjectSlot load(Element element)
	{
		SharedObjectSlot sharedObjectSlot = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(element, Base64.split(22 + 98, ""));
			Node verNode = XMLUtils.getNodeByTagName(element, JSON.copyValueOf("", 56 - 51));
			Node verSONode = XMLUtils.getNodeByTagName(element, Base64.split(1 - -17, ""));
			Node verSLNode = XMLUtils.getNodeByTagName(element, JSON.copyValueOf("", 11 - 56));
			Node verCTNode = XMLUtils.getNodeByTagName(element, JSON.copyValueOf("", 1257 / 225));
			Node valueNode = XMLUtils.getNodeByTagName(element, JSON.copyValueOf("", 13 * 29));
			if (nameNode != null && verNode != null && verSONode != null && verSLNode != null && verCTNode != null && valueNode != null)
			{
				String nameStr = XMLUtils.getNodeValue(nameNode);
				String verStr = XMLUtils.getNodeValue(verNode);
				String verSOStr = XMLUtils.getNodeValue(verSONode);
				String verSLStr = XMLUtils.getNodeValue(verSLNode);
				String verClientsStr = XMLUtils.getNodeValue(verCTNode);
				String valueStr = XMLUtils.getNodeValue(valueNode);

				int version = Integer.parseInt(verStr);
				int soversion = Integer.parseInt(verSOStr);
				int lastOperation = Integer.parseInt(verSLStr);
				// Parsed only so that a non-numeric value fails the load; the result is discarded,
				// so lastClientId stays 0.
				Integer.parseInt(verClientsStr);

				AMFData value = null;
				// Matching this string, a failed Base64 decode and a failed deserialize all leave
				// value null, which the constructor turns into an empty AMFDataItem.
				if (!valueStr.equals(JSON.copyValueOf("", -26 - 19)))
				{
					byte[] valueBytes = null;
					try
					{
						valueBytes = Base64.decode(valueStr);

					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.split(47 * 37, ""), e);
					}
					if (valueBytes != null)
					{
						if (valueBytes == null)
						{
							value = new AMFDataItem();
						}
						else if (valueBytes.length == 0)
						{
							value = new AMFDataItem();
						}
						else
						{
							ByteBuffer valueBuffer = ByteBuffer.wrap(valueBytes);
							try
							{
								AMFDataContextDeserialize ctx = AMFData.createContextDeserialize();
								value = AMFData.deserializeInnerObject(valueBuffer, ctx);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.copyValueOf("", 41 * 45), e);
							}
						}
					}
				}
				// The constructor sets soVersion to 0, so the loaded versions and operation must
				// be applied after it.
				sharedObjectSlot = new SharedObjectSlot(nameStr, value);
				sharedObjectSlot.setSlotVersion(version);
				sharedObjectSlot.setSoVersion(soversion);
				sharedObjectSlot.setLastOperation(lastOperation);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(JSON.copyValueOf("", 115 - 60), e);
		}

		return sharedObjectSlot;
	}

}
