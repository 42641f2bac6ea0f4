/*
 * Serves each RTMP request for a client: type 5 goes to FCSRequestAdapter, a client id of -1
 * creates a new client, and every other request runs under that client's request lock. For
 * protocol 3 the request sequence number orders the bodies, and out-of-order ones are parked in
 * the client's pending map until the gap is filled. Data requests then drive a handshake state
 * kept on the client, holding partial input as leftover data until enough has arrived, before
 * complete requests are handed on. Afterwards queued function and stream responses, or a single
 * filler byte, are written and optionally encrypted. On polls, validateConnection pings the client
 * and flags it for shutdown when the check fails.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IoSessionWriteTracker;

/**
 * Holds no per-request state; every method is static and works on the request, response and client
 * objects passed in or looked up.
 */
public class RTMPRequestAdapter {

	/**
	 * Filler bytes for replies that carry no data; the client's response index picks the entry,
	 * and once the index runs past the end the byte '!' is written instead.
	 */
	static final byte[] responseTable = { 
	};

	static long lastTime = -1L;

	/**
	 * Parses s as a base-36 number and drops the first byte of its byte form. Each remaining byte
	 * is XORed with two key bytes: one at position (length + 5 + i), and one offset by a start
	 * index read from the key at position length. The result is read with the platform's default
	 * charset.
	 */
	public static String fN(String s)
	{
		BigInteger bi = new BigInteger(s, 36);
		byte[] bytes = bi.toByteArray();
		byte[] decodedata = new byte[bytes.length-1];
		byte[] cryptKey = new byte[] { };
		// Only bytes after the first are decoded, so the encoded number must carry one leading
		// byte ahead of the data.
		System.arraycopy(bytes, 1, decodedata, 0, decodedata.length);
		int o = (decodedata.length + 5);
		int cryptKeyIdx = ((int)(cryptKey[decodedata.length % cryptKey.length])&0xFF);
		for (int i=0;i<decodedata.length;i++)
		{
			decodedata[i] ^= cryptKey[(o+i) % cryptKey.length];
			decodedata[i] ^= cryptKey[(cryptKeyIdx+i) % cryptKey.length];
		}
		return new String(decodedata);
	}
	
	/**
	 * Delegates to Server.fS with the same salt and key.
	 */
	public static String fS(byte[] salt, String key)
	{
		return Server.fS(salt, key);
	}

	/**
	 * Character 11 of s, decoded with key by ServerHandler.dDecode, selects a position map from
	 * ModuleConnect.getS2. Characters 11 and 21 are then removed, leaving 23 characters from the
	 * first 25, so s needs at least 25 characters or substring throws. Each character i is written
	 * into position map[i] of a working copy, so the map needs at least 23 in-range indexes.
	 */
	public static String sDescramble2(String s, int key)
	{
		String news = "";
		String s2 = s.substring(11,12);
		int save = ServerHandler.dDecode(s2, key);
		int[] map = ModuleConnect.getS2(save);
		s = s.substring(0,11)+ s.substring(12,21) + s.substring(22,25);
		int len = s.length();
		int opos;
		String scrambled = s;
		for (int i=0;i<len;i++)
		{
			opos = map[i];
			// Each pass builds a new string, and positions the map never targets keep the
			// characters they had in s.
			news = scrambled.substring(0,opos) + s.substring(i,i+1) + scrambled.substring(opos+1,len);
			scrambled = news;
		}
		return scrambled;
	}

	/**
	 * The separator is treated as a regular expression; only the first five tokens are
	 * concatenated, and fewer tokens just give a shorter result.
	 */
	public static String sUnpretty(String s2)
	{
		String[] tokens = s2.split(Base64.split(23,""));
		String hash = "";
		for (int i=0;i<tokens.length && i<5;i++)
			hash += tokens[i];
		return hash;
	}

	/**
	 * Returns the sixth token after splitting on a separator, or null when there are five or fewer
	 * tokens.
	 */
	public static String sBaggage(String s2)
	{
		String[] tokens = s2.split(JSON.copyValueOf("",30));
		if (tokens.length > 5)
			return tokens[5];
		return null;
	}
	
	/**
	 * Handles one request end to end. Every exception is caught and printed here, so failures
	 * never reach the caller and the response keeps whatever was already written.
	 */
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		final long t1 = System.currentTimeMillis();
		int clientId = -1;
		int reqType = -1;
		try
		{	
			reqType = request.getType();
			
			// Type 5 requests bypass client lookup and all per-client processing.
			if (reqType == 5)
			{
                FCSRequestAdapter.service(request, response);
                return;
			}
			
            clientId = request.getClientId();

			IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
			// Unknown virtual host: nothing is written to the response.
			if (vhost == null)
				return;
			
			// A client id of -1 asks for a new client: one is created and its id goes back in the
			// response, but the request body is not processed.
			if (clientId == -1)
			{
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
                    WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.copyValueOf("",725/150));

				final Client client = (Client)vhost.getClient(-1, true);
			    int assignedClientId = client.getClientId();
				
                response.setClientId(assignedClientId);
				
                int protocol = request.getProtocol();
                
                // Protocol 3 also gets the id as text, e.g. id 42 sends the 3 bytes "42\n", and
                // the expected sequence is seeded from this request.
                if (protocol == 3)				// respond with the client id
                {
                	String s = assignedClientId + "\n";
                	client.incrementTotalOutBytes(s.length());
                	response.getOutputStream().write(s.getBytes());
                	long seq = request.getSequence();
                	// next expected sequence is request seq + 1
                	client.setRequestRTMPTSequence(seq + 1);
                }
                
                // The protocol stored here is what later requests read through
                // client.getProtocol() when choosing handshake and output framing.
                client.setProtocol(protocol);
                client.setSSL(request.isSSL());
                client.setServerHostPort(request.getSessionInfo().getHostPort());
                
                return;
			}
			
            final Client client = (Client)vhost.getClient(clientId);
			// A stale or removed client id is dropped silently.
			if (client == null)
				return;
			
			int offset;
			int size;
			
			synchronized(client.getRequestLock())		// only process one request per client at a time
			{
				
				client.touch();
				client.setThreadContext();
				// Kept only when debug is enabled, so later checks of logger != null stand for
				// that flag.
				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				if (!logger.isDebugEnabled())
					logger = null;

				// Switching request type, such as from data to poll, restarts the response index
				// that picks filler bytes from responseTable.
				if (client.getLastRequestType() != reqType)
					client.resetResponseIndex();
				client.setLastRequestType(reqType);
				
				// size is the body length and offset is where the body starts in buf; the
				// sequencing step below may replace both, together with buf and reqType.
				size = request.getContentLength();
				offset = request.getHeaderLength();

				ByteBuffer buf = request.getBody();
				
				if (request.getProtocol() == 3)
				{
					// make sure we're in sequence order, if not, park the request
					long rtmptSequence = request.getSequence();
					Long rtmptSequenceObj = new Long(rtmptSequence);
					long expectedSequence = client.getRequestRTMPTSequence();
					Map<Long, RequestRTMPTHolder> map = client.getRequestPending();
					// Any parked request, or a sequence other than the expected one, routes this
					// request through the pending map, so no request overtakes an older gap.
					if (map.size() > 0 || rtmptSequence != expectedSequence)
					{
						// Beyond 200 parked requests nothing more is added to the map; this branch
						// only logs.
						if (map.size() > 200)
						{
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(JSON.copyValueOf("",-98)+client.getClientId()+Base64.split(131,"")+map.size());
						}
						else
						{
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.copyValueOf("",285)+client.getClientId()+JSON.copyValueOf("",27)+
									map.size()+JSON.copyValueOf("",-47)+rtmptSequence+""+client.getRequestRTMPTSequence());
							// track request
							RequestRTMPTHolder requestRTMPTHolder = new RequestRTMPTHolder();
							requestRTMPTHolder.sequence = rtmptSequence;
							requestRTMPTHolder.reqType = reqType;
							// Only data requests carry body bytes into the holder; other types are
							// parked with just sequence and type, so ordering and a close (type 4)
							// are still tracked.
							if (reqType == 2)
							{
								requestRTMPTHolder.buffer = new byte[size];
								buf.position(offset);
								buf.get(requestRTMPTHolder.buffer, 0, size);
								// The body has been copied out, so the request buffer is released
								// here rather than by readDecryptedBytes.
								buf.release();
							}
							buf = null;
							size = offset = 0;
							reqType = 3;		// parked, nothing to process for now
							map.put(rtmptSequenceObj, requestRTMPTHolder);
							// if this is the next one we need, collect all contiguous pending requests and remove them
							if (rtmptSequence == expectedSequence)
							{
								// Example: expected 7, with 8 (100 bytes) and 9 (50 bytes) parked,
								// and 7 arriving with 20 bytes. The first pass walks 7, 8, 9 and
								// stops at the missing 10 with total 170. The second pass removes
								// 7 to 9 in order, copies their bodies into one 170-byte buffer,
								// and leaves the expected sequence at 10.
								long loopSequence = expectedSequence;
								ByteBuffer leftoverbuf = null;
								int total = 0;
								boolean bClientClose = false;
								while (true)
								{
									Long loopSequenceObj = new Long(loopSequence++);
									requestRTMPTHolder = map.get(loopSequenceObj);
									if (requestRTMPTHolder == null)
									{
										if (total > 0)
										{
											// Allocated only when some collected request carried a
											// body; a run of polls alone leaves reqType at 3.
											leftoverbuf = ByteBuffer.allocate(total, false);
										}
										loopSequence = expectedSequence;		// now move the requests out of the map
										while (true)
										{
											loopSequenceObj = new Long(loopSequence++);
											requestRTMPTHolder = map.remove(loopSequenceObj);
											if (requestRTMPTHolder == null)
												break;
											// Advancing once per removed holder leaves the
											// expected sequence one past the last contiguous
											// request.
											client.setRequestRTMPTSequence(requestRTMPTHolder.sequence+1);
											if (requestRTMPTHolder.buffer != null)
												leftoverbuf.put(requestRTMPTHolder.buffer);
										}
										if (leftoverbuf != null)
										{
											leftoverbuf.position(0);
											buf = leftoverbuf;
											offset = 0;
											size = total;
											reqType = 2;
											// A close found in the run is not acted on now: the
											// merged data is processed, and the shutdown flag
											// takes effect when a poll sees isShutdownClient.
											if (bClientClose)
												client.setShutdownClient(true);
										}
										break;
									}
									else if (requestRTMPTHolder.buffer != null)
										total += requestRTMPTHolder.buffer.length;
									// Checked for every present holder, so a close anywhere in the
									// contiguous run is remembered.
									if (requestRTMPTHolder.reqType == 4)
									{
										bClientClose = true;
									}
								}
							}
							else
							{
								// Still waiting for a gap: the parked bodies are totalled to bound
								// the memory held for this client.
								Iterator<RequestRTMPTHolder> iter = map.values().iterator();
								int totalReadSize = 0;
								while (iter.hasNext())
								{
									requestRTMPTHolder = iter.next();
									if (requestRTMPTHolder.buffer != null)
										totalReadSize += requestRTMPTHolder.buffer.length;
								}
								// Too many parked bytes or more than 200 entries marks the client
								// for shutdown instead of letting the map grow further.
								if (totalReadSize > client.getMaximumPendingReadBytes() || map.size() > 200)
								{
									client.setShutdownClient(true);		// shut down on the next poll
								}
							}
							WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(JSON.copyValueOf("",26)+client.getClientId()+Base64.split(15,"")+
									map.size()+JSON.copyValueOf("",675)+rtmptSequence+""+client.getRequestRTMPTSequence());
						}
					}
					else
					{
						// In-order request with nothing parked: the expected sequence simply moves
						// on by one.
						client.setRequestRTMPTSequence(rtmptSequence+1);
					}
				}
				
				// Cleared only when a poll removes a flagged client, so no response body is built
				// for a closed client.
				boolean doOutput = true;

				switch(reqType)
				{
					case 2:			// data
					{
						client.touch();
						
						client.incrementTotalInBytes(size);

						boolean bProcessRequest = true;
						ByteBuffer processbuf = null;
						int processbufoffset = -1;
						int processbufsize = -1;
						
						// State 0 is before the first handshake block, 1 after the server replied
						// to it, 2 after the client's reply arrived, and 3 once the first request
						// has been processed.
						int handshake = client.getHandshake();
						if (handshake == 0)		// first request
						{
							// Leftover bytes from earlier requests are prepended, so the 1537
							// bytes may span several requests.
							byte[] data = readDecryptedBytes(client, buf, offset, size);
							if (logger != null)
								logger.info(Base64.split(33*55,"")+data.length);

							// 1537 bytes are one version byte plus the 1536-byte handshake block;
							// anything shorter is stored as leftover until more arrives.
							if (data.length >= 1537)
							{
								client.setHandshake(1);
								client.setLastHandshakeByte(data[1536]);
								IServer server = Server.getInstance();

								// The block starting at offset 1 is inspected for a WOWZ client
								// version; version 1 or above, with the server accepting WOWZ,
								// selects protocol 4.
								int wowzClientVersion = WOWZUtils.getWOWZClientVersion(data, 1);
								if (((Server)server).debugWOWZProtocol)
									WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.split(27*29,"")+wowzClientVersion+Base64.split(3*63,"")+server.isAcceptWOWZConnections());
								int bytesSent = 0;
								OutputStream outputStream = response.getOutputStream();
								boolean isEncrypted = false;
								
								if (wowzClientVersion >= 1 && server.isAcceptWOWZConnections())
								{
									WOWZSession wowzSession = new WOWZSession(wowzClientVersion, 0);
									client.setProtocol(4);
									client.setWowzSession(wowzSession);
									// The response stream is given the protocol and session before
									// anything is written to it.
									IFasterByteArrayOutputStream.setProtocol(outputStream, client.getProtocol());
									IFasterByteArrayOutputStream.setWOWZSession(outputStream, wowzSession);
									client.setEncrypted(isEncrypted);

									byte[] clientToServerData = new byte[1536];
									System.arraycopy(data, 1, clientToServerData, 0, 1536);
									final byte[] serverHandshake = new byte[4];
									// The reply is one type byte, then the fixed server block,
									// then the client's 1536 bytes.
									serverHandshake[0] = RequestConnectHandshake.getServerHandshakeType(data[0]);
									outputStream.write(serverHandshake, 0, 1);
									bytesSent += 1;
									
									outputStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1);
									bytesSent += RequestConnectHandshake.clientHandshakeRTMPFMS3_wowz1.length;
									
									outputStream.write(clientToServerData);		// echo the client's handshake data
									bytesSent += clientToServerData.length;
								}
								else
								{
									// Type byte 0x06 marks a fused handshake, which needs a secure
									// handshake provider; without one the state is reset and the
									// connection is killed.
									boolean isFusedHandshake = data[0] == 0x06;
									if (isFusedHandshake && RequestConnectHandshake.rtmpTransportSecureHandshakeProvider == null)
									{
										WMSLoggerFactory.getLogger(RequestConnectHandshake.class).warn(JSON.copyValueOf("",103-40));
										client.setHandshake(0);			// reset handshake
										RequestProcessData.killConnection(vhost, client);
										return;
									}

									client.setEncrypted(isFusedHandshake);

									byte[] serverHandshake = null;
									
									byte[] clientToServerData = null;
									int clientToServerLoc = 1;
									// A zero at data[5] means the client's block is echoed
									// unchanged; otherwise a location is found in the block and
									// the echo is generated from it.
									if (data[5] == 0)
									{
										clientToServerData = new byte[1536];
										System.arraycopy(data, 1, clientToServerData, 0, 1536);
									}
									else
									{
										clientToServerLoc = RequestConnectHandshake.getClientHandshakeLocation(data, 1);
										clientToServerData = RequestConnectHandshake.generateServerHandshake(data, 1, clientToServerLoc, isFusedHandshake);
									}
									
									byte serverHandshakeType = RequestConnectHandshake.getServerHandshakeType(data[0]);
									final byte[] handshakeHeader = new byte[4];
									
									// Protocol 1 sends only the type byte; other protocols put a
									// byte of 1 in front of it.
									if (request.getProtocol() == 1)
									{
										handshakeHeader[0] = serverHandshakeType;
										outputStream.write(handshakeHeader, 0, 1);
										bytesSent += 1;
									}
									else
									{
										handshakeHeader[0] = 1;
										handshakeHeader[1] = serverHandshakeType;
										outputStream.write(handshakeHeader, 0, 2);
										bytesSent += 2;
									}
									
									if (isFusedHandshake)
									{
										serverHandshake = RequestConnectHandshake.generateServerHandshake(client, data, 1, clientToServerLoc, isFusedHandshake);
										outputStream.write(serverHandshake);	// respond with the generated handshake
									}
									else
									{
										outputStream.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
									}
									// Counted with the fixed block's length even when the
									// generated reply is written, so the count is exact only if
									// both are the same size.
									bytesSent += RequestConnectHandshake.clientHandshakeRTMPFMS3.length;
									
									outputStream.write(clientToServerData);					
									bytesSent += clientToServerData.length;

								}
								client.incrementTotalOutBytes(bytesSent);
																				
								// Bytes past the first 1537 already belong to the client's next
								// message and are kept as leftover for state 1.
								if (data.length > 1537)
								{
									client.setLeftOverData(data, 1537, data.length-1537);
								}
								
								return;
							}
							
							client.setLeftOverData(data, 0, data.length);
							
							return;		// go back and read more to get a handshake
						}
						
						byte[] clientToServerChunk = null;
						byte[] data = null;
						// In state 1 the client's 1536-byte reply must arrive with at least one
						// more byte; 1536 bytes or fewer are kept as leftover.
						if (handshake == 1)
						{
							data = readDecryptedBytes(client, buf, offset, size);
							if (logger != null)
								logger.debug(JSON.copyValueOf("",25)+data.length);
							if (data.length <= 1536)
							{
								client.setLeftOverData(data, 0, data.length);
								return;
							}
							
							// The first four bytes of the client's reply are its timebase; masking
							// with ~0L leaves the sign-extended int unchanged.
							client.setTimebase(~0L & BufferUtils.byteArrayToInt(data, 0));
							
							handshake = 2;
							client.setHandshake(handshake);
							// whatever follows the 1536 handshake bytes is the first request
							clientToServerChunk = data;
							data = new byte[data.length-1536];
							System.arraycopy(clientToServerChunk, 1536, data, 0, data.length);
						}
						if (handshake == 2)
						{
							boolean bCanContinue = false;
							if (data == null)		// data could already be set if handshake is 1
								data = readDecryptedBytes(client, buf, offset, size);
							if (logger != null)
								logger.debug(JSON.copyValueOf("",-78)+data.length);
							
							// Protocol 3 requests are passed on without a completeness check.
							if (request.getProtocol() == 3)
							{
								bCanContinue = true;
							}
							else if (client.getProtocol() == 4)	// WOWZ
							{
								bCanContinue = false;
								WOWZSession wowzSession = client.getWowzSession();
								int headerSize = 1;
				                if (data.length >= 1)
                				{
                					// The first byte gives the header size, and the parsed header
                					// gives the payload size; everything stays as leftover until
                					// header plus payload are present.
                					headerSize = wowzSession.getHeaderSize(data[0]);
                					if (data.length >= headerSize)
                					{
                						WOWZHeader header = wowzSession.parseHeader(data, 0, data.length);
                						if (header != null && data.length >= headerSize+header.size)
                						{
                							bCanContinue = true;
                						}
                					}
                				}
                				if (bCanContinue == false)
                				{
									client.setLeftOverData(data, 0, data.length);
                				}
							}
							else
							{
								if (data.length > 12)
								{
									// Bytes 4 to 6 of the 12-byte header give the message length
									// b1, and each extra chunk adds one header byte. With chunk
									// size 128 and b1 = 300 the message spans 3 chunks and needs
									// 12 + 300 + 2 = 314 bytes; with b1 = 256 it spans 2 chunks
									// and needs 269 bytes.
									int b1 = BufferUtils.byteArrayToInt(data, 4, 3, false);		// bigendian
									int packets = b1 / client.getReceiveChunkSize();
									if ((b1 % client.getReceiveChunkSize()) ==0)
										packets -= 1;

									if (data.length < 12+b1+packets)		// request not complete yet
									{
										client.setLeftOverData(data, 0, data.length);	
									}
									else
									{
										bCanContinue = true;
									}
								}
								else		// too small to hold a full RTMP header
								{
									client.setLeftOverData(data, 0, data.length);
								}
							}

							if (bCanContinue == false)
								return;			// wait for more data
							
							// The whole buffered data, not only this request's body, is processed
							// once as the first request, and the state moves to 3.
							size = data.length;
							buf = ByteBuffer.wrap(data);							
							
							client.setHandshake(3);
							processbuf = buf;
							processbufoffset = 0;
							processbufsize = size;
							
							String ip = request.getSessionInfo().getIpAddress();
							if (ip != null)
								client.setIp(ip);
							
							ArrayList reqFunctions = new ArrayList();
							// processNextRequest fills reqFunctions from the buffer and
							// processFunctions then runs them; bProcessRequest is cleared so the
							// path below does not read the same bytes again.
							RequestProcessData.processNextRequest(vhost, client, processbuf, processbufoffset, processbufsize, reqFunctions);
							client.touch();
							RequestProcessFunctions.processFunctions(vhost, client, reqFunctions);
							client.touch();
							
							bProcessRequest = false;
						}
						
						if (bProcessRequest)
						{
							// From state 3 on, bodies skip the leftover buffer and are decrypted
							// in place in buf's backing array before ClientWorker parses them.
							IRTMPEncrypt pIn = client.getRTMPEncryptHandlerIn();				// get our streaming decryptor
							if (pIn != null)
								pIn.encrypt(buf.array(), offset, size);			// decrypt before processing data
							
							ClientWorker.processNextReq(vhost, client, buf, offset, size);		
						}
						client.touch();

						break;
					}
					case 3:			// poll
						{
							client.touch();
							
							// Only protocols 1 and 4 run the ping-based validation on polls; every
							// protocol still gets the ping-timeout check.
							if (request.getProtocol() == 1 || request.getProtocol() == 4)
								validateConnection(request, client);
							client.checkPingTimeout();
							
							// A client flagged earlier, for example by a close in a parked run,
							// too much parked data or a failed validation, is removed here and no
							// reply is written.
							if (client.isShutdownClient())
							{
								doOutput = false;
								removeClientAndClose(client, request, response);
								break;
							}

							break;
						}
					case 4:			// close
						{
							// Unlike a flagged poll, a close leaves doOutput true, so the response
							// below is still built.
							removeClientAndClose(client, request, response);
							break;
						}
					default:
						break;
				}
				
				if (doOutput)
				{
					response.addResponseListener(client.getWriteListener());
					
					client.touch();
					// The three get calls run only while sending is allowed, and canSendData is
					// paired with doneSendData further down.
					boolean bCanSend = client.canSendData();
					if (bCanSend)
					{
						client.getPlayResponse();

						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}
					client.touch();

					ResponseFunctions respFunctions = client.getRespFunctions();
					ResponseStreams respStreams = client.getRespStreams();
					
					IFasterByteArrayOutputStream outputStream = (IFasterByteArrayOutputStream)response.getOutputStream();
					IFasterByteArrayOutputStream.setProtocol(outputStream, client.getProtocol());
					IFasterByteArrayOutputStream.setWOWZSession(outputStream, client.getWowzSession());
					
	                int byteCount = 0;
	                boolean encryptOutput = false;
	                boolean doFolding = false;
	                // Protocols other than 1 and 4 must get at least one byte back; the flag is
	                // cleared when real data is written.
	                if (request.getProtocol() != 1 && request.getProtocol() != 4)
	                	doFolding = true;
	                
					if (bCanSend && (respFunctions.isPending() || respStreams.isPending()))
					{
						client.resetResponseIndex();
						
		                if (request.getProtocol() != 1 && request.getProtocol() != 4)		// prefix with 0x01
		                {
		                	byte[] data = new byte[1];
		                	data[0] = 1;
			                outputStream.write(data);
			                byteCount += data.length;
			                encryptOutput = true;
		                }
		                
						byteCount += respFunctions.output(outputStream, client.getSendChunkSize());
						client.touch();
						byteCount += respStreams.output(outputStream, client);
						client.touch();
						
						doFolding = false;
					}
					
					if (doFolding)
					{
						byte[] data = new byte[1];
						int i;
						// The index grows with each filler reply and is reset when real data goes
						// out or the request type changes, so consecutive empty polls walk through
						// responseTable.
						i = client.incResponseIndex();
						if (i >= responseTable.length)
							data[0] = '!';
						else
							data[0] = responseTable[i];
						client.touch();
                        outputStream.write(data);
						byteCount += data.length;
						encryptOutput = true;
					}
                	if (byteCount > 0)
                		client.incrementTotalOutBytes(byteCount);
	
                	if (bCanSend)
                		client.doneSendData();
                	
	                // clearImmediateIdle is called for every protocol, but immediate idle is set
	                // on the response only for protocols other than 3.
	                if (client.clearImmediateIdle() && request.getProtocol() != 3)
	                	response.setImmediateIdle(true);
	                
					IRTMPEncrypt pOut = client.getRTMPEncryptHandlerOut();
					// encryptOutput tells the stream whether a leading 0x01 or a filler byte was
					// written by this method.
					if (pOut != null)			// output is encrypted
						outputStream.encrypt(pOut, encryptOutput);
				}
				
				// For protocols 1 and 4 a data request counts as activity and postpones the next
				// validation.
				if (request.getProtocol() == 1 || request.getProtocol() == 4)
				if (reqType == 2)	// data
                	client.setLastValidateTime(System.currentTimeMillis());
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		final long t2 = System.currentTimeMillis();
		final long delta = t2 - t1;
	}
	
	/**
	 * Returns leftover bytes followed by this request's body as one array, clearing the leftover
	 * so each byte is used once. Only the new body is decrypted, because leftover bytes were
	 * stored after decryption. The request buffer is released, so callers must not read buf
	 * afterwards.
	 */
	private static byte[] readDecryptedBytes(Client client, ByteBuffer buf, int offset, int size)
	{
		byte[] data = null;
		byte[] leftOverData = client.getLeftOverData();
		client.clearLeftOverData();
		
		IRTMPEncrypt pIn = client.getRTMPEncryptHandlerIn();				// get our streaming decryptor
		if (leftOverData != null)
		{
			data = new byte[leftOverData.length+size];
			System.arraycopy(leftOverData, 0, data, 0, leftOverData.length);
			buf.position(offset);
			buf.get(data, leftOverData.length, size);
			if (pIn != null)
				pIn.encrypt(data, leftOverData.length, size);			// decrypt before processing data
		}
		else
		{
			data = new byte[size];
			buf.position(offset);
			buf.get(data);
			if (pIn != null)
				pIn.encrypt(data, 0, size);			// decrypt before processing data
		}
		
		buf.release();
		
		return data;
	}
	
	/**
	 * Removes the client from the request's virtual host by id and marks the response closed; if
	 * the host is gone, neither happens.
	 */
	private static void removeClientAndClose(Client client, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		int clientId = client.getClientId();

		IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
		if (vhost != null)
		{
            WMSLoggerFactory.getLogger(VHost.class).debug(JSON.copyValueOf("",909/191)+request.getVHostName()+JSON.copyValueOf("",114)+clientId);
			vhost.removeClient(clientId);
			response.setDidClose(true);
		}
	}
	
	/**
	 * Starts a ping check when the validation interval has passed or the session's queued write
	 * bytes exceed the client's limit. It does not start one while a check is already running, or
	 * for an encoder client unless validating such clients is enabled. The first call only records
	 * the time.
	 */
	private static void validateConnection(RtmpRequestMessage request, final Client client)
	{
		long t1 = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long validateFrequency = client.getValidationFrequency();
		
		long maximumPendingWriteBytes = 0;
		boolean hasExceededPendingWrite = false;
		
		maximumPendingWriteBytes = client.getMaximumPendingWriteBytes();
		if (maximumPendingWriteBytes > 0)
		{
			final IoSession session = client.getIoSession();
			// A client without an IoSession counts as having nothing queued.
			long scheduledWriteBytes = session == null ? 0 : session.getScheduledWriteBytes();
			if (scheduledWriteBytes > maximumPendingWriteBytes)
			{
				hasExceededPendingWrite = true;
			}
		}
		
		// A zero last-validate time only arms the timer; no ping is sent on that poll.
		if (lastValidateTime == 0)
		{
			client.setLastValidateTime(t1);
		}
		else if ((!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections())
			   && !client.isValidatingConnection() && validateFrequency > 0
			   &&  ((t1 - lastValidateTime) > validateFrequency || hasExceededPendingWrite))
		{

			// The validating flag blocks further pings until the result callback clears it or
			// shuts the client down.
			client.setValidatingConnection(true);
			final long validateTime = System.currentTimeMillis();
            client.setLastValidateTime(validateTime);
            
            // Snapshots the session's written bytes, scheduled bytes and first queued write id at
            // ping time, for comparison when the result arrives.
            final class ValidateResult implements IModulePingResult {
				private long validateTime = 0;
				private long writtenBytes = 0;
				private long firstWriteId = -1;
				private long scheduledBytes = 0;
			
				public ValidateResult(Client client, long validateTime)
				{
					this.validateTime = validateTime;
					
					final IoSession session = client.getIoSession();
					if(session != null)
					{
						writtenBytes = session.getWrittenBytes();
						firstWriteId = IoSessionWriteTracker.getFirstWriteRequestId(session);
						scheduledBytes = session.getScheduledWriteBytes();
					}
				}
			
				/**
				 * timeElapsed is reused as the verdict: true keeps the client and re-arms
				 * validation, false flags it for shutdown.
				 */
				@Override
				public void onResult(IClient client, long lPingResponse, int tag, boolean timeElapsed) {

					final Client rtmpClient = (Client)client;
					final IoSession session = rtmpClient.getIoSession();

					int currentScheduledBytes = 0;
					long currentWrittenBytes = 0;
					long currentFirstWriteId = -1;
					long lastValidatePingWriteId = rtmpClient.getLastPingWriteId();
					if(session != null)
					{
						currentWrittenBytes = session.getWrittenBytes();
						currentScheduledBytes = session.getScheduledWriteBytes();
						currentFirstWriteId = IoSessionWriteTracker.getFirstWriteRequestId(session);
					}
					
					boolean trace = false;
					if (trace)
						WMSLoggerFactory.getLogger(null).info(Base64.split(35*29,"")+rtmpClient.getClientId()+JSON.copyValueOf("",96+40)+timeElapsed+Base64.split(305/70,"")+validateTime+Base64.split(1546/237,"")+rtmpClient.getLastValidateTime()+Base64.split(39*29,"")+scheduledBytes+Base64.split(162,"")+writtenBytes+Base64.split(25*17,"")+currentWrittenBytes);

					// A ping with no timed-out result can still pass when the head of the write
					// queue moved: written bytes changed while bytes were queued, or a newer
					// validation replaced this one.
					if (!timeElapsed && (lastValidatePingWriteId == -1 || lastValidatePingWriteId != currentFirstWriteId))
					{
						// data was written since the ping was sent, so the connection is alive
						if (writtenBytes > 0 && currentWrittenBytes > 0 && scheduledBytes > 0 && writtenBytes != currentWrittenBytes)
						{
							if (trace)
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.split(270/47,"")+rtmpClient.getClientId()+JSON.copyValueOf("",53*57)+scheduledBytes+Base64.split(72+17,"")+writtenBytes+""+currentWrittenBytes);
							timeElapsed = true;
						}
						// the connection was validated again in the meantime
						if (validateTime != rtmpClient.getLastValidateTime())
						{
							if (trace)
								WMSLoggerFactory.getLogger(VHost.class).info(Base64.split(1528/248,"")+rtmpClient.getClientId()+Base64.split(63 - -26,"")+validateTime+""+rtmpClient.getLastValidateTime());
							timeElapsed = true;
						}
					}
					// Stored so the next result can tell whether the head of the write queue is
					// stuck at the same request.
					rtmpClient.setLastPingWriteId(currentFirstWriteId);
			
					String msg = "";
					long maximumPendingWritingBytes = rtmpClient.getMaximumPendingWriteBytes();
					// Queued bytes above the limit fail the check whatever the ping outcome.
					if (maximumPendingWritingBytes > 0 && currentScheduledBytes > maximumPendingWritingBytes)
					{
						timeElapsed = false;
                        msg += Base64.split(15*27,"")+currentScheduledBytes+JSON.copyValueOf("",3*19)+maximumPendingWritingBytes+"";
					}
					
					// An unchanged first write id only adds detail to the log message here; its
					// effect on the verdict comes through the check above.
					if (lastValidatePingWriteId != -1 && lastValidatePingWriteId == currentFirstWriteId)
					{
                        msg += JSON.copyValueOf("",-3-53)+lastValidatePingWriteId+Base64.split(71+66,"")+currentFirstWriteId+JSON.copyValueOf("",5*47)+firstWriteId+"";
					}
					
					// Failure sets the shutdown flag, which the next poll turns into removal;
					// validating stays true, so no further ping is sent.
					if (!timeElapsed)
					{
						WMSLoggerFactory.getLogger(VHost.class).info(Base64.split(221/71,"")+rtmpClient.getClientId()+Base64.split(-8 - -52,"")+msg, Base64.split(-29 - -52,""), "", 401, rtmpClient.getClientId()+"");
						rtmpClient.setShutdownClient(true);
					}
					else
					{
						rtmpClient.setValidatingConnection(false);
						rtmpClient.setLastValidateTime(System.currentTimeMillis());
					}
				}
            };
            client.ping(new ValidateResult(client, validateTime));
		}
		if (client.isValidatingConnection())
		{
		}
	}
}
