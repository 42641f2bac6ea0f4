/*
 * Reassembles incoming bytes from a connection into complete messages and routes each one. Bytes
 * held back from the previous read are put in front of the new bytes. A loop then parses either
 * WOWZ headers (protocol 4) or chunk headers laid out as in RTMP, and appends each payload to a
 * per-chunk-id AMFObj kept on the connection. When an object's byte container fills, several
 * things can happen. Audio, video and data payloads go to the media stream for their source.
 * Control messages update chunk size or answer user-control events. Command and data messages
 * become RequestFunctions handed to NetConnectionProcessFunctions.processFunctions. Bytes that do
 * not yet form a whole header or chunk are stored back on the connection as leftover data, and
 * functions still partial are stored back as partial functions.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgResponse;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	/**
	 * Logs the client id, then closes the connection. A failure from close is logged and
	 * swallowed, so the caller's parsing loop and its cleanup still run.
	 */
	private static void closeConnection(INetConnection conn)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).info(Base64.split(-15-(-61), "")+conn.getClientId());
		if (conn != null)
		{
			try
			{
				conn.close();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.split(1608 / 238, ""), ex);
			}
		}
	}
	
	public NetConnectionProcessData()
	{
		super();
	}
	
	/**
	 * The new bytes are the last byteCount bytes before the buffer's limit. deferredCallbacks
	 * collects RequestFunctions started during this call or earlier ones. Those still partial at
	 * the end are moved onto the connection and removed from the list.
	 */
	public static void processNextRequest(INetConnection conn, ByteBuffer buffer, int numBytesRead, int byteCount, List deferredCallbacks)
	{
		try
		{
			byte inpBuff[] = null;
			int startOffset = 0;
			int byteCountIn = 0;
			byte[] requestLeftOverData = null;
			int requestLeftOverCID = -1;
			// Leftover data and its chunk id are read and cleared up front so they are consumed
			// once. If this read also ends mid-message they are set again near the end of the
			// method.
			requestLeftOverData = conn.getLeftOverData();
			requestLeftOverCID = conn.getLeftOverCID();
			conn.clearLeftOverData();
			if (requestLeftOverData != null)
			{
				// With leftover data, a new array holds leftover then new bytes from offset 0. For
				// example, 10 leftover bytes and 100 new bytes give a 110-byte array with
				// byteCountIn 110.
				byteCountIn = requestLeftOverData.length + byteCount;
				inpBuff = new byte[byteCountIn];
				System.arraycopy(requestLeftOverData, 0, inpBuff, 0, requestLeftOverData.length);
				buffer.position(buffer.limit() - byteCount);
				buffer.get(inpBuff, requestLeftOverData.length, byteCount);
			}
			else
			{
				byteCountIn = byteCount;
				try
				{
		            // Without leftover data, parsing works directly in the backing array, so
		            // byteCountIn becomes an end index rather than a length. For example, limit
		            // 300 and byteCount 100 give startOffset 200 and byteCountIn 300.
		            inpBuff = buffer.array();
		            startOffset = buffer.limit()-byteCount;
		            byteCountIn += startOffset;
				}
				catch (Exception ex)
				{
					// no backing array: the data is copied below
				}
				if (inpBuff == null)
				{
		            inpBuff = new byte[byteCount];
		            buffer.position(buffer.limit()-byteCount);
		            buffer.get(inpBuff);
				}
			}
			int protocol = conn.getProtocol();
			
			// Partial functions from earlier reads move into a local map keyed by chunk id. They
			// also go into deferredCallbacks, so the loop at the end can hand them back if they
			// are still unfinished.
			Map parFunctions = new HashMap();
			Map partialRequestFunctions = conn.getPartialFunctions();
			{
				Iterator<Integer> it = partialRequestFunctions.keySet().iterator();
				while (it.hasNext())
				{
					Integer key = it.next();
					parFunctions.put(key, partialRequestFunctions.get(key));
					deferredCallbacks.add(partialRequestFunctions.get(key));
				}
			}
			conn.clearPartialFunctions();
			
			// The list is indexed by chunk id and kept across calls. It carries each id's size,
			// type, src and timecode, which later shorter headers reuse.
			List reqAMFObjs = conn.getReqAMFObjs();
			MediaStreamMap mediaStreams = conn.getStreams();
			// Remembers the src whose media stream was last resolved, so consecutive messages for
			// the same src skip the lookup.
			int lastSrc = -1;
			IMediaStream mediaStream = null;
			AMFObj amfObj = null;
			int lastCID = -1;
			int curCID = -1;
			// A local copy, updated when a chunk-size message arrives, so the remaining chunks in
			// this same buffer are split with the new size.
			int receiveChunkSize = conn.getReceiveChunkSize();
			
			int inpBuffLen = byteCountIn-startOffset;
			int inpBuffStartPos = startOffset;
			
			boolean connectionClosed = false;
			
			WOWZSession wowzSession = conn.getWowzSession();
			
			while(true)
			{
				// Each pass consumes one header and one payload piece. This saved start lets a
				// pass that finds too few bytes roll back, so the unparsed bytes become leftover
				// data.
				int origInpBuffStartPos = inpBuffStartPos;
				
				int type = 0;
				int src = -1;
				int headerSize = 0;
				
				int dataSize = 0;
				int chunkDataSize = 0;
				long nextTimecode = -1;
				
				// WOWZ protocol
				if (protocol == 4)
				{
					WOWZHeader wowzHeader = null;
					if (requestLeftOverCID >= 0)
					{
						// A WOWZ message cut off at the end of the last read continues here with
						// no new header; its payload follows directly.
						curCID = requestLeftOverCID;
						requestLeftOverCID = -1;
						headerSize = 0;
					}
					else
					{		
						wowzHeader = wowzSession.parseHeader(inpBuff, inpBuffStartPos, byteCountIn - inpBuffStartPos);
						// A null header means not enough bytes for a header yet, so the loop stops
						// and the bytes are kept.
						if (wowzHeader == null)
							break;
						headerSize = wowzSession.getHeaderSize(wowzHeader.flags);
						// Only up to 512 payload bytes need to be present before the message is
						// handled. For example, with a size of 2000, the header plus 512 bytes
						// must be there, and the rest is gathered later through the leftover chunk
						// id.
						dataSize = Math.min(wowzHeader.size, 512);
						if (inpBuffStartPos + headerSize + dataSize > byteCountIn)
							break;
						inpBuffStartPos += headerSize;
						
						// Every WOWZ header passes through handleMessage. When action 2 closes the
						// connection, the parsing of this buffer still goes on.
						WOWZProtocolMsgResponse response = wowzSession.handleMessage(wowzHeader, inpBuff, inpBuffStartPos, dataSize);
						// action 2: close the connection
						if (response.action == 2)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.copyValueOf("", 39+37)+response.description);
							closeConnection(conn);
						}						

						// Protocol messages are handled by the session and skipped; they never
						// reach an AMFObj.
						if (wowzHeader.isProtocol)
						{
							response = wowzSession.handleProtocolMessage(wowzHeader, inpBuff, inpBuffStartPos, dataSize);
							if (response.action == 2)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.split(43+61, "")+response.description);
								closeConnection(conn);
							}
							inpBuffStartPos += dataSize;
							continue;
						}
						else
						{
							curCID = wowzHeader.cid;
						}
					}
					
					// Finds or creates the AMFObj for this id, padding the list with nulls so the
					// index exists. For example, with size 3 and id 5, nulls are added at 3, 4 and
					// 5 before slot 5 is set.
					if (lastCID != curCID)
					{
						if (curCID < reqAMFObjs.size())
							amfObj = (AMFObj)reqAMFObjs.get(curCID);
						else
							amfObj = null;
						if (amfObj == null)
						{
							amfObj = new AMFObj(curCID, conn.getObjectEncoding());
							while (reqAMFObjs.size() <= curCID)
								reqAMFObjs.add(null);
							reqAMFObjs.set(curCID, amfObj);
						}
						lastCID = curCID;
					}
					
					// A fresh header resets size, type, src and timecode and empties the
					// container. The timecode is either set as absolute or added as a delta. A
					// continuation keeps the earlier values.
					if (wowzHeader != null)
					{
						amfObj.setSize(wowzHeader.size);
						amfObj.setType(wowzHeader.type);
						amfObj.setSrc(wowzHeader.src);
						if (wowzHeader.isTimecodeAbs)
							amfObj.setAbsTimecodeLong(wowzHeader.timecode);
						else
							amfObj.incAbsTimecode(wowzHeader.timecode);
						amfObj.clearByteContainer();
					}
					
					src = amfObj.getSrc();
					type = amfObj.getType();

					// The bytes still missing from this message. A negative value means the
					// container holds more than the declared size, and the connection is closed
					// once.
					dataSize = amfObj.getSize()-amfObj.getByteContainerLevel();
					if (dataSize < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.split(28+49, "")+dataSize);
						if (connectionClosed)
							dataSize = 0;
						else
						{
							closeConnection(conn);
							connectionClosed = true;
							break;
						}
					}
					
					chunkDataSize = dataSize;
					
					// If the buffer holds less than the message still needs, all of the buffer is
					// taken and the chunk id is remembered, so the next read continues the payload
					// without a header.
					if (chunkDataSize > byteCountIn - inpBuffStartPos)
					{
						chunkDataSize = byteCountIn - inpBuffStartPos;
						requestLeftOverCID = curCID;
					}
					
				}
				else
				{
					// header length including the basic header byte
					int such = 1;
					
					// The top two bits choose the header form: 0x00 gives 12 bytes, 0x40 gives 8,
					// 0x80 gives 4 and 0xC0 gives 1.
					switch (inpBuff[inpBuffStartPos] & 0xC0)
					{
					case 0x00:
						such = 12;
						break;
					case 0x40:
						such = 8;
						break;
					case 0x80:
						such = 4;
						break;
					case 0xC0:
						such = 1;
						break;
					default:
					{
						String headerByteFound = Integer.toHexString(0xff&inpBuff[inpBuffStartPos]);
						WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.split(89+4, "")+headerByteFound+Base64.split(-34-21, "")+inpBuffStartPos);
						if (connectionClosed)
							break;
						else
						{
							closeConnection(conn);
							connectionClosed = true;
							break;
						}
					}
					}
					
					// The low six bits give the chunk id.
					curCID = inpBuff[inpBuffStartPos] & 0x3F;
					// chunk stream ids 0 and 1 are followed by one or two extra id bytes
					if (curCID <= 1)
					{
						inpBuffStartPos++;
						// Ids 0 and 1 mean 1 or 2 extra id bytes, whose value plus 64 is the real
						// id. The position is left on the last id byte because the shared
						// increment below steps past it.
						headerSize += curCID+1;
						if (inpBuffStartPos + headerSize > byteCountIn)
						{
							inpBuffStartPos = origInpBuffStartPos;
							break;
						}
						curCID = BufferUtils.byteArrayToInt(inpBuff, inpBuffStartPos, headerSize, true) + 64;
						inpBuffStartPos += headerSize-1;
					}
	
					if (lastCID != curCID)
					{
						if (curCID < reqAMFObjs.size())
							amfObj = (AMFObj)reqAMFObjs.get(curCID);
						else
							amfObj = null;
						if (amfObj == null)
						{
							amfObj = new AMFObj(curCID, conn.getObjectEncoding());
							while (reqAMFObjs.size() <= curCID)
								reqAMFObjs.add(null);
							reqAMFObjs.set(curCID, amfObj);
						}
						lastCID = curCID;
					}
	
					// The whole header must be in the buffer, or the pass rolls back and waits for
					// more bytes.
					if (inpBuffStartPos+such+headerSize > byteCountIn)
					{
						inpBuffStartPos = origInpBuffStartPos;
						break;
					}
					
					inpBuffStartPos++;
					
					// Headers of 4 bytes or more carry a 3-byte timecode. The value 0xFFFFFF flags
					// an extra 4-byte timecode after the header.
					if (such >= 4)
					{
						nextTimecode = BufferUtils.byteArrayToInt(inpBuff, inpBuffStartPos, 3, false);
						amfObj.setLongTimecode(nextTimecode == 0xFFFFFF);
						inpBuffStartPos += 3;
					}
					// Headers of 8 bytes or more also carry a 3-byte length and a 1-byte type, and
					// 12-byte headers add a 4-byte src.
					if (such >= 8)
					{
						dataSize = BufferUtils.byteArrayToInt(inpBuff, inpBuffStartPos, 3, false);
						
						inpBuffStartPos += 3;
						amfObj.setSize(dataSize);
						amfObj.setType(inpBuff[inpBuffStartPos++] & 0xFF);
					}
					if (such == 12)
					{
						amfObj.setSrc(BufferUtils.byteArrayToInt(inpBuff, inpBuffStartPos, 4, true));
						inpBuffStartPos += 4;
					}

					if (amfObj.isLongTimecode())
					{
						// The extra timecode needs 4 more bytes, or the pass rolls back.
						if (inpBuffStartPos + 4 > byteCountIn)
						{
							inpBuffStartPos = origInpBuffStartPos;
							break;
						}
						nextTimecode = BufferUtils.byteArrayToLong(inpBuff, inpBuffStartPos, 4, false);
						amfObj.setTimecode(nextTimecode);
						inpBuffStartPos += 4;
					}
					
					src = amfObj.getSrc();
					type = amfObj.getType();
					
					// A payload piece is at most the receive chunk size, capped to the bytes the
					// message still lacks. For example, with chunk size 128, message size 300 and
					// 256 bytes held, the piece is 44 bytes.
					dataSize = receiveChunkSize;

					// Any header with a timecode starts a new message, so the container is
					// emptied. The 1-byte form continues the current message.
					if (such >= 4)
						amfObj.clearByteContainer();

					int dataSizeM = amfObj.getSize()-amfObj.getByteContainerLevel();
					if (dataSizeM < 0)
					{
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.split(-58-(-54), "")+dataSizeM);
						if (connectionClosed)
							dataSizeM = 0;
						else
						{
							closeConnection(conn);
							connectionClosed = true;
							break;
						}
					}

					if (dataSize > dataSizeM)
						dataSize = dataSizeM;
					chunkDataSize = dataSize;

					// The whole piece must be present. Otherwise the pass rolls back to the header
					// start, so the next read parses that header again.
					if (inpBuffStartPos+chunkDataSize > byteCountIn)
					{
						inpBuffStartPos = origInpBuffStartPos;
						break;
					}
				
					// A value of -1 means a 1-byte header, which reuses the stored timecode. Other
					// headers store the new one unless it came from a 12-byte or extended header.
					if (nextTimecode == -1)
						nextTimecode = amfObj.getTimecode();
					else
					{
						if (such >= 12 || amfObj.isLongTimecode())
						{
							
						}
						else
							amfObj.setTimecode(nextTimecode);
					}
					// The absolute timecode changes only at a message's first piece. An extended
					// timecode sets it directly, a 12-byte header sets it as absolute, and other
					// headers add a delta.
					if (amfObj.isByteContainerEmpty())
					{
						long origAbsTimecode = amfObj.getAbsTimecode();
						String debugInfo = "";
						if (amfObj.isLongTimecode())
						{
							amfObj.setAbsTimecodeLong(nextTimecode);
							debugInfo = JSON.copyValueOf("", 47*63);
						}
						else if (such == 12)
						{
							long timecodeHi = amfObj.getAbsTimecode() & 0xff000000;
							long timecodeLo = amfObj.getAbsTimecode() & 0xffffff;
							// timecode from just before a 24-bit wrap: keep it in the previous range
							if (timecodeHi > 0 && timecodeLo <= 250 && nextTimecode >= 16776966)
							{
								long tempTimecode = timecodeHi-0x1000000+nextTimecode;
								amfObj.setAbsTimecodeLong(tempTimecode);
								debugInfo = JSON.copyValueOf("", -12-(-38));
								
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(JSON.copyValueOf("", 51*25) + timecodeHi + JSON.copyValueOf("", 1360/220) + timecodeLo + Base64.split(333/84, "") + nextTimecode + Base64.split(859/171, "") + tempTimecode);
							}
							else
							{
								amfObj.setAbsTimecodeShort(nextTimecode);
								// When no absolute timecode was set yet, the per-chunk timecode is
								// seeded too, so later delta headers start from it.
								if (origAbsTimecode == 0L)
									amfObj.setTimecode(nextTimecode);
								debugInfo = JSON.copyValueOf("", 1218/235);
							}
						}
						else
						{
							amfObj.incAbsTimecode(nextTimecode);
							debugInfo = Base64.split(27*13, "");
						}
					}
				}
				
				List curSaveChunks = null;
				AMFObjChunk amfChunk = null;
				
				amfObj.addChunk(inpBuff, inpBuffStartPos, chunkDataSize);

				amfObj.incByteContainerLevel(chunkDataSize);
			
				boolean containerComplete = amfObj.isByteContainerFull();

				// The chunk list and its first chunk are taken before the container is cleared.
				// The first chunk is where control values are read from.
				if (containerComplete)
				{
					curSaveChunks = amfObj.getChunks();
					if (curSaveChunks.size() > 0)
						amfChunk = (AMFObjChunk)curSaveChunks.get(0);

					amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);
				}
	
				if (containerComplete)
				{
					// audio (8), video (9) and data (18, 15) messages for a stream
					if ((type == 8 || type == 9 || type == 18 || type == 15) && src > 0)
					{
						if (src != lastSrc)
						{
							IMediaStream fileStream = ((NetConnection)conn).getTargetStream();
							if (fileStream != null)
								mediaStream = fileStream;
							else
								mediaStream = mediaStreams.getStream(conn, src);
						}
						// A missing stream resets lastSrc, so the next message tries the lookup
						// again.
						if (mediaStream != null)
						{
							lastSrc = src;
							
							int streamDataSize = amfObj.getSize();
			
							if (type == 8)
							{
								mediaStream.setAudioSize(streamDataSize);
								mediaStream.setAudioTC(amfObj.getAbsTimecode());
								mediaStream.startAudioPacket();
								
								for(Iterator i=curSaveChunks.iterator(); i.hasNext(); )
								{
									AMFObjChunk chunk = (AMFObjChunk)i.next();
									mediaStream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection)conn).incrementMediaInBytes(chunk.len);
								}
							}
							else if (type == 9)
							{
								mediaStream.setVideoSize(streamDataSize);
								mediaStream.setVideoTC(amfObj.getAbsTimecode());
								mediaStream.startVideoPacket();
								
								for(Iterator i=curSaveChunks.iterator(); i.hasNext(); )
								{
									AMFObjChunk chunk = (AMFObjChunk)i.next();
									mediaStream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection)conn).incrementMediaInBytes(chunk.len);
								}
							}
							else if (type == 18 || type == 15)
							{
								mediaStream.setDataType(type);
								mediaStream.setDataSize(streamDataSize);
								mediaStream.setDataTC(amfObj.getAbsTimecode());
								mediaStream.startDataPacket();
								
								for(Iterator i=curSaveChunks.iterator(); i.hasNext(); )
								{
									AMFObjChunk chunk = (AMFObjChunk)i.next();
									mediaStream.addDataData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection)conn).incrementMediaInBytes(chunk.len);
								}
							}
						}
						else
							lastSrc = -1;
					}

					// Types 18 and 15 reach this branch too, so data messages go both to the media
					// stream and to function dispatch.
					if (type != 8 && type != 9)
					{
					    // set chunk size
					    if (type == 1)
					    {
					        // The new chunk size is read from the first chunk's start and stored
					        // both locally and on the connection.
					        if (amfChunk != null)
					            receiveChunkSize = BufferUtils.byteArrayToInt(amfChunk.buffer, amfChunk.offset);
					        conn.setReceiveChunkSize(receiveChunkSize);
							WMSLoggerFactory.getLogger(RequestProcessData.class).debug(JSON.copyValueOf("", -17 - 30)+receiveChunkSize);
					    }
					    else if (type == 3)
					    {
						    int bandwidth = 0;
					        if (amfChunk != null)
					        	bandwidth = BufferUtils.byteArrayToInt(amfChunk.buffer, amfChunk.offset);
					    }
					    // user control event
					    else if (type == 4)
					    {
						    int eventType = 0;
					        if (amfChunk != null)
					        	eventType = BufferUtils.byteArrayToInt(amfChunk.buffer, amfChunk.offset, 2);
							// For event 3, the two 4-byte values become the target src and a
							// numeric argument of a four-item AMF call. The call is sent as type
							// 0x14 through the function dispatcher.
							if (eventType == 0x03)
					        {
								int src1 = 0;
								int src2 = 0;
								if (amfChunk != null)
								{
									src1 = BufferUtils.byteArrayToInt(amfChunk.buffer, amfChunk.offset+2, 4);
									src2 = BufferUtils.byteArrayToInt(amfChunk.buffer, amfChunk.offset+6, 4);
								}
					        	AMFDataList callObject = new AMFDataList();
					        	callObject.add(new AMFDataItem(JSON.copyValueOf("", 39 *41)));
					        	callObject.add(new AMFDataItem((double)0));
					        	callObject.add(new AMFDataItem());
					        	callObject.add(new AMFDataItem((double)src2));
								byte message[] = callObject.serialize();
								RequestFunction rf = new RequestFunction();
								rf.setSize(message.length);
								rf.setSrc(src1);
								rf.setType(0x14);
								rf.setTimecode(amfObj.getAbsTimecode());
								rf.setWmsNumber(curCID);
								rf.addData(message, 0, message.length);
						        List rvals = new ArrayList();
						        rvals.add(rf);
						        NetConnectionProcessFunctions.processFunctions(conn, rvals);
					        }
					        else if (eventType == 0x06)
					        {
								int srcLen = 0;
								if (amfChunk != null)
								{
									srcLen = BufferUtils.byteArrayToInt(amfChunk.buffer, amfChunk.offset+2, 4);
								}
					        	byte[] message = new byte[] {};
								ResponseFunction f = new ResponseFunction(conn);
								f.addBytes(message);
								conn.getRespFunctions().add(f);
					        }
					        else if (eventType == 0x07) // ping response
					        {
								int srcLen = 0;
								if (amfChunk != null)
								{
									srcLen = BufferUtils.byteArrayToInt(amfChunk.buffer, amfChunk.offset+2, 4);
								}
								// For the ping response, the 4-byte value after the event type is
								// passed to the connection.
								conn.handlePingResult(srcLen, true);
					        }
					    }
					    else if (type == 20 || type == 18 || type == 17 || type == 15 || type == 19 || type == 16)
					    {
							RequestFunction partialRequestFunction = (RequestFunction)parFunctions.get(new Integer(curCID));
							// A command or data message with no positive size closes the
							// connection and ends parsing, but only the first time.
							if (amfObj.getSize() <= 0)
							{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.copyValueOf("", 81 - 26)+type + JSON.copyValueOf("", -43 - 23) + amfObj.getSize());
								if (!connectionClosed)
								{
									closeConnection(conn);
									connectionClosed = true;
									break;
								}
							}
							
							boolean isNewFunction = (partialRequestFunction == null);
							if (!isNewFunction)
								isNewFunction = true;
								
							if (isNewFunction)
							{
								partialRequestFunction = new RequestFunction();
								partialRequestFunction.setSize(amfObj.getSize());
								partialRequestFunction.setSrc(amfObj.getSrc());
								partialRequestFunction.setType(type);
								partialRequestFunction.setTimecode(amfObj.getAbsTimecode());
								partialRequestFunction.setWmsNumber(curCID);
								// A new function is keyed by chunk id and deferred only when it
								// has a positive size.
								parFunctions.put(new Integer(curCID), partialRequestFunction);
								if (amfObj.getSize() > 0)
									deferredCallbacks.add(partialRequestFunction);
							}
							
							if (partialRequestFunction != null)
							{
								for(Iterator i=curSaveChunks.iterator(); i.hasNext(); )
								{
									AMFObjChunk chunk = (AMFObjChunk)i.next();
									partialRequestFunction.addData(chunk.buffer, chunk.offset, chunk.len);
								}
								if (containerComplete)
								{
									// The finished function is dispatched at once, then removed
									// from the deferred list and the map so it is not handed back
									// as partial.
									List rvals = new ArrayList();
									rvals.add(partialRequestFunction);
									NetConnectionProcessFunctions.processFunctions(conn, rvals);
									deferredCallbacks.remove(partialRequestFunction);
									parFunctions.remove(new Integer(curCID));
									
								}
							}
							else
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(JSON.copyValueOf("", 723 / 213));
					    }
					}
				}
				
				// The position moves past the payload, and the loop ends once it reaches the end
				// index.
				inpBuffStartPos += chunkDataSize;
				
				if (inpBuffStartPos >= byteCountIn)
				{
					break;
				}
			}
			
			// Unparsed bytes are saved with the pending WOWZ chunk id. When everything was
			// consumed but a WOWZ message is still incomplete, only that id is saved, with no
			// bytes.
			if (inpBuffStartPos < byteCountIn)
			{
				byteCount = byteCountIn-inpBuffStartPos;
				if (byteCount > 0)
					conn.setLeftOverData(inpBuff, inpBuffStartPos, byteCount, requestLeftOverCID);
			}
			else
			{
				if (requestLeftOverCID >= 0)
					conn.setLeftOverData(null, 0, 0, requestLeftOverCID);
			}

			// hand functions that are still partial back to the connection
			Iterator<RequestFunction> it = deferredCallbacks.iterator();
			while (it.hasNext())
			{
				RequestFunction req = it.next();
				// Functions still partial are stored on the connection by their chunk id and
				// removed from the caller's list.
				if (req.isPartial())
				{
					conn.addPartialFunction(new Integer(req.getWmsNumber()), req);
					it.remove();
					continue;
				}
			}
		}
		catch (Exception ex)
		{
			// An exception skips the leftover and partial-function bookkeeping above, so the bytes
			// of this read are not carried over.
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.split(9*29, ""), ex);
		}
		finally
		{
			// The buffer is released whether parsing finished or threw.
			buffer.release();
		}
	}

}
