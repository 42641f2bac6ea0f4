/*
 * Frames outgoing data behind a variable-width header and exchanges periodic statistics with the
 * peer. wrapWrite splits its input into records and writes each between sendStart and sendStop,
 * which emit protocol messages when thresholds are crossed, while writeData and writeHeader
 * advance the send totals. Incoming headers are decoded by parseHeader; handleMessage advances the
 * receive totals, and handleProtocolMessage stores the peer's settings and reports. All counters
 * are plain fields with no synchronization.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.OutputStream;

public class WOWZSession
{
	public int version = 0;
	public int type = 0;

	public long startTime = -1;
	
	/**
	 * Filled only from a received Start message and stay -1 until one arrives.
	 */
	public int otherSideSendMsgInterval = -1;
	public int otherSideSendTimeInterval = -1;
	public int otherSideRecvMsgInterval = -1;
	public int otherSideRecvTimeInterval = -1;
	
	public int sendMsgInterval = 250;			// send after this many messages sent
	public int sendTimeInterval = 2500;			// send after this many milliseconds
	public long sendLastSentTime = -1;			// last sent on this time (or -1 if none)
	public long sendLastSentCount = 0;			// last sent on this count (or 0 if none)
	public long sendLastProtocolIndex = -1;		// last received index from other side
	public long sendLastProtocolTime = -1;		// last received time from other side
	public long sendLastProtocolCount = -1;		// last received count from other side
	public long sendLastProtocolBytes = -1;		// last received bytes from other side
	public long sendTotalIndex = 0;				// send info message index
	public long sendTotalCount = 0;				// send total counts
	public long sendTotalBytes = 0;				// send total bytes

	public int recvMsgInterval = 250;			// send after this many messages received
	public int recvTimeInterval = 2500;			// send after this many milliseconds
	public long recvLastSentTime = -1;			// last sent on this time (or -1 if none)
	public long recvLastSentCount = 0;			// last sent on this count (or 0 if none)
	public long recvLastProtocolIndex = -1;		// last received index from other side
	public long recvLastProtocolTime = -1;		// last received time from other side
	public long recvLastProtocolCount = -1;		// last received count from other side
	public long recvLastProtocolBytes = -1;		// last received bytes from other side
	public long recvTotalIndex = 0;				// recv info message index
	public long recvTotalCount = 0;				// recv total counts
	public long recvTotalBytes = 0;				// recv total bytes
	
	/**
	 * Cleared at the top of the first sendStart call, so the Start message is attempted only once
	 * per session even if writing it fails.
	 */
	public boolean sendStartMessage = true;

	public WOWZSession(int version, int type)
	{
		this.type = type;
		this.version = version;
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * len counts the bytes available from offset; null is returned when they are fewer than the
	 * flags require, so a caller can retry once more data is buffered. Widths come from the flag
	 * bits exactly as serializeHeader writes them.
	 */
	public WOWZHeader parseHeader(byte[] buf, int offset, int len)
	{
		WOWZHeader header = null;
		int pos = 0;

		// The flags byte alone fixes the header length, so it is read before the full length
		// check.
		if (pos+1 <= len)
		{
			byte flags = buf[offset+pos];
			
			if (pos+getHeaderSize(flags) <= len)
			{
				header = new WOWZHeader();
				header.flags = flags;
				
				pos+=1; // flags

				header.type = buf[offset+pos]; pos+=1;
				
				if ((flags&0x01) == 1)
				{
					header.cid = BufferUtils.byteArrayToInt(buf, offset+pos,3);
					pos+=3;
				}
				else
				{
					header.cid = (int)buf[offset+pos]&0xff;
					pos+=1;
				}
				
				if (((flags>>1)&0x01) == 1)
				{
					header.size = BufferUtils.byteArrayToInt(buf, offset+pos,3);
					pos+=3;
				}
				else
				{
					header.size = BufferUtils.byteArrayToInt(buf, offset+pos,2);
					pos+=2;
				}

				// Two bits select the timecode: 0 and 1 are relative in 1 or 3 bytes, 2 and 3
				// absolute in 4 or 8 bytes.
				switch ((flags>>2)&0x03)
				{
					case 0x00:
						header.isTimecodeAbs = false;
						header.timecode = (long)buf[offset+pos]&0xff; pos+=1;
						break;
					case 0x01:
						header.isTimecodeAbs = false;
						header.timecode = BufferUtils.byteArrayToLong(buf, offset+pos,3);
						pos+=3;
						break;
					case 0x02:
						header.isTimecodeAbs = true;
						header.timecode = BufferUtils.byteArrayToLong(buf, offset+pos,4); pos+=4;
						break;
					case 0x03:
						header.isTimecodeAbs = true;
						header.timecode = BufferUtils.byteArrayToLong(buf, offset+pos,8); pos+=8;
						break;
				}
				
				if (((flags>>4)&0x01) == 1)
				{
					header.src = BufferUtils.byteArrayToInt(buf, offset+pos,4);
					pos+=4;
				}
				else
				{
					header.src = (int)buf[offset+pos]&0xff;
					pos+=1;
				}
				
				// The protocol bit adds no bytes; it only marks the payload as a protocol message.
				if (((flags>>5)&0x01) == 1)
				{
					header.isProtocol = true;
				}
			}
		}
		
		return header;
	}
	
	/**
	 * Starts from the minimum of 7 bytes (flags, type, 1-byte cid, 2-byte size, 1-byte timecode,
	 * 1-byte src) and adds each widened field's extra bytes. Flags 0x28, as on protocol messages,
	 * give 10; every field widened gives 7+2+1+7+3 = 20, the buffer size the writers allocate.
	 */
	public int getHeaderSize(int flags)
	{
		int size = 7;
		if ((flags&0x01) == 1)
			size+=2;
		if (((flags>>1)&0x01) == 1)
			size+=1;
		switch ((flags>>2)&0x03)
		{
			case 0x01:
				size+=2;
				break;
			case 0x02:
				size+=3;
				break;
			case 0x03:
				size+=7;
				break;
		}
		if (((flags>>4)&0x01) == 1)
			size+=3;
		return size;
	}
	
	/**
	 * Only non-protocol messages advance the send totals, and they count header.size rather than
	 * len, so the two should agree. Returns header plus payload bytes written.
	 */
	public int writeData(OutputStream out, WOWZHeader header, byte[] buf, int offset, int len) throws IOException
	{
		byte[] headerBytes = new byte[20];
		
		if (!header.isProtocol)
		{
			sendTotalCount++;
			sendTotalBytes += header.size;
		}
		
		int headerSize = serializeHeader(header, headerBytes, 0);
		out.write(headerBytes, 0, headerSize);
		out.write(buf, offset, len);
		return headerSize+len;
	}
	
	public int writeHeader(OutputStream out, WOWZHeader header) throws IOException
	{
		byte[] headerBytes = new byte[20];

		if (!header.isProtocol)
		{
			sendTotalCount++;
			sendTotalBytes += header.size;
		}
		
		int headerSize = serializeHeader(header, headerBytes, 0);
		out.write(headerBytes, 0, headerSize);
		return headerSize;
	}

	/**
	 * Each input record is a 12-byte prefix (cid, 3-byte timecode, 3-byte size, type, 4-byte src)
	 * followed by size payload bytes, rewritten with a session header and wrapped in sendStart and
	 * sendStop. Returns bytes written to out, not bytes consumed; an incomplete trailing record is
	 * left unwritten.
	 */
	public int wrapWrite(OutputStream out, byte[] buf, int offset, int len) throws IOException
	{
		int writeLen = 0;
		int pos = 0;
		
		while (pos+1+3+3+1+4 <= len)
		{
			WOWZHeader header = new WOWZHeader();
			header.cid = (int)buf[offset+pos]; pos+=1;
			// Keeping the low 6 bits also removes the sign extension of the byte cast.
			header.cid &= 0x3F;

			header.timecode = BufferUtils.byteArrayToLong(buf, offset+pos,3); pos+=3;
			// A 3-byte timecode is at most 16777215, so updateFlags always picks the 4-byte
			// absolute form here.
			header.isTimecodeAbs = true;
		
			header.size = BufferUtils.byteArrayToInt(buf, offset+pos,3); pos+=3;

			header.type = (int)buf[offset+pos]&0xff; pos+=1;
			header.src = BufferUtils.byteArrayToInt(buf, offset+pos,4); pos+=4;

			// For example, len 100 with size 90 needs 12+90 = 102 bytes, so the loop stops without
			// writing that record.
			if (pos+header.size > len)
				break;

			// Flags are recomputed from the fields just read, since serializeHeader chooses widths
			// from flags alone.
			header.updateFlags();				
			
			writeLen += sendStart(out);
			writeLen += writeData(out, header, buf, offset+pos, header.size);
			writeLen += sendStop(out);
			
			pos += header.size;
			if (pos >= len)
				break;
		}

		return writeLen;
	}
	
	/**
	 * Writes fields in the layout parseHeader reads, at most 20 bytes, and returns the count
	 * written. A stale flags byte would write fields at the wrong width, which is why updateFlags
	 * must run first.
	 */
	final private int serializeHeader(WOWZHeader header, byte[] buf, int offset)
	{
		int pos = 0;
		
		buf[offset+pos] = (byte)(header.flags&0xff); pos+=1;
		buf[offset+pos] = (byte)(header.type&0xff); pos+=1;
		
		if ((header.flags&0x01) == 1)
		{
			BufferUtils.intToByteArray(header.cid, buf, offset+pos,3);
			pos+=3;
		}
		else
		{
			buf[offset+pos] = (byte)(header.cid&0xff); pos+=1;
		}
		
		if (((header.flags>>1)&0x01) == 1)
		{
			BufferUtils.intToByteArray(header.size, buf, offset+pos,3);
			pos+=3;
		}
		else
		{
			BufferUtils.intToByteArray(header.size, buf, offset+pos,2);
			pos+=2;
		}

		switch ((header.flags>>2)&0x03)
		{
			case 0x00:
				buf[offset+pos] = (byte)(header.timecode&0xffL); pos+=1;
				break;
			case 0x01:
				BufferUtils.longToByteArray(header.timecode, buf, offset+pos,3);
				pos+=3;
				break;
			case 0x02:
				BufferUtils.longToByteArray(header.timecode, buf, offset+pos,4); pos+=4;
				break;
			case 0x03:
				BufferUtils.longToByteArray(header.timecode, buf, offset+pos,8); pos+=8;
				break;
		}
		
		if (((header.flags>>4)&0x01) == 1)
		{
			BufferUtils.intToByteArray(header.src, buf, offset+pos,4);
			pos+=4;
		}
		else
		{
			buf[offset+pos] = (byte)(header.src&0xff); pos+=1;
		}

		return pos;
	}

	/**
	 * Reads the 6-byte prefix, then reparses the same bytes with the class matching msgId; unknown
	 * ids and short buffers leave the session unchanged. Always returns a new response object,
	 * whatever was parsed.
	 */
	public WOWZProtocolMsgResponse parseProtocolMsg(byte[] buf, int offset, int len)
	{
		WOWZProtocolMsgResponse response = new WOWZProtocolMsgResponse();

		WOWZProtocolMsgBase msgBase = WOWZProtocolMsgBase.parse(buf, offset, len);
		
		if (msgBase != null)
		{
			switch(msgBase.msgId)
			{
				case 1:
				{
					WOWZProtocolMsgStart msgStart = WOWZProtocolMsgStart.parse(buf, offset, len);
					if (msgStart != null)
					{
						otherSideSendMsgInterval = msgStart.sendMsgInterval;
						otherSideSendTimeInterval = msgStart.sendTimeInterval;
						otherSideRecvMsgInterval = msgStart.recvMsgInterval;
						otherSideRecvTimeInterval = msgStart.recvTimeInterval;
					}
					break;
				}
				case 2:
				{
					WOWZProtocolMsgInfo msgInfo = WOWZProtocolMsgInfo.parse(buf, offset, len);
					if (msgInfo != null)
					{
						// Direction 1 records the peer's sending totals and 2 its receiving
						// totals; other values are ignored.
						if (msgInfo.direction == 1)
						{
							sendLastProtocolIndex = msgInfo.index;
							sendLastProtocolTime = msgInfo.time;
							sendLastProtocolCount = msgInfo.count;
							sendLastProtocolBytes = msgInfo.bytes;
						}
						else if (msgInfo.direction == 2)
						{
							recvLastProtocolIndex = msgInfo.index;
							recvLastProtocolTime = msgInfo.time;
							recvLastProtocolCount = msgInfo.count;
							recvLastProtocolBytes = msgInfo.bytes;
						}
					}
					break;
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Counts one received data message and its header size toward the receive totals that
	 * sendStart reports; the payload is not read.
	 */
	public WOWZProtocolMsgResponse handleMessage(WOWZHeader header, byte[] buf, int offset, int len)
	{
		WOWZProtocolMsgResponse response = new WOWZProtocolMsgResponse();
		
		recvTotalCount++;
		recvTotalBytes += header.size;

		return response;
	}
	
	public WOWZProtocolMsgResponse handleProtocolMessage(WOWZHeader header, byte[] buf, int offset, int len)
	{
		return parseProtocolMsg(buf, offset, len);
	}

	/**
	 * Sends the one-time Start message, then a receive-side Info report when due, and returns
	 * bytes written. Write failures are logged and swallowed, so the caller sees only a smaller
	 * count.
	 */
	public int sendStart(OutputStream out)
	{
		int sendLen = 0;
		
		long curTime = System.currentTimeMillis();

		if (sendStartMessage)
		{
			sendStartMessage = false;
			try
			{
				WOWZProtocolMsgStart msg = new WOWZProtocolMsgStart();
				msg.sendMsgInterval = sendMsgInterval;
				msg.sendTimeInterval = sendTimeInterval;
				msg.recvMsgInterval = recvMsgInterval;
				msg.recvTimeInterval = recvTimeInterval;

				byte[] buf = new byte[22];
				msg.serialize(buf, 0);

				// Zero cid, type, src and absolute timecode 0 give flags 0x28 and a 10-byte
				// header.
				WOWZHeader header = new WOWZHeader();
				header.cid = 0;
				header.timecode = 0;
				header.isTimecodeAbs = true;
				header.size = buf.length;
				header.type = 0;
				header.src = 0;
				header.isProtocol = true;
				header.updateFlags();
				sendLen += writeData(out, header, buf, 0, buf.length);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(WOWZSession.class).error(JSON.copyValueOf("",32-12), e);
			}
		}

		try
		{
			// The first call only starts the timer, so no report goes out until a later call finds
			// a threshold crossed.
			if (recvLastSentTime >= 0)
			{
				// Either threshold triggers a report; with the defaults, 250 messages received
				// since the last report send one even before 2500 ms have passed.
				if ((curTime - recvLastSentTime) >= recvTimeInterval || (recvTotalCount - recvLastSentCount) >= recvMsgInterval)
				{
					recvLastSentTime = curTime;
					recvLastSentCount = recvTotalCount;

					WOWZProtocolMsgInfo msg = new WOWZProtocolMsgInfo();

					msg.direction = 0x02;
					msg.index = ++recvTotalIndex;
					msg.time = curTime;
					msg.bytes = recvTotalBytes;
					msg.count = recvTotalCount;

					byte[] buf = new byte[39];
					msg.serialize(buf, 0);

					WOWZHeader header = new WOWZHeader();
					header.cid = 0;
					header.timecode = 0;
					header.isTimecodeAbs = true;
					header.size = buf.length;
					header.type = 0;
					header.src = 0;
					header.isProtocol = true;
					header.updateFlags();
					sendLen+= writeData(out, header, buf, 0, buf.length);
				}
			}
			else
			{
				recvLastSentTime = curTime;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WOWZSession.class).error(JSON.copyValueOf("",65+91), e);
		}
		
		return sendLen;
	}
	
	/**
	 * Mirrors the receive report in sendStart for the send totals, using direction 1. It runs
	 * after each record is written, so that record already counts toward sendTotalCount.
	 */
	public int sendStop(OutputStream out)
	{
		int sendLen = 0;

		long curTime = System.currentTimeMillis();

		try
		{
			if (sendLastSentTime >= 0)
			{
				if ((curTime - sendLastSentTime) >= sendTimeInterval || (sendTotalCount - sendLastSentCount) >= sendMsgInterval)
				{
					sendLastSentTime = curTime;
					sendLastSentCount = sendTotalCount;

					WOWZProtocolMsgInfo msg = new WOWZProtocolMsgInfo();

					msg.direction = 0x01;
					msg.index = ++sendTotalIndex;
					msg.time = curTime;
					msg.bytes = sendTotalBytes;
					msg.count = sendTotalCount;

					byte[] buf = new byte[39];
					msg.serialize(buf, 0);

					WOWZHeader header = new WOWZHeader();
					header.cid = 0;
					header.timecode = 0;
					header.isTimecodeAbs = true;
					header.size = buf.length;
					header.type = 0;
					header.src = 0;
					header.isProtocol = true;
					header.updateFlags();
					sendLen+= writeData(out, header, buf, 0, buf.length);
				}
			}
			else
			{
				sendLastSentTime = curTime;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WOWZSession.class).error(JSON.copyValueOf("",59*55), e);
		}

		return sendLen;
	}

}
