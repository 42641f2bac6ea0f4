/*
 * Splits the bytes received on a client connection into chunked messages and dispatches each
 * message once all of it has arrived. processNextRequest first joins any bytes left from the
 * previous call with the new buffer into one or two ContentChunk views. It then reads chunk
 * headers from each view, using the client's WOWZSession when the protocol is 4 and a
 * one-byte-prefixed header of 1, 4, 8 or 12 bytes otherwise, and appends the payload to a
 * per-channel AMFObj in the client's reqAMFObjs list. A full AMFObj is sent to a media stream,
 * applied as a control message, or turned into a RequestFunction run through flushFunction. Bytes
 * that cannot be parsed yet and functions that are still partial are stored back on the client for
 * the next call.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Window near the 24-bit wrap used to detect rollover of absolute timecodes from 12-byte
	 * headers: a stored low part of at most 250 together with a new value of at least 16777216 -
	 * 250 = 16776966 puts the new value in the previous 2^24 period.
	 */
	public final static long TIMEROLLOVERSLOP = 250L;
	/**
	 * A region of bytes to parse: myData is the buffer, index is the first byte and myDataLen is
	 * the exclusive end position, not a count from index.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}

	/**
	 * Logs the client id, closes the client's IoSession if it has one, then removes the client
	 * from the vhost by id.
	 */
	protected static void killConnection(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.split(-48 - -57, "") + client.getClientId());
		if (vhost != null && client != null)
		{
			IoSession ioSession = client.getIoSession();
			if (ioSession != null)
			{
				try
				{
					// Exceptions from close are swallowed so that the client is still removed from
					// the vhost.
					ioSession.close();
				}
				catch (Exception e)
				{
				}
			}

			vhost.removeClient(client.getClientId());
		}
	}

	/**
	 * Does nothing while the function is partial, so it stays in pfuncs and can be carried over to
	 * the next call. A complete function is processed on its own in a one-item list and then
	 * removed from pfuncs, so the end-of-call loop neither runs it again nor stores it.
	 */
	public static void flushFunction(IVHost vhost, Client client, List pfuncs, RequestFunction pfunc)
	{
		if (!pfunc.isPartial())
		{
			List pfuncList;

			pfuncList = new ArrayList();
			pfuncList.add(pfunc);
			RequestProcessFunctions.processFunctions(vhost, client, pfuncList);
			pfuncs.remove(pfunc);

			client.touch();
		}
	}

	/**
	 * The new bytes lie in the backing array of pb, from poffset to poffset + len. pfuncs collects
	 * functions for this call, and on return it holds only functions that are no longer partial.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer pb, int poffset, int len, List pfuncs)
	{
		boolean errorOccured = false;
		try
		{

			// The leftover state is cleared at once, so each call starts from a clean state; it is
			// set again only if this call ends with bytes it could not use.
			byte[] leftOverData = client.getLeftOverData();
			int leftOverMissing = client.getLeftOverMissing();
			int leftOverCID = client.getLeftOverCID();
			client.clearLeftOverData();

			// Parsing reads pb's backing array directly, so the buffer position is only reset.
			pb.position(0);
			byte[] b;

			int startOffset = poffset;

			ContentChunk[] cc;

			b = pb.array();

			if (leftOverData != null)
			{
				// The number of missing bytes is known and they all arrived, so the pending record
				// is completed in a new array. Example: 5 leftover bytes, 20 missing and len 100
				// give cc[0] of 25 bytes and cc[1] over b from startOffset + 20 to startOffset +
				// 100. If missing equals len, only cc[0] exists.
				if (leftOverMissing > 0 && leftOverMissing <= len)
				{
					// left over exists
					int chunkCount = 1;
					if (leftOverMissing < len)
						chunkCount++;

					cc = new ContentChunk[chunkCount];

					// alocate content chunk
					cc[0] = new ContentChunk();
					cc[0].myDataLen = leftOverData.length + leftOverMissing;
					cc[0].myData = new byte[cc[0].myDataLen];

					// fill content chunk
					System.arraycopy(leftOverData, 0, cc[0].myData, 0, leftOverData.length);
					System.arraycopy(b, startOffset, cc[0].myData, leftOverData.length, leftOverMissing);

					// handle remaining data
					if (cc.length > 1)
					{
						cc[1] = new ContentChunk();
						cc[1].myDataLen = startOffset + len;
						cc[1].myData = b;
						cc[1].index = startOffset + leftOverMissing;
					}
				}
				else
				{
					// The missing count is unknown (0) or larger than what arrived, so all new
					// bytes are appended after the leftover and parsed again from the start.
					cc = new ContentChunk[1];

					// left over exists
					cc[0] = new ContentChunk();
					cc[0].myDataLen = leftOverData.length + len;
					cc[0].myData = new byte[cc[0].myDataLen];

					System.arraycopy(leftOverData, 0, cc[0].myData, 0, leftOverData.length);
					System.arraycopy(b, startOffset, cc[0].myData, leftOverData.length, len);
				}
			}
			else
			{
				// Without leftover data the new bytes are parsed in place, with no copy.
				cc = new ContentChunk[1];
				cc[0] = new ContentChunk();
				cc[0].myDataLen = startOffset + len;
				cc[0].myData = b;
				cc[0].index = startOffset;
			}

			// Partial functions saved on the client, keyed by channel id, are moved into a local
			// map and into pfuncs. This lets them be completed here, and the end-of-call loop
			// saves again any that are still partial.
			Map partialFunctions = new HashMap();
			Map pfs = client.getPartialFunctions();
			for (Object e : pfs.keySet())
			{
				partialFunctions.put(e, pfs.get(e));
				pfuncs.add(pfs.get(e));
			}
			client.clearPartialFunctions();

			List reqAMFObjs = client.getReqAMFObjs();

			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();
			// A local copy of the chunk size; a type 1 message updates both this copy and the
			// client.
			int receiveChunkSize = client.getReceiveChunkSize();
			IMediaStream stream = null;
			boolean byteContainerFull = false;

			// lastCid and lastSrc keep the AMFObj and the stream lookup across consecutive chunks
			// on the same channel and source.
			int lastCid = -1;
			int lastSrc = -1;
			int size = 0;

			int protocol = client.getProtocol();

			AMFObj obj = null;

			WOWZSession wowzSession = client.getWowzSession();
			WOWZProtocolMsgResponse handleProtocolMessageResponse = null;

			int cid = -1;

			for (int i = 0; i < cc.length; i++)
			{
				// x is the read position in b2 and len2 is the exclusive end of this view.
				int x = cc[i].index;
				byte[] b2 = cc[i].myData;
				int len2 = cc[i].myDataLen;

				// The number of payload bytes still missing when a chunk is cut off, stored on the
				// client so that the next call copies only that many new bytes to complete the
				// record.
				int recordStartIndex = -1;
				int headerLen = -1;
				int partialTotalRecvBytes = 0;
				// Each pass handles one chunk; a break leaves x at the first byte not consumed.
				while (true)
				{

					recordStartIndex = x;
					headerLen = -1;

					int headerSize = 0;
					int cidExtraBytes = 0;

					long tv = -1;

					int type = -1;
					int src = -1;

					WOWZHeader wowzHeader = null;

					if (protocol == 4)
					{
						headerSize = 0;

						// The previous call ended partway through a protocol 4 payload, so the
						// same channel continues here without a header: headerSize stays 0 and
						// wowzHeader stays null.
						if (leftOverCID >= 0)
						{
							cid = leftOverCID;
							leftOverCID = -1;
						}
						else
						{

							wowzHeader = wowzSession.parseHeader(b2, x, len2 - x);
							if (wowzHeader == null)
								break;

							headerSize = wowzSession.getHeaderSize(wowzHeader.flags);
							// The header plus min(size, 512) payload bytes must all be present
							// before the message is handled; otherwise the loop stops and these
							// bytes become leftover.
							if (x + headerSize + Math.min(wowzHeader.size, 512) > len2)
								break;// no data for next header

							x += headerSize;

							handleProtocolMessageResponse = wowzSession.handleMessage(wowzHeader, b2, x, Math.min(wowzHeader.size, 512));
							// Action 2 logs the description and closes the connection.
							if (handleProtocolMessageResponse.action == 2)
							{
								WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.copyValueOf("", -16 - -32) + handleProtocolMessageResponse.description);
								killConnection(vhost, client);
							}

							// Protocol messages go only to the session: their payload is skipped
							// and the next header is read, without touching any AMFObj.
							if (wowzHeader.isProtocol)
							{
								if (wowzSession.handleProtocolMessage(wowzHeader, b2, x, Math.min(wowzHeader.size, 512)).action == 2)
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.split(33 + 37, "") + handleProtocolMessageResponse.description);
									killConnection(vhost, client);
								}

								x += Math.min(wowzHeader.size, 512);
								continue;
							}

							cid = wowzHeader.cid;
						}
					}
					else
					{
						// The top two bits of the first byte select the header size: 00 gives 12,
						// 01 gives 8, 10 gives 4 and 11 gives 1.
						headerSize = 1;
						// determine header size
						switch (b2[x] & 0xC0)
						{
						case 0x00:
							headerSize = 12;
							break;
						case 0x40:
							headerSize = 8;
							break;
						case 0x80:
							headerSize = 4;
							break;
						case 0xC0:
							headerSize = 1;
							break;
						default:
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.split(191 / 63, "");
							String badBytes = "";
							if (recordStartIndex >= 0)
							{
								int badBytesSize = 128;
								if (badBytesSize > len2 - recordStartIndex)
									badBytesSize = len2 - recordStartIndex;
								if (badBytesSize > 0)
									badBytes = BufferUtils.encodeHexString(b2, recordStartIndex, badBytesSize);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class)
									.error(Base64.split(-47 - -32, "") + client.getClientId() + "" + flashVer + JSON.copyValueOf("", -38 - -25) + (b2[x] & 0xC0) + Base64.split(422 / 97, "") + badBytes);
							if (!errorOccured)
								errorOccured = true;
							killConnection(vhost, client);
							break;
						}

						// read and check cid
						cid = b2[x] & 0x3F;
						if (cid <= 1)
						{
							x++;
							cidExtraBytes += cid + 1;
							// If the extra id bytes are not in the buffer, rewind to the record
							// start so that the whole record is kept as leftover.
							if (x + cidExtraBytes > len2)
							{
								x = recordStartIndex;
								break;
							}
							cid = BufferUtils.byteArrayToInt(b2, x, cidExtraBytes, true) + 64;
							x += cidExtraBytes - 1;
						}
					}

					// reqAMFObjs belongs to the client and is indexed by channel id. It is padded
					// with nulls to grow, so each channel keeps one AMFObj across calls.
					if (lastCid != cid)
					{
						if (cid < reqAMFObjs.size())
							obj = (AMFObj) reqAMFObjs.get(cid);
						else
							obj = null;
						if (obj == null)
						{
							obj = new AMFObj(cid, client.getObjectEncoding());
							while (reqAMFObjs.size() <= cid)
								reqAMFObjs.add(null);
							reqAMFObjs.set(cid, obj);
						}
						lastCid = cid;
					}

					if (protocol == 4)
					{
						// Size, type, source and timecode change only when a new header was
						// parsed; a continuation keeps the previous values. A timecode is set as
						// absolute or added as a delta, depending on the header flag.
						if (wowzHeader != null)
						{
							obj.setSize(wowzHeader.size);
							obj.setType(wowzHeader.type);
							obj.setSrc(wowzHeader.src);

							if (wowzHeader.isTimecodeAbs)
								obj.setAbsTimecodeLong(wowzHeader.timecode);
							else
								obj.incAbsTimecode(wowzHeader.timecode);
						}

						src = obj.getSrc();
						type = obj.getType();

						// set chunk length
						int byteContainerFreeSpace = obj.getSize() - obj.getByteContainerLevel();
						if (byteContainerFreeSpace < 0)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = JSON.copyValueOf("", 57 - -58);
							String badBytes = "";
							if (recordStartIndex >= 0)
							{
								int badBytesSize = 128;
								if (badBytesSize > len2 - recordStartIndex)
									badBytesSize = len2 - recordStartIndex;
								if (badBytesSize > 0)
									badBytes = BufferUtils.encodeHexString(b2, recordStartIndex, badBytesSize);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class)
									.error(Base64.split(30 + 124, "") + client.getClientId() + "" + flashVer + JSON.copyValueOf("", 77 + 124) + headerSize + "" + obj.getByteContainerLevel() + "" + badBytes);
							if (!errorOccured)
								errorOccured = true;
							killConnection(vhost, client);
							byteContainerFreeSpace = 0;
						}

						// With protocol 4 the chunk takes the rest of the message, clipped to the
						// bytes available. When clipped, leftOverCID records the channel so that
						// the next call resumes the payload without a header.
						headerLen = byteContainerFreeSpace;

						if (headerLen > len2 - x)
						{
							headerLen = len2 - x;
							leftOverCID = cid;
						}
					}
					else
					{
						// headerSize includes the first byte, and cidExtraBytes adds any extra id
						// bytes; if the header is not all here, rewind and keep the record.
						if (x + headerSize + cidExtraBytes > len2)
						{
							x = recordStartIndex;
							break;
						}
						// Step past the last byte of the basic header.
						x++;

						// The fields add up by size: 4 bytes and more carry a timecode, 8 and more
						// add size and type, and 12 adds the source. Example: an 8-byte header is
						// 1 + 3 timecode + 3 size + 1 type.
						if (headerSize >= 4)
						{
							// 24 bit timecode, 0xFFFFFF marks an extended timecode
							tv = BufferUtils.byteArrayToInt(b2, x, 3, false);
							obj.setLongTimecode(tv == 16777215L);
							x += 3;
						}
						if (headerSize >= 8)
						{
							int msgSize = BufferUtils.byteArrayToInt(b2, x, 3, false);
							x += 3;
							obj.setSize(msgSize);
							obj.setType(0xFF & b2[x]);
							x++;
						}
						if (headerSize == 12)
						{
							obj.setSrc(BufferUtils.byteArrayToInt(b2, x, 4, true));
							x += 4;
						}
						// The flag is set only by 4, 8 and 12-byte headers and cleared when a
						// message completes. Continuation chunks of a message with an extended
						// timecode therefore also read the 4 extra bytes.
						if (obj.isLongTimecode())
						{
							// extended timecode
							if (x + 4 > len2)
							{
								x = recordStartIndex;
								break;
							}
							tv = BufferUtils.byteArrayToLong(b2, x, 4, false);
							x += 4;
						}

						src = obj.getSrc();
						type = obj.getType();

						// set chunk length
						headerLen = receiveChunkSize;
						// A header of 4 or more bytes starts a new message on this channel, so any
						// buffered bytes are dropped.
						if (headerSize >= 4)
							obj.clearByteContainer();

						int byteContainerFreeSpace = obj.getSize() - obj.getByteContainerLevel();
						if (byteContainerFreeSpace < 0)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = JSON.copyValueOf("", 48 - -44);
							String badBytes = "";
							if (recordStartIndex >= 0)
							{
								int badBytesSize = 128;
								if (badBytesSize > len2 - recordStartIndex)
									badBytesSize = len2 - recordStartIndex;
								if (badBytesSize > 0)
									badBytes = BufferUtils.encodeHexString(b2, recordStartIndex, badBytesSize);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class)
									.error(JSON.copyValueOf("", 81 + 56) + client.getClientId() + "" + flashVer + JSON.copyValueOf("", 2 + 122) + headerSize + "" + obj.getByteContainerLevel() + "" + badBytes);
							if (!errorOccured)
								errorOccured = true;
							killConnection(vhost, client);
							byteContainerFreeSpace = 0;
						}

						if (headerLen > byteContainerFreeSpace)
							headerLen = byteContainerFreeSpace;

						// When the payload is not all here, record how much is missing and rewind
						// so the header is kept too. Example: headerLen 128 with 50 bytes left
						// after the header gives partialTotalRecvBytes 78.
						if (x + headerLen > len2)
						{
							partialTotalRecvBytes = headerLen - (len2 - x);
							x = recordStartIndex;
							break;
						}

						// tv is still -1 only after a 1-byte header, which reuses the channel's
						// stored timecode. Four- and 8-byte headers without an extended timecode
						// store tv as the channel's value; a 12-byte header does not store it
						// here.
						if (tv == -1)
							tv = obj.getTimecode();
						else if (headerSize < 12 && !obj.isLongTimecode())
							obj.setTimecode(tv);

						// The absolute timecode is updated once per message, on its first chunk:
						// an extended value is taken as absolute, a 12-byte header as absolute
						// with the rollover check, and anything else is added as a delta.
						boolean isFirstChunk = obj.isByteContainerEmpty();
						if (isFirstChunk)
						{
							long tvOld = obj.getAbsTimecode();
							String appendMsg = "";

							if (obj.isLongTimecode())
							{
								obj.setAbsTimecodeLong(tv);
								appendMsg = Base64.split(1578 / 234, "");
							}
							else if (headerSize == 12)
							{
								long newTV1 = obj.getAbsTimecode();
								long tvHigh = newTV1 & ~0xFFFFFFL;
								long tvLow = newTV1 & 0xFFFFFFL;
								// check for timer rollover slop for absolute timecodes
								if (tvHigh > 0 && tvLow <= TIMEROLLOVERSLOP && tv >= (16777216 - TIMEROLLOVERSLOP))
								{
									long newTV = tvHigh - 16777216 + tv;

									obj.setAbsTimecodeLong(newTV);

									appendMsg = JSON.copyValueOf("", 70 + 82);

									WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.copyValueOf("", 41 * 59) + tvHigh + Base64.split(19 * 19, "") + tvLow + JSON.copyValueOf("", 65 + 23) + tv + Base64.split(55 * 7, "")
											+ newTV);
								}
								else
								{
									obj.setAbsTimecodeShort(tv);
									// A channel with no earlier absolute timecode also stores tv
									// as its timecode.
									if (tvOld == 0)
										obj.setTimecode(tv);
									appendMsg = JSON.copyValueOf("", -11 - 32);
								}
							}
							else
							{
								obj.incAbsTimecode(tv);
								appendMsg = JSON.copyValueOf("", 93 + 59);
							}

						}
					}

					List chunksList = null;
					// The counter rises with each chunk the client receives and is stamped on the
					// channel, so the memory check can tell how long ago each channel last
					// received data.
					long chunkCounter = client.incAndGetLastReqChunkCounter();
					AMFObjChunk amfChunk = null;
					obj.addChunk(b2, x, headerLen);
					obj.incByteContainerLevel(headerLen);
					obj.setChunkCounter(chunkCounter);
					byteContainerFull = obj.isByteContainerFull();
					// A full container hands its chunk list on for dispatch, and its first chunk
					// is used to parse control values. The container and the extended-timecode
					// flag are then reset for the next message.
					if (byteContainerFull)
					{
						chunksList = obj.getChunks();
						if (chunksList.size() > 0)
							amfChunk = (AMFObjChunk) chunksList.get(0);
						obj.clearByteContainer();
						obj.setLongTimecode(false);
					}

					// do periodic memory limits checking
					if ((chunkCounter % 100) == 0)
					{
						// get allocated count-this can be expensive when there are a large number of objects
						long usedRecv = 0;
						long usedPending = 0;
						long maxPendingRead = 0;
						// Sums the buffered bytes of all channels. usedPending counts only
						// channels above id 63 that did not receive the current chunk, and the
						// connection is killed when this sum exceeds a positive client limit. The
						// check runs on every 100th chunk.
						for (Object o : reqAMFObjs)
						{
							if (o == null)
								continue;
							AMFObj tmpObj = (AMFObj) o;
							long tmpObjContainerSize = tmpObj.getByteContainerLevel();

							if (tmpObjContainerSize <= 0)
								continue;

							usedRecv += tmpObjContainerSize;

							if (tmpObj.getChunkCounter() == chunkCounter || tmpObj.getId() <= 63)
								continue;// skip the current and control contexts
							long currentPendingRead = chunkCounter - tmpObj.getChunkCounter();
							if (currentPendingRead > maxPendingRead)
								maxPendingRead = currentPendingRead;

							usedPending += tmpObjContainerSize;
						}

						long maximumPendingReadBytes = client.getMaximumPendingReadBytes();
						if (maximumPendingReadBytes > 0 && usedPending > maximumPendingReadBytes)
						{
							String flashVer = client.getFlashVer();
							if (flashVer == null)
								flashVer = Base64.split(122 + 83, "");
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(
									Base64.split(47 + 60, "") + client.getClientId() + "" + flashVer + Base64.split(385 / 74, "") + type + Base64.split(72 + 9, "") + obj.getSize() + JSON.copyValueOf("",
											10 - 24) + usedPending + "" + maximumPendingReadBytes);
							killConnection(vhost, client);
						}

					}

					if (byteContainerFull)
					{
						/** Process audio, video or data packet */
						if ((type == 8 || type == 9 || type == 18 || type == 15) && src > 0)
						{
							// The stream is looked up again only when the source changes. A stream
							// owned by a different client is ignored, and lastSrc is then reset so
							// that the next message looks it up again.
							if (src != lastSrc)
								stream = streams.getStream(client, src);
							if (stream != null)
							{
								IClient tmpClient = stream.getClient();
								if (tmpClient != null && (tmpClient.getClientId() != client.getClientId()))
								{
									stream = null;
								}
							}
							if (stream != null)
							{
								lastSrc = src;
								size = obj.getSize();
								if (type == 8)
								{
									stream.setAudioSize(size);
									stream.setAudioTC(obj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startAudioPacket();
									for (Object o : chunksList)
									{
										AMFObjChunk tc = (AMFObjChunk) o;
										stream.addAudioData(tc.buffer, tc.offset, tc.len);
									}
								}
								else if (type == 9)
								{
									stream.setVideoSize(size);
									stream.setVideoTC(obj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startVideoPacket();
									for (Object o : chunksList)
									{
										AMFObjChunk tc = (AMFObjChunk) o;
										stream.addVideoData(tc.buffer, tc.offset, tc.len);
									}
								}
								else if (type == 18 || type == 15)
								{
									stream.setDataType(type);
									stream.setDataSize(size);
									stream.setDataTC(obj.getAbsTimecode());
									stream.setHeaderSize(headerSize);
									stream.startDataPacket();
									for (Object o : chunksList)
									{
										AMFObjChunk tc = (AMFObjChunk) o;
										stream.addDataData(tc.buffer, tc.offset, tc.len);
									}
								}
								// Byte accounting adds the header size plus one byte per chunk
								// boundary. Example: size 300, chunk size 128 and a 12-byte header
								// count 300 + 12 + 2 = 314.
								size += headerSize + (size / receiveChunkSize);
								client.incrementMediaInBytes(size);
								stream.incrementMediaInBytes(size);
							}
							else
								lastSrc = -1;
						}

						// Types 18 and 15 also reach this branch, so data messages go to the
						// stream and also become functions.
						if (type != 8 && type != 9)
						{
							if (type == 1)
							{
								// set chunk size for connection
								if (amfChunk != null)
								{
									// The new chunk size is read from the start of the first
									// chunk, and values that are not positive are ignored. The
									// client's chunk size is set again in either case.
									int newChunkSize = BufferUtils.byteArrayToInt(amfChunk.buffer, amfChunk.offset);
									if (newChunkSize > 0)
										receiveChunkSize = newChunkSize;
								}
								client.setReceiveChunkSize(receiveChunkSize);
							}
							else if (type == 3)
							{
								// value is read but not used
								int bytesRead = 0;
								if (amfChunk != null)
								{
									bytesRead = BufferUtils.byteArrayToInt(amfChunk.buffer, amfChunk.offset);
								}
							}
							else if (type == 4)
							{
								// A 2-byte event id comes first, then 4-byte fields at offsets 2
								// and 6. For event 3, a zero value at offset 2 sets the client's
								// buffer time directly; any other value builds a type 20 function
								// with that value as its source, and the function is flushed at
								// once.
								int ping = 0;
								if (amfChunk != null)
									ping = BufferUtils.byteArrayToInt(amfChunk.buffer, amfChunk.offset, 2);

								if (ping == 3)
								{
									int tc = 0;
									int buffSize = 0;

									if (amfChunk != null)
									{
										tc = BufferUtils.byteArrayToInt(amfChunk.buffer, amfChunk.offset + 2, 4);
										buffSize = BufferUtils.byteArrayToInt(amfChunk.buffer, amfChunk.offset + 6, 4);
									}

									if (tc == 0)
										client.setBufferTime(buffSize);
									else
									{
										// setBufferTime msg
										AMFDataList dataList = new AMFDataList();
										dataList.add(new AMFDataItem(Base64.split(1106 / 181, "")));
										dataList.add(new AMFDataItem(0.0));
										dataList.add(new AMFDataItem());
										dataList.add(new AMFDataItem((double) buffSize));

										byte[] b3 = dataList.serialize();
										RequestFunction pfunc = new RequestFunction();
										pfunc.setSize(b3.length);
										pfunc.setSrc(tc);
										pfunc.setType(20);
										pfunc.setTimecode(obj.getAbsTimecode());
										pfunc.setWmsNumber(cid);
										pfunc.addData(b3, 0, b3.length);

										pfuncs.add(pfunc);
										flushFunction(vhost, client, pfuncs, pfunc);
									}
								}
								else if (ping == 6)
								{
									int tc = 0;
									if (amfChunk != null)
										tc = BufferUtils.byteArrayToInt(amfChunk.buffer, amfChunk.offset + 2, 4);
									byte[] b3 = new byte[] {};
									ResponseFunction respFunc = new ResponseFunction(client);
									respFunc.addBytes(b3);
									client.getRespFunctions().add(respFunc);
								}
								else if (ping == 7)
								{
									// Event 7 passes the 4-byte value at offset 2 to
									// handlePingResult.
									int tc = 0;
									if (amfChunk != null)
										tc = BufferUtils.byteArrayToInt(amfChunk.buffer, amfChunk.offset + 2, 4);
									client.handlePingResult(tc, true);
								}
							}
							else if (type == 20 || type == 17 || type == 18 || type == 15 || type == 19 || type == 16)
							{
								// Command and data types become a RequestFunction keyed by channel
								// id. A size of 0 or less is logged and the connection killed, and
								// the new function is added to pfuncs only when its size is
								// positive.
								boolean newFunction = false;
								Integer cidInt = new Integer(cid);
								RequestFunction pfunc = (RequestFunction) partialFunctions.get(cidInt);
								if (obj.getSize() <= 0)
								{
									String flashVer = client.getFlashVer();
									if (flashVer == null)
										flashVer = JSON.copyValueOf("", -44 - -61);
									String badBytes = "";
									int badBytesSize = 0;
									if (recordStartIndex >= 0 && amfChunk != null)
										badBytes = BufferUtils.encodeHexString(amfChunk.buffer, amfChunk.offset, amfChunk.len);
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(
											Base64.split(88 + 51, "") + client.getClientId() + "" + flashVer + JSON.copyValueOf("", 111 - 107) + type + JSON.copyValueOf("", 126 + 84) + obj.getSize()
													+ "" + badBytes);
									if (!errorOccured)
										errorOccured = true;
									killConnection(vhost, client);
								}

								if (pfunc == null)
									newFunction = true;
								else if (!newFunction)
									newFunction = true;

								if (newFunction)
								{
									pfunc = new RequestFunction();
									pfunc.setSize(obj.getSize());
									pfunc.setSrc(obj.getSrc());
									pfunc.setType(type);
									pfunc.setTimecode(obj.getAbsTimecode());
									pfunc.setWmsNumber(cid);
									pfunc.setHeaderSize(headerSize);
									partialFunctions.put(cidInt, pfunc);
									if (obj.getSize() > 0)
										pfuncs.add(pfunc);
								}

								if (pfunc != null)
								{
									Iterator iter3 = chunksList.iterator();
									while (iter3.hasNext())
									{
										AMFObjChunk amfObjChunk = (AMFObjChunk) iter3.next();
										pfunc.addData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);

									}
									// The function is taken out of the local partial map once its
									// message is complete, and flushFunction runs it only when it
									// is no longer partial.
									if (byteContainerFull)
									{
										partialFunctions.remove(cidInt);
									}

									flushFunction(vhost, client, pfuncs, pfunc);
								}
								else
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.copyValueOf("", 564 / 177));
									if (!errorOccured)
										errorOccured = true;
								}
							}
						}
					}

					// Move past this chunk's payload; the view ends once x reaches len2.
					x += headerLen;
					if (x >= len2)
						break;
				}
				// Bytes not consumed are saved with the missing count and the pending protocol 4
				// channel. If every byte was used but a protocol 4 payload continues, only the
				// channel is saved.
				if (x < len2)
					client.setLeftOverData(b2, x, len2 - x, partialTotalRecvBytes, leftOverCID);
				else if (leftOverCID >= 0)
				{
					client.setLeftOverData(null, 0, 0, 0, leftOverCID);
				}
			}

			// keep functions that are still partial on the client for the next request
			Iterator iter = pfuncs.iterator();
			// Functions that are still partial move onto the client, keyed by channel id, and
			// leave pfuncs.
			while (iter.hasNext())
			{
				RequestFunction pfunc = (RequestFunction) iter.next();
				if (pfunc.isPartial())
				{
					client.addPartialFunction(new Integer(pfunc.getWmsNumber()), pfunc);
					iter.remove();
				}
			}

		}
		catch (Exception e)
		{
			// Any exception is logged and not rethrown, and the leftover state cleared at the
			// start of the call may then stay cleared.
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(JSON.copyValueOf("", 13 * 45), e);

		}
		finally
		{
			// pb is released on every path, so the caller must not use it after this call.
			pb.release();
		}
	}
}
