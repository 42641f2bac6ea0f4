package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A message the server sends to a client: a command (name, transaction id, command object and
 * arguments), a data message (name and arguments) or raw bytes, written as RTMP chunks on the
 * chunk stream of its AMFObj (or as a WOWZ message on a WOWZ connection).
 */
public class ResponseFunction
{
	private IClient client = null;
	private AMFObj amfObj = null;
	private int retAMFNumber = 3;
	private int type = 20;
	private int src = 0;
	private long timecode = 0;
	private boolean forceAMF0 = false;
	private AMFDataList body = null;
	private byte[] bytes = null;

	/** Stops ResponseFunctions.output after this message; the rest go out on the next output. */
	public boolean doBreak = false;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this.client = stream.getClient();
		this.amfObj = amfObj;
	}

	/**
	 * Command message: name, transaction id, null command object; addBody adds the arguments.
	 */
	public void createDefaultMessage(String name, double transactionId)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(transactionId));
		body.add(new AMFDataItem());
		bytes = null;
	}

	/**
	 * Data message starting with the given handler name.
	 */
	public void createPlayStatusMessage(String name)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		bytes = null;
	}

	public void createSeekMessage(String name)
	{
		createPlayStatusMessage(name);
	}

	/**
	 * Data message whose payload is given already serialized.
	 */
	public void createBroadcastMessage(ByteBuffer data)
	{
		ByteBuffer buf = data.duplicate();
		byte[] payload = new byte[buf.remaining()];
		buf.get(payload);
		addBytes(payload);
	}

	/**
	 * Shared object message (type 19, or 16 for AMF3) with the given payload.
	 */
	public void createSOMessage(byte[] data, int objectEncoding)
	{
		type = (objectEncoding > 0) ? 16 : 19;
		addBytes(data);
	}

	public void addBody(AMFData data)
	{
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	public void setBody(int index, AMFData data)
	{
		while (body.size() <= index)
			body.add(new AMFDataItem());
		body.set(index, data);
	}

	public void addBytes(byte[] data)
	{
		if (bytes == null)
			bytes = data;
		else
		{
			byte[] all = new byte[bytes.length + data.length];
			System.arraycopy(bytes, 0, all, 0, bytes.length);
			System.arraycopy(data, 0, all, bytes.length, data.length);
			bytes = all;
		}
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	/**
	 * The payload: the body serialized (a command of an AMF3 client goes as type 17, with a
	 * leading format byte, and switches to AMF3 for objects), else the raw bytes.
	 */
	private byte[] payload()
	{
		if (body == null)
			return bytes == null ? new byte[0] : bytes;
		int encoding = (client != null && !forceAMF0) ? client.getObjectEncoding() : 0;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		context.setTargetEncoding(encoding);
		if (encoding > 0 && type == 20)
			type = 17;
		return body.serialize(context, (type == 17 || type == 15) ? new byte[] {0} : null);
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	/**
	 * Writes the message with a full header; with byReference the bytes go to a stream that takes them by reference where it can.
	 * Returns the count of bytes written.
	 */
	public int write(OutputStream out, boolean byReference, int chunkSize)
	{
		try
		{
			byte[] data = payload();
			AMFObj obj = amfObj;
			if (obj == null && client != null)
				obj = client.getResponseAMFObj(retAMFNumber);
			int cid = (obj != null) ? obj.getId() : retAMFNumber;
			if (obj != null)
			{
				obj.setSize(data.length);
				obj.setType(type);
				obj.setSrc(src);
				obj.setTimecode(0);
				obj.setAbsTimecodeLong(timecode);
				obj.setLastSentAbsTimecode(true);
				obj.setNew(false);
			}
			IFasterByteArrayWriteReference writeRef = (byReference && out instanceof IFasterByteArrayWriteReference) ? (IFasterByteArrayWriteReference)out : null;

			if (IFasterByteArrayOutputStream.getProtocol(out) == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader header = new WOWZHeader();
				header.cid = cid;
				header.timecode = timecode;
				header.isTimecodeAbs = true;
				header.size = data.length;
				header.type = type;
				header.src = src;
				header.updateFlags();
				int count = wowzSession.sendStart(out);
				count += wowzSession.writeData(out, header, data, 0, data.length);
				count += wowzSession.sendStop(out);
				return count;
			}

			ByteArrayOutputStream chunks = new ByteArrayOutputStream(data.length + 18 + data.length / Math.max(chunkSize, 1));
			DataOutputStream dos = new DataOutputStream(chunks);
			writeBasicHeader(dos, 0, cid);
			boolean extended = timecode >= 0xFFFFFF;
			int headerTimecode = extended ? 0xFFFFFF : (int)timecode;
			dos.write(headerTimecode >> 16);
			dos.write(headerTimecode >> 8);
			dos.write(headerTimecode);
			dos.write(data.length >> 16);
			dos.write(data.length >> 8);
			dos.write(data.length);
			dos.write(type);
			dos.write(src);
			dos.write(src >> 8);
			dos.write(src >> 16);
			dos.write(src >> 24);
			if (extended)
				dos.writeInt((int)timecode);
			int pos = 0;
			do
			{
				if (pos > 0)
				{
					writeBasicHeader(dos, 3, cid);
					if (extended)
						dos.writeInt((int)timecode);
				}
				int len = Math.min(Math.max(chunkSize, 1), data.length - pos);
				dos.write(data, pos, len);
				pos += len;
			}
			while (pos < data.length);

			byte[] all = chunks.toByteArray();
			if (writeRef != null)
				writeRef.write(all, 0, all.length, true);
			else
				out.write(all);
			return all.length;
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write", e);
		}
		return 0;
	}

	private static void writeBasicHeader(DataOutputStream dos, int format, int cid) throws IOException
	{
		if (cid < 64)
			dos.write((format << 6) | cid);
		else if (cid < 320)
		{
			dos.write(format << 6);
			dos.write(cid - 64);
		}
		else
		{
			dos.write((format << 6) | 1);
			dos.write((cid - 64) & 0xff);
			dos.write((cid - 64) >> 8);
		}
	}
}
