/*
 * Repeats a DVR-backed live stream to a repeater client by pulling repeater items from the DVR
 * stream manager and writing each one as a framed message to the client's output stream. Each play
 * call may lock repeater streams on first use, then looks up the stream manager and its default
 * streaming store. It fetches either an initial batch, after the packetizer id changes, or the
 * items after the last sent sequence, may add a heartbeat, and sends them. Items are serialized
 * with the shared secret and key, then passed to packetOutput, which writes a WOWZ-framed message
 * or RTMP chunks. nextSequence, lastPacketizerId and lastSentTime carry state between calls; close
 * releases the lock.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;
	/**
	 * Read from the DVR properties in init; only gates info logging.
	 */
	private boolean verbose = false;
	private IMediaStream stream = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	/**
	 * Sequence of the next item to request; -1 means no position yet. Set to the last sent item's
	 * sequence plus one, and reset to -1 whenever the packetizer id changes.
	 */
	private long nextSequence = -1;
	/**
	 * Scratch space for RTMP chunk headers, passed to packetOutput as its buffer. checkWorkBuffer
	 * only ever grows it.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Packetizer id seen on the previous successful fetch; -1 before the first, so the first fetch
	 * always takes the initial-items path.
	 */
	private int lastPacketizerId = -1;
	private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * True when the application instance contains the packetizer named by liveStreamRepeater; the
	 * repeater streams are locked only in that case.
	 */
	private boolean hasLiveStreamPacketizer = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	/**
	 * One-shot flags that limit the missing-store and missing-secret messages to one per failure
	 * run. Both are re-armed once items can be fetched again.
	 */
	private boolean warnOnMissingStore = true;
	private boolean warnOnMissingSecret = true;
	/**
	 * Milliseconds of silence before a heartbeat item is sent; zero or less turns heartbeats off.
	 */
	private int heartBeatInterval = 4000;
	/**
	 * -1 until the first batch is sent, so no heartbeat is sent before any real data.
	 */
	private long lastSentTime = -1;
	/**
	 * Built once in init and reused as the prefix of log messages.
	 */
	private String contextStr = "";
	
	/**
	 * Must run before play, because play relies on stream and appInstance. Both DVR properties
	 * read here use the current field values as their defaults.
	 */
	public void init(IMediaStream stream, MediaStreamMap map)
	{
		super.init(stream, map);
		
		this.stream = stream;
		this.liveStreamPacketizer = stream.getLiveStreamPacketizer();
		this.liveStreamRepeater = stream.getLiveStreamRepeater();
		
		this.appInstance = map.getAppInstance();
		WMSProperties props = appInstance.getDvrProperties();
		this.heartBeatInterval = props.getPropertyInt(Base64.split(419 / 120, ""), this.heartBeatInterval);

		this.verbose = props.getPropertyBoolean(JSON.copyValueOf("", 106 - 17), this.verbose);
		this.hasLiveStreamPacketizer = appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater);

		// Runs after appInstance and stream are set, since buildContextStr skips whichever of them
		// is still null.
		this.contextStr = buildContextStr();

		if (this.verbose)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(39 * 49, ""), JSON.copyValueOf("", 5 + 51), getContextStr(), liveStreamPacketizer,
					liveStreamRepeater, hasLiveStreamPacketizer));
	}		
	
	/**
	 * Releases the repeater stream locks taken on the first play before the parent player closes.
	 */
	public void close() 
	{
		this.streamLock.unlockRepeaterStreams(appInstance);
		super.close();
	}
	
	/**
	 * Reallocates only when the buffer is missing or too small, and old contents are not kept. For
	 * example, a size of 4096 followed by 128 keeps the 4096-byte array.
	 */
	protected void checkWorkBuffer(int size) 
	{
		boolean initBuffers = false;
		if(workBuffer == null) 
		{
			initBuffers = true;
		}
		else if(workBuffer.length < size)
		{
			initBuffers = true;
		}
		
		if(initBuffers)
		{
			workBuffer = new byte[size];
		}		
	}

	/**
	 * Does nothing for this player and reports zero bytes written.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj outputVideo, AMFObj outputAudio, AMFObj outputData, long[] segments)
	{
		return 0;
	}

	/**
	 * Returns the number of bytes counted as written during this call. An exception is logged, and
	 * whatever was counted before it is still returned.
	 */
	public int play(OutputStream outputStream, AMFObj outputVideo, AMFObj outputAudio, AMFObj outputData, long[] segments) 
	{
		int size = 0;
		
		// Locking happens only on the first call, and only when a matching live packetizer exists.
		if (this.firstPlay)
		{
			if (this.verbose)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.copyValueOf("", 39 - 38), JSON.copyValueOf("", 991 / 239), getContextStr(), hasLiveStreamPacketizer));

			if(hasLiveStreamPacketizer)
			{
				String streamName = this.stream.getName();
				String streamNameAlias = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String sessionId = Base64.split(253 / 45, "");
				streamLock.lockRepeaterStreams(streamNameAlias, appInstance, this.liveStreamPacketizer, this.liveStreamRepeater, sessionId);
			}
			
			this.firstPlay = false;
		}
		
		// The chunk size is re-read on every call, so a change on the client is picked up and the
		// work buffer is grown to match.
		this.sendChunkSize = ((Client)stream.getClient()).getSendChunkSize();
		checkWorkBuffer(this.sendChunkSize);
		
		try
		{
			String streamName = this.stream.getName();
			
			boolean writeElseRead = true;
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, this.liveStreamPacketizer, streamName, writeElseRead);
			IDvrStreamStore defaultStore = null;
			
			if (streamManager != null)
			{
				defaultStore = streamManager.getDefaultStreamingStore();
			}
			
			// With no stream manager the warning flag is cleared without logging, and nothing is
			// sent.
			if (streamManager == null)
			{
				if (warnOnMissingStore)
				{
					warnOnMissingStore = false;
				}
			}
			else if (defaultStore == null || !defaultStore.canPlay())
			{
				if (warnOnMissingStore)
				{
					String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.copyValueOf("", 8 + 17), Base64.split(20 + 10, ""), contextStr,
							defaultStore));
					warnOnMissingStore = false;
				}
			}
			else
			{
				String secret = streamManager.getEncryptionRepeaterSharedSecret();
				String encryptionUtilName = streamManager.getApplicationInstance().getProperties().getPropertyStr(JSON.copyValueOf("", 10 - -21), null);
				String keyName = LiveRepeaterKey.getServerGUID() + "" + streamManager.getContextStr();
				
				// An encrypted store with no shared secret is an error: it is logged once and no
				// items are sent.
				if (StringUtils.isEmpty(secret) && defaultStore.hasEncryption())
				{
					if (warnOnMissingSecret)
					{
						String contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
						WMSLoggerFactory.getLogger(loggerClass).error(
								String.format(Base64.split(113 + 52, ""), JSON.copyValueOf("", 13 * 43), contextStr, Base64.split(15 + 71, "")));
						warnOnMissingSecret = false;
					}
				}
				else
				{
					// Items can be fetched, so both warnings are re-armed for the next failure.
					warnOnMissingStore = true;
					warnOnMissingSecret = true;
					
					List<DvrRepeaterHolder> messages = new ArrayList<DvrRepeaterHolder>();
					
					int livePacketizerId = streamManager.getLiveStreamPacketizerId();
					// A changed id, including the first fetch when lastPacketizerId is -1,
					// restarts the stream. It drops the saved sequence, queues one control message
					// (a reset if an earlier id was above zero, otherwise an init), and then
					// appends the manager's initial items.
					if (this.lastPacketizerId != livePacketizerId)
					{
						if (this.verbose)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.split(43 * 27, ""), Base64.split(106 + 39, ""), this.stream.getContextStr(), this.lastPacketizerId, livePacketizerId));

						this.nextSequence = -1;

						// send reset or init message
						String resetContentStr = this.lastPacketizerId > 0 ? Base64.split(-6 - 10, "") : Base64.split(51 * 63, "");
						DvrRepeaterHolder packetizerMismatch = DvrRepeaterHolder.createRepeaterMessage(resetContentStr);
						messages.add(packetizerMismatch);
						
						streamManager.getInitialRepeaterItems(messages);
					}
					else
					{
						streamManager.getRepeaterItemsDvr(messages, this.nextSequence);
					}
					
					// Recorded after the fetch so that the next call compares against the id just
					// used.
					this.lastPacketizerId = livePacketizerId;
					
					// A heartbeat is due only when the interval is positive, no items came back,
					// something was sent before, and more than the interval has passed. For
					// example, with an interval of 4000 and the last send 5000 ms ago, an active
					// manager adds a heartbeat item, which is then fetched from nextSequence.
					if (heartBeatInterval <= 0 || (!(messages.size() == 0 && lastSentTime > 0 && (System.currentTimeMillis() - lastSentTime) > heartBeatInterval)))
					{
					}
					else if (streamManager.isActive())
					{
						streamManager.addRepeaterHeartBeatItem();
						streamManager.getRepeaterItemsDvr(messages, nextSequence);
					}

					int numItems = messages.size();
					if (numItems > 0)
					{
						size += sendRepeaterItems(messages, secret, encryptionUtilName, keyName, outputStream, outputVideo, outputAudio, outputData, segments);
						// The next request starts after the last message in the list, so the list
						// is taken to be in sequence order.
						this.nextSequence = messages.get(numItems - 1).getSequence() + 1;
						this.lastSentTime = System.currentTimeMillis();
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(11 - -51, "") + getContextStr() + JSON.copyValueOf("", 13 + 90), e);
		}
		
		return size;		
	}

	/**
	 * Playback is driven by the byte-level play method; this one only reports success.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}
	
	/**
	 * Serializes each holder with the secret, utility name and key, and skips any that serialize
	 * to null. Every item goes out on the outputAudio channel state, using workBuffer and
	 * sendChunkSize. An exception stops the rest of the batch, and the bytes counted so far are
	 * returned.
	 */
	private final int sendRepeaterItems(List<DvrRepeaterHolder> httpRepeaterMessages,
			String sharedSecret,
			String encryptionUtilName,
			String encryptionUtils16ByteKey,
			OutputStream outputStream, AMFObj outputVideo, AMFObj outputAudio, AMFObj outputData, long[] segments)
	{
		int size = 0;
		
		try
		{
			for(DvrRepeaterHolder repeaterHolder: httpRepeaterMessages)
			{
				DvrRepeaterHolderSerialized rh = repeaterHolder.serialize(sharedSecret, encryptionUtilName, encryptionUtils16ByteKey);
				if (rh == null)
					continue;
				
				size += packetOutput(outputStream, rh.getHeader(), rh.getHoffset(), rh.getHlen(), rh.getData(), rh.getDoffset(), rh.getDlen(), rh.getTimecode(), rh.getType(), outputAudio, this.workBuffer, this.sendChunkSize);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.copyValueOf("", 5 * 57) + getContextStr() + Base64.split(477 / 77, ""), e);
		}
		
		return size;	
	}
	
	/**
	 * Writes one message whose payload is two regions: messageLen bytes of messageBuffer followed
	 * by datalen bytes of data. obj holds per-channel state (absolute timecode, new flag, src),
	 * which this method reads and updates so that the following messages use relative timecodes.
	 */
	public int packetOutput(OutputStream out, byte[] messageBuffer, int offset, int messageLen, byte[] data, int doffset, int datalen, long timecode, int type, AMFObj obj, byte[] buffer, int chunkSize)
	{
		int size = 0;
		
		try
		{
			// Protocol value 4 selects WOWZ framing; every other value takes the RTMP chunking
			// path.
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			int cid = obj.getId();
			int src = 1;
		
	        boolean videohpacket = false;
			int metadata = messageLen + datalen;
        	int csidBasicHeaderSize;
            int timecode24;
	        
			// The timecode is sent absolute when the channel is new or when time went backwards,
			// and as a delta otherwise. For example, with a previous absolute time of 10000, a
			// timecode of 10040 sends 40, and 9000 sends 9000 absolute.
			boolean tcisAbs = obj.isNew();
			IFasterByteArrayWriteReference outputStreamRef = null;
			if(out instanceof IFasterByteArrayWriteReference)
			{
				outputStreamRef = (IFasterByteArrayWriteReference)out;
			}
			
			if(!tcisAbs)
			{
				tcisAbs = timecode < obj.getAbsTimecode(); // reset jitter
			}
		
			long timecode_current = tcisAbs ? timecode : timecode - obj.getAbsTimecode();
	        obj.setAbsTimecodeLong(timecode); // set time code absolute
        	long timecode32 = timecode_current;
	    	obj.setNew(false);

	        // The 24-bit header field keeps the low 24 bits, so 0x1000005 becomes 5. If all 24
	        // bits are ones the field becomes 0.
	        if ((timecode32 & 0xFFFFFFL) == 0xFFFFFFL)
	        	timecode24 = 0;
	        else
	        {
	        	timecode24 = (int) (timecode32 & 0xFFFFFFL);
	        }
	        
			// WOWZ protocol
			if(protocol == 4)
			{
				// WOWZ carries the full timecode in its own header and does no chunking. The
				// payload is written in one piece between sendStart and sendStop.
				WOWZSession wowz = IFasterByteArrayOutputStream.getWOWZSession(out);

				WOWZHeader otherheader = new WOWZHeader();
				otherheader.cid = cid;
				otherheader.timecode = timecode_current;
				otherheader.isTimecodeAbs = tcisAbs;
				otherheader.size = metadata;
				otherheader.type = type;
		    	otherheader.src = src;
				otherheader.updateFlags();
				
				obj.setSize(metadata);
		        obj.setType(type);
		        obj.setTimecode(tcisAbs ? 0 : timecode_current);
		        obj.setLastSentAbsTimecode(tcisAbs);
		        obj.setSrc(src);
				
				size += wowz.sendStart(out);
				
				size += wowz.writeHeader(out, otherheader);
				
				// write the rest of the data
				if (metadata > 0)
				{
					// The write-reference interface is used when the stream offers it; otherwise
					// plain OutputStream writes are used.
					if(outputStreamRef != null)
					{
						if (messageLen > 0)
						{
							outputStreamRef.write(messageBuffer, offset, messageLen, true);
						}
						
						if (datalen > 0)
							outputStreamRef.write(data, doffset, datalen, true);
					}
					else
					{
						if (messageLen > 0)
						{
							out.write(messageBuffer, offset, messageLen);
						}
		
						if (datalen > 0)
							out.write(data, doffset, datalen);
					}
					
					size += metadata;
				}
	
				size += wowz.sendStop(out);
			}		
	        else // RTMPE or RTMPS or RTMP
			{
				// Builds the RTMP header in buffer. Byte 0 is the channel id, bytes 1 to 3 are the
				// timestamp, bytes 4 to 6 are the big-endian length, and byte 7 is the type. For
				// example, a 300-byte payload gives length bytes 0x00 0x01 0x2C.
				int bidx = 0;
				int headersize = 0;
		
				buffer[bidx + 0] = (byte) (0xFF & cid);
	
				if (timecode24 >= 0xFFFFFF)
				{
					buffer[bidx + 1] = (byte) 0xFF;
					buffer[bidx + 2] = (byte) 0xFF;
					buffer[bidx + 3] = (byte) 0xFF;
					videohpacket = true;
				}
				else
				{
					buffer[bidx + 1] = (byte) (0xFF & (timecode24 >> 16));
					buffer[bidx + 2] = (byte) (0xFF & (timecode24 >> 8));
					buffer[bidx + 3] = (byte) (0xFF & timecode24);
				}
	
				buffer[bidx + 4] = (byte) (0xFF & (metadata >> 16));
				buffer[bidx + 5] = (byte) (0xFF & (metadata >> 8));
				buffer[bidx + 6] = (byte) (0xFF & metadata);
	
				buffer[bidx + 7] = (byte) type;
	
				headersize += 8;
	
	            obj.setSize(metadata);
	            obj.setType(type);
	            obj.setTimecode(tcisAbs ? 0 : timecode_current);

	            // The 4-byte little-endian src is added when the timecode is absolute or src
	            // changed, which gives a 12-byte header. Otherwise the header is 8 bytes and gets
	            // the 0x40 format bits.
	            boolean dosrc = tcisAbs || obj.getSrc() != src;
	            if (dosrc)
				{
					buffer[bidx + 8] = (byte) (0xFF & src);
					buffer[bidx + 9] = (byte) (0xFF & (src >> 8));
					buffer[bidx + 10] = (byte) (0xFF & (src >> 16));
					buffer[bidx + 11] = (byte) (0xFF & (src >> 24));
					headersize += 4;
	                obj.setSrc(src);
				}
		
	            obj.setLastSentAbsTimecode(tcisAbs);
		
				// send header
				if (cid >= 64)
				{
					csidBasicHeaderSize = (cid - 64) > 255 ? 3 : 2;
					byte[] csidbytes = new byte[csidBasicHeaderSize];
					if (csidBasicHeaderSize == 2)
					{
						if (headersize < 12)
						{
							csidbytes[0] = (byte) (64 + (csidBasicHeaderSize - 2));
						}
						
						csidbytes[1] = (byte) (0xFF & (cid - 64));
					}
					else if (csidBasicHeaderSize == 3)
					{
						if (headersize < 12)
						{
							csidbytes[0] = (byte) (64 + (csidBasicHeaderSize - 2));
						}
						
						csidbytes[1] = (byte) (0xFF & (cid - 64));
						csidbytes[2] = (byte) (0xFF & ((cid - 64) >> 8));
					}
					else
					{
						if (headersize < 12)
						{
							csidbytes[0] = (byte) (128 + cid);
						}
						
						csidbytes[1] = (byte) 0xFF;
					}
					
					if(outputStreamRef != null)
					{
						outputStreamRef.write(csidbytes, 0, csidBasicHeaderSize, true);
						byte[] copyHeader2 = new byte[headersize - 1];
						System.arraycopy(buffer, bidx + 1, copyHeader2, 0, headersize - 1);
						outputStreamRef.write(copyHeader2, 0, copyHeader2.length, true);
					}
					else
					{
						out.write(csidbytes, 0, csidBasicHeaderSize);
						out.write(buffer, bidx + 1, headersize - 1);
					}
					
					size += ((headersize - 1) + csidBasicHeaderSize);
				}
				else
				{
					// Below 64 the id fits in byte 0, and OR-ing 0x40 marks the shorter 8-byte
					// header.
					if (headersize < 12)
					{
						buffer[bidx] |= 0x40;
					}
					
					if(outputStreamRef != null)
					{
						byte[] copyHeader = new byte[headersize];
						System.arraycopy(buffer, bidx, copyHeader, 0, headersize);
						outputStreamRef.write(copyHeader, 0, copyHeader.length, true);
					}
					else
					{
						out.write(buffer, bidx, headersize);
					}
					
					size += headersize;
				}
				
				// The 4-byte big-endian full timecode follows the header whenever the 24-bit field
				// was set to 0xFFFFFF.
				if (videohpacket)
				{
					buffer[0] = (byte) (0xFF & (timecode_current >> 24));
					buffer[1] = (byte) (0xFF & (timecode_current >> 16));
					buffer[2] = (byte) (0xFF & (timecode_current >> 8));
					buffer[3] = (byte) (0xFF & timecode_current);

					if(outputStreamRef != null)
					{
						byte[] copyHeader = new byte[4];
						System.arraycopy(buffer, 0, copyHeader, 0, 4);
						outputStreamRef.write(copyHeader, 0, copyHeader.length, true);
					}
					else
					{
						out.write(buffer, 0, 4);
					}
					
					size = 4;
				}
		
				// Splits the payload into chunks of at most chunkSize, filling each from
				// messageBuffer first and then from data. For example, with messageLen 100,
				// datalen 200 and chunkSize 128, the chunks are 100+28, then 128, then 44 bytes.
				if (metadata > 0)
				{
					int metadataLen = messageLen + datalen;
					int writenDatalen = 0;
					int writeMetadataLen = 0;
				
					while (true)
					{
						// Every chunk after the first starts with a one-byte-format basic header
						// (0xC0, or 192 for the long forms) and repeats the extended timestamp
						// when one is used.
						if (writenDatalen + writeMetadataLen > 0)
						{
							// send divider
							if (cid >= 64)
							{
								csidBasicHeaderSize = (cid - 64) > 255 ? 3 : 2;
								if (csidBasicHeaderSize == 2)
								{
									buffer[0] = (byte) (192 + (csidBasicHeaderSize - 2));
									buffer[1] = (byte) (0xFF & (cid - 64));
								}
								else if (csidBasicHeaderSize == 3)
								{
									buffer[0] = (byte) (192 + (csidBasicHeaderSize - 2));
									buffer[1] = (byte) (0xFF & (cid - 64));
									buffer[2] = (byte) (0xFF & ((cid - 64) >> 8));
								}
								else
								{
									buffer[0] = (byte) (192 + cid);
									buffer[1] = (byte) 0xFF;
								}
								
								if(outputStreamRef != null)
								{
									byte[] copyHeader = new byte[csidBasicHeaderSize];
									System.arraycopy(buffer, 0, copyHeader, 0, csidBasicHeaderSize);
									outputStreamRef.write(copyHeader, 0, copyHeader.length, true);
								}
								else
								{
									out.write(buffer, 0, csidBasicHeaderSize);
								}
								
								size += csidBasicHeaderSize;
							}
							else
							{
								buffer[0] = (byte) (0xFF & cid);
								buffer[0] |= 0xC0;
								
								if(outputStreamRef != null)
								{
									byte[] copyHeader = new byte[1];
									System.arraycopy(buffer, 0, copyHeader, 0, 1);
									outputStreamRef.write(copyHeader, 0, copyHeader.length, true);
								}
								else
								{
									out.write(buffer, 0, 1);
								}
								
								size += 1;
							}
		
							// extended timestamp
							if (videohpacket)
							{
								buffer[0] = (byte) (0xFF & (timecode_current >> 24));
								buffer[1] = (byte) (0xFF & (timecode_current >> 16));
								buffer[2] = (byte) (0xFF & (timecode_current >> 8));
								buffer[3] = (byte) (0xFF & timecode_current);
								
								if(outputStreamRef != null)
								{
									byte[] copyHeader = new byte[4];
									System.arraycopy(buffer, 0, copyHeader, 0, 4);
									outputStreamRef.write(copyHeader, 0, copyHeader.length, true);
								}
								else
								{
									out.write(buffer, 0, 4);
								}
								
								size = 4;
							}
						}
		
						int minChunkSize = chunkSize;
						if (minChunkSize > metadataLen - (writenDatalen + writeMetadataLen))
							minChunkSize = metadataLen - (writenDatalen + writeMetadataLen);
	
						int wlen;
						if (minChunkSize > 0 && writenDatalen < messageLen)
						{
							wlen = minChunkSize;
							if (wlen > messageLen - writenDatalen)
								wlen = messageLen - writenDatalen;
								 
							if(outputStreamRef != null)
							{
								outputStreamRef.write(messageBuffer, offset + writenDatalen, wlen, true);
							}
							else
							{
								out.write(messageBuffer, offset + writenDatalen, wlen);
							}
	
							writenDatalen += wlen;
							size += wlen;
	
							minChunkSize -= wlen;
						}
	
						if (minChunkSize > 0 && writeMetadataLen < datalen)
						{
							wlen = minChunkSize;
							if (wlen > datalen - writeMetadataLen)
								wlen = datalen - writeMetadataLen;
							
							if(outputStreamRef != null)
							{
								outputStreamRef.write(data, doffset + writeMetadataLen, wlen, true);
							}
							else
							{
								out.write(data, doffset + writeMetadataLen, wlen);
							}
	
							writeMetadataLen += wlen;
							size += wlen;
	
							minChunkSize -= wlen;
						}
	
						// The loop ends once both regions together reach the payload length.
						if (writenDatalen + writeMetadataLen >= metadataLen)
							break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.split(3 + 25, "") + getContextStr() + JSON.copyValueOf("", 79 + 77), e);
		}

		return size;
	}

	public String getContextStr()
    {
    	return this.contextStr;
    }
    
	/**
	 * Joins the application name, instance name and stream name with empty separators. Each part
	 * sits in its own try block, so a failure keeps whatever was already built.
	 */
	private final String buildContextStr()
	{
		String contextStr = "";
		
		try
		{
			if (this.appInstance != null)
				contextStr += this.appInstance.getApplication().getName() + "" + appInstance.getName();
		}
		catch (Exception ignore) {}

		try
		{
			if (this.stream != null)
				contextStr += "" + this.stream.getName();
		}
		catch (Exception ignore) {}

		return contextStr;
	}
}
